/*
 * Describes one scheme: alias, source URL, optional parsed document, owning catalog and file name.
 * getTitle reads the title from the first itemMeta element of the document through G2XmlHelper,
 * not from the stored title field. toString builds the tree label from the alias and shows whether
 * a document is loaded. Tree code matches scheme entries by that label or by alias.
 */
package de.symetor.nar.schemebrowser.domain;

import de.symetor.nar.schemebrowser.utility.G2XmlHelper;

import java.io.Serializable;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class G2Scheme implements Serializable{

	private String title;
    private String alias;
    private URL cvUrl;
    private Document doc;
    private G2Catalog g2Catalog;
    private String fileName;
       
    
    public G2Scheme() {
    }

    
	public G2Scheme(String title, String alias, URL cvUrl, Document doc) {
        this.title = title;
		this.alias = alias;
        this.cvUrl = cvUrl;
        this.doc = doc;
    }
	
    /**
     * Same as the four-argument constructor, but also links the scheme to its catalog; a scheme
     * without a catalog counts as catalog-less in the tree listener.
     */
    public G2Scheme(String title, String alias, URL cvUrl, Document doc, G2Catalog g2Catalog) {
        this.title = title;
        this.alias = alias;
        this.cvUrl = cvUrl;
        this.doc = doc;
        this.g2Catalog = g2Catalog;
    }
    
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public URL getCvUrl() {
        return cvUrl;
    }

    public void setCvUrl(URL cvUrl) {
        this.cvUrl = cvUrl;
    }

    public Document getDoc() {
        return doc;
    }

    public void setDoc(Document doc) {
        this.doc = doc;
    }
    
    /**
     * Passes null as the language to G2XmlHelper. Any exception is swallowed and null is returned,
     * for example when no document is loaded or it has no itemMeta element.
     */
    public String getTitle() {
		try {
			NodeList nodeList = doc.getElementsByTagName("itemMeta");
			Element e = (Element) nodeList.item(0);
			return G2XmlHelper.getValueByLanguage(e, "title", null);
		} catch (Exception e) {
		}
		return null;
	}
	
    public void setTitle(String title) {
        this.title = title;
    }
    
    
    
    @Override
    public String toString() {
    	// Example: alias "subj" with a document gives "subj [C]", and without one gives "subj"
    	// followed by five spaces.
    	String cached = " [C]";
    	if (getDoc() == null) {
    		cached = "     ";
    	}
    	
    	// A missing alias wins over the cache marker, so the label is "loading..." whether or not
    	// a document is set.
    	if (getAlias() == null) {
    		return "loading...";
    	}
    	
    	return getAlias()+""+cached;
    }

	public G2Catalog getG2Catalog() {
		return g2Catalog;
	}

	public void setG2Catalog(G2Catalog g2Catalog) {
		this.g2Catalog = g2Catalog;
	}


	public String getFileName() {
		return fileName;
	}


	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
}
