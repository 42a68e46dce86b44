/*
 * Builds semicolon-separated, double-quoted CSV text from the concept elements of a DOM document,
 * all at construction time. The constructor first fills the fixed header. It then walks the
 * concepts into content, tracking the largest number of relation elements any one concept has.
 * Only then does it append that many type/target column pairs and the newline to the header.
 * toString joins header and content into the finished text.
 */
package de.symetor.nar.schemebrowser.utility;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CsvExport {

	/**
	 * Every field is wrapped in this quote and followed by SEP, so each row, header included, ends
	 * with a trailing semicolon.
	 */
	private static final String SEPVAL = "\"";
	private static final String SEP = ";";

	private Document doc = null;
	private String content = null;
	private String header = null;
	private String language = null;

	/**
	 * Largest relation count seen on any single concept. It fixes how many relation column pairs
	 * the header gets, and it only grows, through setRelationCounter.
	 */
	private int relationCounter = 0;

	/**
	 * Generates the csv file.
	 *
	 * @param doc
	 * @param language
	 */
	public CsvExport(final Document doc, final String language) {
		// my internal formated scheme
		this.doc = doc;

		this.language = language;
		// Order matters: addRelationHeader needs the relation count that only createContent
		// computes, so the header is finished last.
		this.createHeader();

		// create the content
		this.createContent();

		// create the relation header, if neccessary
		this.addRelationHeader();
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Keeps the maximum rather than replacing it: concepts with 3, 1 and 2 relations leave the
	 * counter at 3.
	 */
	public void setRelationCounter(int relationCounter) {
		if (relationCounter > this.relationCounter) {
			this.relationCounter = relationCounter;
		}
	}

	public int getRelationCounter() {
		return relationCounter;
	}

	/**
	 * Adds one type column and one target column per counted relation, so a counter of 2 gives
	 * four more columns, then ends the header line. Rows with fewer relations simply have fewer
	 * fields.
	 */
	private void addRelationHeader() {
		for (int counter = 0; counter < this.relationCounter; counter++) {
			this.header += SEPVAL + "Relation Type " + (counter + 1) + SEPVAL
					+ SEP;
			this.header += SEPVAL + "Relation Target " + (counter + 1) + SEPVAL
					+ SEP;
		}
		this.header += "\n";
	}

	private void createHeader() {
		// Ten fixed columns. The "en*" columns take English or language-less values, and the
		// others take the export language, matching the lookups in createContent.
		final String[] headerFields = new String[]{
			"ID",
			"Type",
			"Created",
			"Retired",
			"Name (en*)",
			"Name (" + this.language + ")",
			"Definition (en*)",
			"Definition (" + this.language + ")",
			"Note (en*)",
			"Note (" + this.language + ")"
		};

		String result = "";
		for (String headField : headerFields) {
			result += SEPVAL + headField + SEPVAL + SEP;
		}

		this.header = result;
	}

	private void createContent() {
		// create the field names for the relationships
		final Set<String> relationship = new HashSet<>();
		// Element names treated as relations. Any descendant of a concept with one of these names
		// becomes a type/target column pair.
		relationship.add("sameAs");
		relationship.add("narrower");
		relationship.add("broader");
		relationship.add("related");
		relationship.add("facet");

		// create the content string builder
		final StringBuilder sb = new StringBuilder();
		this.content = "";

		// create the content, but only if exists
		if (this.doc != null) {
			String value = null;

			// getElementsByTagName searches the whole document in document order, so nested
			// concepts are found too.
			NodeList nl = doc.getElementsByTagName("concept");
			Element concept, conceptId, type;

			for (int i = 0; i < nl.getLength(); i++) {
				concept = (Element) nl.item(i);

				// retrieve id
				conceptId = null;
				// Only the first conceptId and type descendants are used. A missing one leaves its
				// field as an empty quoted pair.
				NodeList nlConceptId = concept.getElementsByTagName("conceptId");
				conceptId = nlConceptId.getLength() > 0
						? (Element) nlConceptId.item(0)
						: null;

				// retrieve type
				type = null;
				NodeList nlType = concept.getElementsByTagName("type");
				type = nlType.getLength() > 0
						? (Element) nlType.item(0)
						: null;

				// retrieve id
				sb.append(SEPVAL);
				if (conceptId != null && conceptId.hasAttribute("qcode")) {
					String qcode = conceptId.getAttribute("qcode");
					sb.append(qcode);
				}
				sb.append(SEPVAL).append(SEP);

				// retrieve type
				sb.append(SEPVAL);
				if (type != null && type.hasAttribute("qcode")) {
					final String qcode = type.getAttribute("qcode");
					sb.append(qcode);
				}
				sb.append(SEPVAL).append(SEP);

				// retrieve created attribute and format it to readable!
				sb.append(SEPVAL);
				value = null;
				try {
					// The created and retired values are read from conceptId and turned into local
					// date and time text. An unparseable value stays as written, and a thrown
					// error yields an empty field.
					if (conceptId != null && conceptId.hasAttribute("created")) {
						value = conceptId.getAttribute("created");
						value = FormatHelper.formatXmlTimestampToDateTime(value);
					}
				} catch (Exception e) { value = null; }
				sb.append(value == null ? "" : value).append(SEPVAL).append(SEP);

				// retrieve retired attribute and format it to readable!
				sb.append(SEPVAL);
				value = null;
				try {
					if (conceptId != null && conceptId.hasAttribute("retired")) {
						value = conceptId.getAttribute("retired");
						value = FormatHelper.formatXmlTimestampToDateTime(value);
					}
				} catch (Exception e) { value = null; }
				sb.append(value == null ? "" : value).append(SEPVAL).append(SEP);

				// retrieve name
				value = G2XmlHelper.getValueByLanguage(concept, "name", null);
				sb.append(SEPVAL).append(value == null ? "" : value).append(SEPVAL).append(SEP);

				// retrieve name in current language
				value = G2XmlHelper.getValueByLanguage(concept, "name", this.language);
				sb.append(SEPVAL).append(value == null ? "" : value).append(SEPVAL).append(SEP);

				// retrieve definition
				value = G2XmlHelper.getValueByLanguage(concept, "definition", null);
				sb.append(SEPVAL).append(value == null ? "" : value).append(SEPVAL).append(SEP);

				// retrieve definition in current language
				value = G2XmlHelper.getValueByLanguage(concept, "definition", this.language);
				sb.append(SEPVAL).append(value == null ? "" : value).append(SEPVAL).append(SEP);
								
				// retrieve note
				value = G2XmlHelper.getValueByLanguage(concept, "note", null);
				sb.append(SEPVAL).append(value == null ? "" : value).append(SEPVAL).append(SEP);
								
				// retrieve note in current language
				value = G2XmlHelper.getValueByLanguage(concept, "note", this.language);
				sb.append(SEPVAL).append(value == null ? "" : value).append(SEPVAL).append(SEP);

				// handle relationships counter for header
				int countRelation = 0;

				// handle relationships for contents
				try {
					// Descendants of any depth are scanned, so relation elements inside nested
					// structures count too. A missing qcode attribute gives an empty target field.
					NodeList children = concept.getElementsByTagName("*");
					Element node;
					for (int count = 0; count < children.getLength(); count++) {
						node = (Element) children.item(count);
						if (relationship.contains(node.getNodeName())) {

							sb.append(SEPVAL).append(node.getNodeName()).append(SEPVAL).append(SEP);

							sb.append(SEPVAL).append(node.getAttribute("qcode")).append(SEPVAL).append(SEP);

							countRelation++;
						}
					}
				} catch (Exception e) {
					// On error the row keeps the relation columns added so far, and the count
					// reached is still passed to setRelationCounter.
					e.printStackTrace();
				}

				// set relation counter
				// added new line
				this.setRelationCounter(countRelation);

				sb.append("\n");
			}
		}

		// With a null document or no concepts, content stays empty and the output is just the
		// header line.
		this.content = sb.toString();
	}

	@Override
	public String toString() {
		// The header already ends in a newline, so header plus content rows form the whole CSV
		// text.
		return this.getHeader() + this.getContent();
	}
}
