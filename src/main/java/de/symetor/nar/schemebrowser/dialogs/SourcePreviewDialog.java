/*
 * Shows a node's XML in a read-only monospaced text area with a close button. The constructor
 * builds the widgets, fills the text through the static toXml and moves the caret to the start.
 * toXml serializes a deep copy of the node after removing whitespace-only text nodes, indenting
 * two spaces per level, so the caller's node is left untouched. On any error it logs and returns
 * whatever was written so far, possibly an empty string.
 */
package de.symetor.nar.schemebrowser.dialogs;

import de.symetor.nar.schemebrowser.utility.G2XmlHelper;

import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows a document, or one element of it, as indented XML text.
 */
public class SourcePreviewDialog extends JDialog {

	private javax.swing.JButton btnClose;

	private javax.swing.JScrollPane jScrollPane1;

	private javax.swing.JTextArea txtSource;

	public SourcePreviewDialog(java.awt.Frame parent, boolean modal, Node node) {
		super(parent, modal);
		initComponents();
		txtSource.setText(toXml(node));
		// After setText the caret sits at the end of the text; moving it to 0 makes the scroll
		// pane open at the top.
		txtSource.setCaretPosition(0);
	}

	/**
	 * The node as indented XML; only that node when it is an element of a larger document.
	 */
	public static String toXml(Node node) {
		StringWriter writer = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This output property, read by the JDK's built-in transformer, sets two spaces per
			// nesting level; INDENT alone does not fix the amount.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			// A copy without the whitespace between elements, so the indentation is the only one.
			Node copy = node.cloneNode(true);
			// Selects every text node of the copy whose normalized content is empty, the blanks
			// and line breaks between tags; text with any visible character stays.
			NodeList blanks = G2XmlHelper.xPathValues(copy, ".//text()[normalize-space()='']");
			for (int i = 0; i < blanks.getLength(); i++) {
				blanks.item(i).getParentNode().removeChild(blanks.item(i));
			}
			transformer.transform(new DOMSource(copy), new StreamResult(writer));
		} catch (Exception ex) {
			Logger.getLogger(SourcePreviewDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
		// On failure the partial or empty text is returned instead of an exception, so the dialog
		// still opens.
		return writer.toString();
	}

	private void initComponents() {

		jScrollPane1 = new javax.swing.JScrollPane();
		txtSource = new javax.swing.JTextArea();
		btnClose = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("View XML");
		setName("SourcePreview"); // NOI18N

		txtSource.setEditable(false);
		txtSource.setColumns(80);
		txtSource.setRows(30);
		txtSource.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
		txtSource.setName("txtSource"); // NOI18N
		jScrollPane1.setViewportView(txtSource);

		btnClose.setText("Close");
		btnClose.setName("btnClose"); // NOI18N
		btnClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dispose();
			}
		});

		javax.swing.JPanel buttonPanel = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
		buttonPanel.add(btnClose);
		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);
		getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

		pack();
	}
}
