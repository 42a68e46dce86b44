/*
 * Exports one scheme's document in a format chosen by radio buttons: plain XML, CSV for a language
 * picked from the scheme's languages, or the output of an XSLT stylesheet given as a file path.
 * The constructor builds the widgets first and then fills the language list, preselecting the
 * view's current language. On OK, getExtension proposes a file named alias plus extension in the
 * home folder, a save dialog picks the target, and the matching export routine writes it. Success
 * is reported in the view's status bar and closes the dialog; any exception is shown in a message
 * box and logged, and the dialog stays open.
 */
package de.symetor.nar.schemebrowser.dialogs;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.utility.ExportHelper;
import de.symetor.nar.schemebrowser.utility.G2XmlHelper;
import de.symetor.nar.schemebrowser.utility.TransformUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

/**
 * Exports the scheme's document as XML, as CSV in a chosen language, or through an XSLT
 * stylesheet that the user picks.
 */
public class ExportDialog extends JDialog {

	private SBView sbView;

	private G2Scheme g2Scheme;

	private javax.swing.JButton btnBrowse;

	private javax.swing.JButton btnCancel;

	private javax.swing.JButton btnOkay;

	private javax.swing.ButtonGroup buttonGroup1;

	private javax.swing.JComboBox cmbLanguage;

	private javax.swing.JRadioButton rdbCsv;

	private javax.swing.JRadioButton rdbXml;

	private javax.swing.JRadioButton rdbXslt;

	private javax.swing.JTextField txtXslt;

	public ExportDialog(java.awt.Frame parent, boolean modal, SBView sbView, G2Scheme g2Scheme) {
		super(parent, modal);
		this.sbView = sbView;
		this.g2Scheme = g2Scheme;
		initComponents();

		// The TreeSet sorts the languages alphabetically and drops duplicates before they reach
		// the combo box.
		for (String language : new TreeSet<String>(G2XmlHelper.getAllLanguages(g2Scheme))) {
			cmbLanguage.addItem(language);
		}
		// A language that is not among the items leaves the selection unchanged, since the combo
		// box is not editable.
		cmbLanguage.setSelectedItem(sbView.getSelectedLanguage());
	}

	private void initComponents() {

		buttonGroup1 = new javax.swing.ButtonGroup();
		rdbXml = new javax.swing.JRadioButton("XML", true);
		rdbCsv = new javax.swing.JRadioButton("CSV, language:");
		rdbXslt = new javax.swing.JRadioButton("XSLT stylesheet:");
		cmbLanguage = new javax.swing.JComboBox();
		txtXslt = new javax.swing.JTextField(25);
		btnBrowse = new javax.swing.JButton("...");
		btnCancel = new javax.swing.JButton("Cancel");
		btnOkay = new javax.swing.JButton("OK");

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Export " + g2Scheme.getAlias());
		setName("Export"); // NOI18N
		rdbXml.setName("rdbXml"); // NOI18N
		rdbCsv.setName("rdbCsv"); // NOI18N
		rdbXslt.setName("rdbXslt"); // NOI18N
		cmbLanguage.setName("cmbLanguage"); // NOI18N
		txtXslt.setName("txtXslt"); // NOI18N
		btnOkay.setName("btnOkay"); // NOI18N
		// The group makes the three formats mutually exclusive; XML starts selected.
		buttonGroup1.add(rdbXml);
		buttonGroup1.add(rdbCsv);
		buttonGroup1.add(rdbXslt);

		// Picking a stylesheet also selects the XSLT option, so the user need not click it as
		// well.
		btnBrowse.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				JFileChooser fileChooser = new JFileChooser(System.getProperty("user.home"));
				if (fileChooser.showOpenDialog(ExportDialog.this) == JFileChooser.APPROVE_OPTION) {
					txtXslt.setText(fileChooser.getSelectedFile().getPath());
					rdbXslt.setSelected(true);
				}
			}
		});
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dispose();
			}
		});
		btnOkay.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOkayActionPerformed(evt);
			}
		});

		javax.swing.JPanel form = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 6, 6));
		form.setBorder(javax.swing.BorderFactory.createTitledBorder("Format"));
		form.add(rdbXml);
		javax.swing.JPanel csvRow = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		csvRow.add(rdbCsv);
		csvRow.add(cmbLanguage);
		form.add(csvRow);
		javax.swing.JPanel xsltRow = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
		xsltRow.add(rdbXslt);
		xsltRow.add(txtXslt);
		xsltRow.add(btnBrowse);
		form.add(xsltRow);

		javax.swing.JPanel buttons = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
		buttons.add(btnCancel);
		buttons.add(btnOkay);

		getContentPane().add(form, java.awt.BorderLayout.CENTER);
		getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
		pack();
	}

	/**
	 * The target's default extension: xml, csv, or the XSLT's output method (txt for text).
	 */
	private String getExtension() throws Exception {
		if (rdbCsv.isSelected()) {
			return "csv";
		} else if (rdbXslt.isSelected()) {
			// The stylesheet is parsed here only to learn its output method, so a bad path fails
			// before the save dialog opens and the error reaches the message box in
			// btnOkayActionPerformed. Method "html" gives "html", "text" gives "txt".
			String method = TransformUtil.getOutputMethodFormat(new StreamSource(new File(txtXslt.getText())));
			return "text".equals(method) ? "txt" : method;
		}
		return "xml";
	}

	private void btnOkayActionPerformed(java.awt.event.ActionEvent evt) {
		try {
			JFileChooser fileChooser = new JFileChooser(System.getProperty("user.home"));
			// For alias "demotopic" with CSV selected the proposed file is demotopic.csv in the
			// chooser's starting folder, the home folder.
			fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), g2Scheme.getAlias() + "." + getExtension()));
			// Cancelling writes nothing and keeps this dialog open for another try.
			if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = fileChooser.getSelectedFile();
			if (rdbCsv.isSelected()) {
				// The CSV is written in the language currently selected in the combo box.
				ExportHelper.exportCsv(file, g2Scheme.getDoc(), (String) cmbLanguage.getSelectedItem());
			} else if (rdbXslt.isSelected()) {
				// The stream is closed in finally, so the file handle is released even when the
				// transformation throws.
				OutputStream out = new FileOutputStream(file);
				try {
					// The stylesheet file is read a second time here; the document goes in as a
					// DOM without being serialized first.
					TransformUtil.transformUsingXslt(new DOMSource(g2Scheme.getDoc()), new StreamSource(new File(txtXslt.getText())), out);
				} finally {
					out.close();
				}
			} else {
				ExportHelper.exportXml(file, g2Scheme.getDoc());
			}
			sbView.getStatusMessageLabel().setText("Exported " + g2Scheme.getAlias() + " to " + file);
			dispose();
		} catch (Exception ex) {
			// Failures of the extension lookup, the chooser and every export path end here,
			// leaving the dialog open.
			JOptionPane.showMessageDialog(this, "Error occurred:\n" + ex, "Export", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(ExportDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
