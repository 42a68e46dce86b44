/*
 * Adds a catalog from a name and a URL. OK checks in order: a non-blank name, no catalog.xml
 * cached under that name, and a well-formed URL; each failure shows a message and keeps the dialog
 * open. The catalog is then downloaded, written to its cache folder, filled through loadCatalog,
 * and added to the view's scheme tree, after which the view reloads its schemes that have no
 * catalog. Any exception on that path is shown and logged, and the dialog stays open.
 */
package de.symetor.nar.schemebrowser.dialogs;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.utility.ProgramIO;
import de.symetor.nar.schemebrowser.utility.SchemeBrowserCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Adds a catalog from its URL: the catalog is downloaded into the cache and shown in the tree.
 */
public class NewEditCatalogDialog extends JDialog {

	private SBView sbView;

	private javax.swing.JButton btnCancel;

	private javax.swing.JButton btnOkay;

	private javax.swing.JTextField txtName;

	private javax.swing.JTextField txtURL;

	public NewEditCatalogDialog(java.awt.Frame parent, boolean modal, SBView sbView) {
		super(parent, modal);
		this.sbView = sbView;
		initComponents();
	}

	private void initComponents() {

		txtName = new javax.swing.JTextField(30);
		txtURL = new javax.swing.JTextField(30);
		btnCancel = new javax.swing.JButton("Cancel");
		btnOkay = new javax.swing.JButton("OK");

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		txtName.setName("txtName"); // NOI18N
		txtURL.setName("txtURL"); // NOI18N
		btnCancel.setName("btnCancel"); // NOI18N
		btnOkay.setName("btnOkay"); // NOI18N

		javax.swing.JPanel labels = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 6, 6));
		labels.add(new javax.swing.JLabel("Catalog name:"));
		labels.add(new javax.swing.JLabel("Catalog URL:"));
		javax.swing.JPanel fields = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 6, 6));
		fields.add(txtName);
		fields.add(txtURL);
		javax.swing.JPanel form = new javax.swing.JPanel(new java.awt.BorderLayout(6, 6));
		form.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
		form.add(labels, java.awt.BorderLayout.WEST);
		form.add(fields, java.awt.BorderLayout.CENTER);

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
		javax.swing.JPanel buttons = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
		buttons.add(btnCancel);
		buttons.add(btnOkay);

		getContentPane().add(form, java.awt.BorderLayout.CENTER);
		getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOkay);
		pack();
	}

	private void btnOkayActionPerformed(java.awt.event.ActionEvent evt) {
		// The name is trimmed, so a name of only spaces counts as empty and is rejected.
		String catalogName = txtName.getText().trim();
		if (catalogName.equals("")) {
			JOptionPane.showMessageDialog(this, "Enter a valid catalog name!", "", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Only the catalog.xml built from the name is checked; a catalog folder without that file
		// does not count as existing.
		if (ProgramIO.isCatalogCacheFileExists(new G2Catalog(catalogName))) {
			JOptionPane.showMessageDialog(this, "A catalog with this name already exists!", "", JOptionPane.WARNING_MESSAGE);
			return;
		}
		URL url;
		try {
			// Text without a protocol, such as a bare file path, throws MalformedURLException and
			// is rejected here.
			url = new URL(txtURL.getText().trim());
		} catch (MalformedURLException ex) {
			JOptionPane.showMessageDialog(this, "Enter a valid catalog URL!\n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			// Downloaded first, then written to the cache and read back as the import does.
			G2Catalog g2catalog = new G2Catalog(catalogName, url);
			// With true, readResource fetches the URL with the proxy and connection settings from
			// DownloadTask, parses it and sets it as the catalog's document.
			SchemeBrowserCache.readResource(g2catalog, true);
			// Creates the folder named after the catalog and writes catalog.xml, which the
			// duplicate-name check finds the next time.
			ProgramIO.writeCatalogCacheFile(g2catalog);
			// The document is already set, so loadCatalog keeps it, leaves the URL given here, and
			// adds one scheme per scheme element, reading each scheme's cached file when there is
			// one.
			g2catalog = SchemeBrowserCache.loadCatalog(g2catalog);
			sbView.addSchemeTreeNode(new G2MutableTreeNode(g2catalog));
			sbView.loadNoCatalogSchemes();
			dispose();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error occurred:\n" + ex, "Error", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(NewEditCatalogDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
