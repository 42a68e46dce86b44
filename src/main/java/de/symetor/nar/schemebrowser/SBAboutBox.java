/*
 * Builds a modal, fixed-size about dialog whose texts all come from the SBApp resource map for
 * this class. It shows a bold title, caption/value rows for version, vendor and homepage, and the
 * description. The close button is bound to the closeAboutBox action through the application's
 * action map, so clicking it or pressing Enter disposes the dialog. initComponents must run before
 * the constructor sets the default button, because closeButton is only created there.
 */
package de.symetor.nar.schemebrowser;

import org.jdesktop.application.Action;

/**
 * Shows the application's title, version, vendor, homepage and description.
 */
public class SBAboutBox extends javax.swing.JDialog {

    public SBAboutBox(java.awt.Frame parent) {
        super(parent);
        initComponents();
        // This needs closeButton from initComponents; before that call the field is still null.
        getRootPane().setDefaultButton(closeButton);
    }

    @Action
    public void closeAboutBox() {
        dispose();
    }

    private void initComponents() {

        // Two columns, so labels pair up as caption and value; the title row is padded with an
        // empty label to keep that pairing for the rows after it.
        javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 12, 6));
        closeButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(de.symetor.nar.schemebrowser.SBApp.class).getContext().getResourceMap(SBAboutBox.class);
        setTitle(resourceMap.getString("title")); // NOI18N
        setModal(true);
        setName("aboutBox"); // NOI18N
        setResizable(false);

        javax.swing.JLabel appTitleLabel = new javax.swing.JLabel(resourceMap.getString("Application.title"));
        // Same face as the label, bold and 4 points larger: a 12-point default becomes 16.
        appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(java.awt.Font.BOLD, appTitleLabel.getFont().getSize() + 4));
        panel.add(appTitleLabel);
        panel.add(new javax.swing.JLabel());
        // For each key the caption is read from key + "Label.text" and the value from
        // "Application." + key, e.g. "versionLabel.text" and "Application.version".
        String[] keys = {"version", "vendor", "homepage"};
        for (String key : keys) {
            panel.add(new javax.swing.JLabel(resourceMap.getString(key + "Label.text")));
            panel.add(new javax.swing.JLabel(resourceMap.getString("Application." + key)));
        }
        // The description fills only the first cell of the last row.
        panel.add(new javax.swing.JLabel(resourceMap.getString("Application.description")));
        panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
        getContentPane().add(panel, java.awt.BorderLayout.CENTER);

        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(de.symetor.nar.schemebrowser.SBApp.class).getContext().getActionMap(SBAboutBox.class, this);
        // The action is looked up by the name of the @Action method closeAboutBox, and the button
        // takes its text and behaviour from it.
        closeButton.setAction(actionMap.get("closeAboutBox")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
        buttonPanel.add(closeButton);
        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private javax.swing.JButton closeButton;
}
