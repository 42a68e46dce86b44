/*
 * Lets the user choose between no proxy, automatic detection and a manual HTTP proxy with a port
 * and an exception list. These settings are read from and written to the Properties returned by
 * ProgramIO.getProgramProperties, under the keys PROXY.TYPE, PROXY.HTTP, PROXY.PORT and
 * PROXY.NO_PROXY. The constructor builds the components, puts the three radio buttons into one
 * group so that only one is selected, and fills everything from the stored values. Change
 * listeners on the radio buttons enable the three text fields only while the manual option is
 * selected. OK writes the current choices back and closes the dialog; Cancel closes it without
 * writing.
 */
package de.symetor.nar.schemebrowser.dialogs;

import de.symetor.nar.schemebrowser.utility.ProgramIO;

import java.util.Properties;

import javax.swing.JDialog;

/**
 * Connection settings is a little dialog window for Proxy settings
 */
public class ConnectionSettingsDialog extends JDialog {

	private javax.swing.JButton btnCancel;

	private javax.swing.JButton btnOkay;

	/**
	 * Created in initComponents but filled with the three radio buttons in the constructor.
	 */
	private javax.swing.ButtonGroup buttonGroup1;

	private javax.swing.JLabel jLabel1;

	private javax.swing.JLabel jLabel2;

	private javax.swing.JLabel jLabel3;

	private javax.swing.JLabel jLabel4;

	private javax.swing.JPanel jPanel1;

	private javax.swing.JRadioButton rdbAutoDetectProxy;

	private javax.swing.JRadioButton rdbManualProxy;

	private javax.swing.JRadioButton rdbNoProxy;

	/**
	 * Proxy host, port and exception list; all are stored as trimmed text, and the port is kept as
	 * a string.
	 */
	private javax.swing.JTextField txtHTTPProxy;

	private javax.swing.JTextField txtNoProxy;

	private javax.swing.JTextField txtPort;

	/** Creates new form ConnectionSettingsDialog */

	public ConnectionSettingsDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);

		// Must run first: it creates the group, buttons and fields used below and registers the
		// change listeners.
		initComponents();

		buttonGroup1.add(rdbAutoDetectProxy);
		buttonGroup1.add(rdbManualProxy);
		buttonGroup1.add(rdbNoProxy);

		Properties prop = ProgramIO.getProgramProperties();

		// Any PROXY.TYPE other than AUTO or MANUAL, including the "NO" written by btnOkay or a
		// missing key, selects no proxy. Selecting a button here fires its change listener, so the
		// text fields start enabled or disabled to match the stored type.
		if ("AUTO".equals(prop.get("PROXY.TYPE"))) {
			rdbAutoDetectProxy.setSelected(true);
		} else if ("MANUAL".equals(prop.get("PROXY.TYPE"))) {
			rdbManualProxy.setSelected(true);
		} else {
			rdbNoProxy.setSelected(true);

		}

		// A missing key gives null, which JTextComponent.setText treats as clearing the field; the
		// values are loaded whatever the type.
		txtHTTPProxy.setText(prop.getProperty("PROXY.HTTP"));
		txtPort.setText(prop.getProperty("PROXY.PORT"));

		txtNoProxy.setText(prop.getProperty("PROXY.NO_PROXY"));
	}

	/**
	 * Builds and lays out the dialog; the title and all label and button texts are read by key
	 * from the resource map that SBApp provides for this class.
	 */
	private void initComponents() {

		buttonGroup1 = new javax.swing.ButtonGroup();
		jPanel1 = new javax.swing.JPanel();
		rdbNoProxy = new javax.swing.JRadioButton();
		rdbAutoDetectProxy = new javax.swing.JRadioButton();
		rdbManualProxy = new javax.swing.JRadioButton();
		jLabel1 = new javax.swing.JLabel();
		txtHTTPProxy = new javax.swing.JTextField();
		jLabel2 = new javax.swing.JLabel();
		txtPort = new javax.swing.JTextField();
		jLabel3 = new javax.swing.JLabel();
		txtNoProxy = new javax.swing.JTextField();
		jLabel4 = new javax.swing.JLabel();
		btnCancel = new javax.swing.JButton();
		btnOkay = new javax.swing.JButton();

		// Closing through the window frame only disposes the dialog and leaves the properties
		// alone, just as Cancel does.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		org.jdesktop.application.ResourceMap resourceMap = ((de.symetor.nar.schemebrowser.SBApp) org.jdesktop.application.Application
				.getInstance(de.symetor.nar.schemebrowser.SBApp.class)).getContext().getResourceMap(
				ConnectionSettingsDialog.class);
		setTitle(resourceMap.getString("ConnectionSettings.title")); // NOI18N
		setName("ConnectionSettings"); // NOI18N
		// Not resizable, so the fixed widths and heights in the layouts below set the final size.
		setResizable(false);

		jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title"))); // NOI18N
		jPanel1.setName("jPanel1"); // NOI18N

		rdbNoProxy.setText(resourceMap.getString("rdbNoProxy.text")); // NOI18N
		rdbNoProxy.setName("rdbNoProxy"); // NOI18N
		// Change listeners fire on every model change, such as rollover, press and arm as well as
		// selection, so each handler checks isSelected before acting.
		rdbNoProxy.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				rdbNoProxyStateChanged(evt);
			}
		});

		rdbAutoDetectProxy.setText(resourceMap.getString("rdbAutoDetectProxy.text")); // NOI18N
		rdbAutoDetectProxy.setName("rdbAutoDetectProxy"); // NOI18N
		rdbAutoDetectProxy.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				rdbAutoDetectProxyStateChanged(evt);
			}
		});

		rdbManualProxy.setText(resourceMap.getString("rdbManualProxy.text")); // NOI18N
		rdbManualProxy.setName("rdbManualProxy"); // NOI18N
		rdbManualProxy.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				rdbManualProxyStateChanged(evt);
			}
		});

		jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
		jLabel1.setName("jLabel1"); // NOI18N

		txtHTTPProxy.setName("txtHTTPProxy"); // NOI18N

		jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
		jLabel2.setName("jLabel2"); // NOI18N

		txtPort.setName("txtPort"); // NOI18N

		jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
		jLabel3.setName("jLabel3"); // NOI18N

		txtNoProxy.setName("txtNoProxy"); // NOI18N

		jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
		jLabel4.setName("jLabel4"); // NOI18N

		org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// Horizontal: the radio buttons stack at the left; below them, indented by 44 pixels,
		// right-aligned jLabel1 and jLabel3 face a column that holds the 194-pixel proxy field,
		// jLabel2 and the 57-pixel port field on one row, then the 303-pixel exception field and
		// jLabel4.
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(
						jPanel1Layout.createSequentialGroup().add(
								jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
										jPanel1Layout.createSequentialGroup().addContainerGap().add(
												jPanel1Layout.createParallelGroup(
														org.jdesktop.layout.GroupLayout.LEADING).add(rdbAutoDetectProxy)
														.add(rdbManualProxy).add(rdbNoProxy))).add(
												jPanel1Layout.createSequentialGroup().add(44, 44, 44).add(
														jPanel1Layout.createParallelGroup(
																org.jdesktop.layout.GroupLayout.TRAILING).add(jLabel3)
																.add(jLabel1)).addPreferredGap(
																org.jdesktop.layout.LayoutStyle.UNRELATED).add(
																jPanel1Layout.createParallelGroup(
																		org.jdesktop.layout.GroupLayout.LEADING, false)
																		.add(jLabel4).add(
																				jPanel1Layout.createSequentialGroup().add(
																						txtHTTPProxy,
																						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																						194,
																						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
																						.add(18, 18, 18).add(jLabel2)
																						.addPreferredGap(
																								org.jdesktop.layout.LayoutStyle.UNRELATED)
																						.add(
																								txtPort,
																								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																								57,
																								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
																		.add(txtNoProxy,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
																				303,
																				org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))).addContainerGap(
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		// Vertical: the radio buttons in the order no proxy, auto, manual, then the proxy/port row
		// and the exception row, each aligned on the text baseline, then jLabel4 and a 19-pixel
		// bottom gap; the flexible top gap takes up any extra height.
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				org.jdesktop.layout.GroupLayout.TRAILING,
				jPanel1Layout.createSequentialGroup().addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(rdbNoProxy).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(rdbAutoDetectProxy).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(rdbManualProxy).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.UNRELATED).add(
						jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel1).add(
								txtHTTPProxy,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(jLabel2).add(txtPort,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.UNRELATED).add(
						jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(jLabel3).add(
								txtNoProxy,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(
						org.jdesktop.layout.LayoutStyle.RELATED).add(jLabel4).add(19, 19, 19)));

		btnCancel.setText(resourceMap.getString("btnCancel.text")); // NOI18N
		btnCancel.setName("btnCancel"); // NOI18N
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		btnOkay.setText(resourceMap.getString("btnOkay.text")); // NOI18N
		btnOkay.setName("btnOkay"); // NOI18N
		btnOkay.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnOkayActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Content pane: the panel at its preferred width, with Cancel and then Okay right-aligned
		// below it.
		layout.setHorizontalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(
						layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING).add(jPanel1,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
								org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
								org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(
								layout.createSequentialGroup().add(btnCancel).addPreferredGap(
										org.jdesktop.layout.LayoutStyle.UNRELATED).add(btnOkay))).addContainerGap(
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		// The panel is held at a fixed height of 188 pixels, with an 18-pixel gap above the button
		// row.
		layout.setVerticalGroup(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
				layout.createSequentialGroup().addContainerGap().add(jPanel1,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 188,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(18, 18, 18).add(
						layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(btnOkay).add(btnCancel))
						.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		// Sizes the dialog to the preferred sizes set above.
		pack();
	}

	private void btnOkayActionPerformed(java.awt.event.ActionEvent evt) {

		// Values are put into the Properties returned by ProgramIO.getProgramProperties; no saving
		// to storage happens in this dialog.
		Properties prop = ProgramIO.getProgramProperties();

		// The else branch writes MANUAL whenever neither of the other two buttons is selected;
		// since the constructor always selects one, in practice this means the manual button.
		if (rdbNoProxy.isSelected()) {
			prop.put("PROXY.TYPE", "NO");
		} else if (rdbAutoDetectProxy.isSelected()) {
			prop.put("PROXY.TYPE", "AUTO");
		} else {
			prop.put("PROXY.TYPE", "MANUAL");
		}

		// Host, port and exceptions are stored even while the fields are disabled, so a manual
		// setup is kept while another type is active.
		prop.put("PROXY.HTTP", txtHTTPProxy.getText().trim());
		prop.put("PROXY.PORT", txtPort.getText().trim());
		prop.put("PROXY.NO_PROXY", txtNoProxy.getText().trim());

		// The dialog is hidden first, then disposed and detached from its parent; any exception
		// from these steps is ignored so that the handler returns normally.
		this.setVisible(false);
		try {
			this.dispose();

			this.getParent().remove(this);

		} catch (Exception ex) {
		}
	}

	/**
	 * Closes the same way as OK but writes nothing, so edits to the fields and buttons are
	 * discarded; a newly built dialog reads the stored values again.
	 */
	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		this.setVisible(false);
		try {
			this.dispose();

			this.getParent().remove(this);

		} catch (Exception ex) {
		}
	}

	private void rdbNoProxyStateChanged(javax.swing.event.ChangeEvent evt) {
		// No proxy: the fields are disabled but keep their text, which OK still stores.
		if (rdbNoProxy.isSelected()) {

			txtHTTPProxy.setEnabled(false);
			txtPort.setEnabled(false);
			txtNoProxy.setEnabled(false);

		}

	}

	private void rdbAutoDetectProxyStateChanged(javax.swing.event.ChangeEvent evt) {
		// Automatic detection uses no manual values, so the fields are disabled just as for no
		// proxy.
		if (rdbAutoDetectProxy.isSelected()) {

			txtHTTPProxy.setEnabled(false);
			txtPort.setEnabled(false);
			txtNoProxy.setEnabled(false);

		}

	}

	private void rdbManualProxyStateChanged(javax.swing.event.ChangeEvent evt) {
		// Only the manual option makes the fields editable; when this button is deselected, the
		// handler of the newly selected button disables them again.
		if (rdbManualProxy.isSelected()) {

			txtHTTPProxy.setEnabled(true);
			txtPort.setEnabled(true);
			txtNoProxy.setEnabled(true);
		}
	}

}
