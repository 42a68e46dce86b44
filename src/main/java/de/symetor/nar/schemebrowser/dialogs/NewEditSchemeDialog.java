/*
 * Asks for a single scheme URL and hands it to a DownloadTask that runs in the background. The
 * dialog closes as soon as the task is started, without waiting for the download. A malformed URL
 * shows a warning and keeps the dialog open. The target cache file is derived from the URL alone,
 * because the scheme's alias is not known before the download.
 */
package de.symetor.nar.schemebrowser.dialogs;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.tasks.DownloadTask;
import de.symetor.nar.schemebrowser.utility.ProgramIO;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Adds a scheme from its URL; the download task names it after its first concept and shows it
 * under "No catalog" and "All Schemes".
 */
public class NewEditSchemeDialog extends JDialog {

	private SBView sbView;

	private javax.swing.JButton btnCancel;

	private javax.swing.JButton btnOkay;

	private javax.swing.JTextField txtURL;

	public NewEditSchemeDialog(java.awt.Frame parent, boolean modal, SBView sbView) {
		super(parent, modal);
		this.sbView = sbView;
		initComponents();
	}

	private void initComponents() {

		txtURL = new javax.swing.JTextField(30);
		btnCancel = new javax.swing.JButton("Cancel");
		btnOkay = new javax.swing.JButton("OK");

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		txtURL.setName("txtURL"); // NOI18N
		btnCancel.setName("btnCancel"); // NOI18N
		btnOkay.setName("btnOkay"); // NOI18N

		javax.swing.JPanel form = new javax.swing.JPanel(new java.awt.BorderLayout(6, 6));
		form.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
		form.add(new javax.swing.JLabel("Scheme URL:"), java.awt.BorderLayout.WEST);
		form.add(txtURL, java.awt.BorderLayout.CENTER);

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
		URL url;
		try {
			// Surrounding spaces are trimmed before parsing, so a pasted URL with a trailing blank
			// is still accepted.
			url = new URL(txtURL.getText().trim());
		} catch (MalformedURLException ex) {
			JOptionPane.showMessageDialog(this, "Enter a valid scheme URL!", "", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// A G2Scheme carrying only the URL has neither file name nor alias, so getSchemeCacheFile
		// falls through to the URL encoded as UTF-8 plus ".xml" in the schemes folder, one file
		// per distinct URL.
		new DownloadTask(sbView, null, url, ProgramIO.getSchemeCacheFile(new G2Scheme(null, null, url, null))).execute();
		// The dialog is gone right after execute, so a failing download cannot be reported through
		// it.
		dispose();
	}
}
