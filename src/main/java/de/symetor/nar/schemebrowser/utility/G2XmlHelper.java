package de.symetor.nar.schemebrowser.utility;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.domain.G2Scheme;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for reading values from the XML documents.
 */
public class G2XmlHelper {

	/**
	 * Reads an element and tries to return the best values according the 
	 * given language.
	 * @param concept
	 *            concept xml element which have a list of name tags.
	 * @param tagname
	 *            the name of the child tags to read.
	 * @param language
	 *            the language to find the name. Without a language, English
	 *            variants are searched first.
	 * @return the best found name
	 */
	public static String getValueByLanguage(final Element concept, final String tagname,
			String language) {
		try {			
			final NodeList elementsByName = concept.getElementsByTagName(tagname);
			
			Map<String, String> map = new HashMap<>();
			Element e;
			String key, content;
			for (int i = 0; i < elementsByName.getLength(); i++) {
				e = (Element) elementsByName.item(i);
				
				// The key is the language followed by the role, e.g. "en" with "nrol:short" gives
				// "ennrol:short". Missing parts use the NO-LANGUAGE and NO-ROLE markers.
				key = "";
				if(e.hasAttribute("xml:lang")) {
					key += e.getAttribute("xml:lang");
				} else
					key += "NO-LANGUAGE";
				if(e.hasAttribute("role")) {
					key += e.getAttribute("role");
				} else
					key += "NO-ROLE";
				
				content = e.getTextContent();
				content = content.trim();
				// A blank text becomes null, so a later duplicate key can overwrite a real value
				// with null, and that variant is then treated as missing.
				content = "".equals(content) ? null : content;
				if(concept != null)
					map.put(key, content);
			}
						
			// start searching
			String[] keyLanguages = null;
			if(language != null) {				
				keyLanguages = new String[] {
					language,
					"NO-LANGUAGE"
				};
			} else {
				keyLanguages = new String[] {
					"en",
					"en-US",	
					"en-GB",
					"NO-LANGUAGE"
				};
			}
			String[] keyRoles = new String[] {						
				"nrol:display",
				"nrol:short",
				"nrol:full",
				"NO-ROLE"
			};
			
			String value;
			// The language order comes first and the role order second, so any role in the
			// preferred language beats the display role in a later language.
			for(String keyLanguage : keyLanguages) {
				for(String keyRole : keyRoles) {
					value = map.get(keyLanguage + keyRole);
					if(value != null)
						return value;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}
	
	/**
	 * Reads a scheme and collects all available languages.
	 * @param g2Scheme
	 * @return all available languages
	 */
	public static Set<String> getAllLanguages(G2Scheme g2Scheme) {
		final Set<String> languages = new HashSet<>();
		final Document doc = g2Scheme.getDoc();
		if(doc != null) {
			final NodeList nodesOfNames = doc.getElementsByTagName("name");
			Element e;
			String language;
			for(int i = 0; i < nodesOfNames.getLength(); i++) {
				e = (Element) nodesOfNames.item(i);
				// getAttribute returns "" when the attribute is missing, so names without a
				// language are skipped.
				language =  e.getAttribute("xml:lang");
				language = language.trim();
				// add language
				if(!"".equals(language))
					languages.add(language);
			}
		}
		return languages;
	}
	
	/**
	 * Witch doc as the start node, uses a xpath expression to find the correct
	 * node, if found.
	 * @param doc
	 * @param query the xpath expression.
	 *
	 * @return the string result of the xpath search.
	 */
	public static String xPathValue(Node doc, String query) {
		final XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = null;
		
		try {			
			expr = xpath.compile(query);
			final Node node = (Node) expr.evaluate(doc, XPathConstants.NODE);
			// A query that matches nothing gives a null node, and the NullPointerException that
			// follows returns null.
			return node.getTextContent();
		} catch (XPathExpressionException ex) {
			Logger.getLogger(SBView.class.getName()).log(Level.SEVERE, null, ex);
		} catch(NullPointerException nullEx) {
			// nothing to do, so return null
			return null;
		} catch (Exception ex) {
			Logger.getLogger(SBView.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}
	
	/**
	 * With doc as the start node, uses a xpath expression to find the correct
	 * node, if found.
	 * @param doc
	 * @param query the xpath expression.
	 * 
	 * @return Node the result of the xpath search.
	 */
	public static Node xPathNode(Node doc, String query) {
		final XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = null;
		
		try {			
			expr = xpath.compile(query);
			return (Node) expr.evaluate(doc, XPathConstants.NODE);
		} catch (XPathExpressionException ex) {
			Logger.getLogger(SBView.class.getName()).log(Level.SEVERE, null, ex);
		} catch(NullPointerException nullEx) {
			// nothing to do, so return null
			return null;
		} catch (Exception ex) {
			Logger.getLogger(SBView.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}
	
	/**
	 * With doc as the start node, uses a xpath expression to find the correct
	 * nodes, if found.
	 * @param doc
	 * @param query the xpath expression.
	 *
	 * @return the NodeList result of the xpath search.
	 */
	public static NodeList xPathValues(Node doc, String query) {
		final XPath xpath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = null;
		
		try {			
			expr = xpath.compile(query);
			return (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException ex) {
			Logger.getLogger(SBView.class.getName()).log(Level.SEVERE, null, ex);
		} catch(NullPointerException nullEx) {
			// nothing to do, so return null
			return null;
		} catch (Exception ex) {
			Logger.getLogger(SBView.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;
	}
	
	/**
	 * Splits the qcode.
	 * @param qcode e.g. nars:internet.
	 * @param isScheme true returns the scheme part before the colon, false the part after it.
	 * @return the split qcode.
	 */
	public static String splitQcode(String qcode, boolean isScheme) {
		String[] values;
		
		if(qcode != null) {			
			// A colon at position 0 or a missing colon returns the whole qcode. With isScheme
			// false, "a:b:c" gives "b", and "a:" throws an index error.
			if(qcode.indexOf(":") > 0) {
				values = qcode.split(":");
				
				if(isScheme)
					return values[0];
				else
					return values[1];
			} else
				return qcode;
		} else
			return "";
	}
}
