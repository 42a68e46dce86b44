/*
 * Builds the right-click menu for scheme nodes and applies its commands to the selected schemes.
 * The g2Scheme field is shared state: disableEnableItems sets it from the tree's last selected
 * node when the menu is built, export and View XML read it, and unload and reload overwrite it as
 * they walk the selection. Unload cleans the cache through ProgramIO and then either removes a
 * node or drops its document. Reload starts a DownloadTask per selected scheme. Open browser
 * copies the cached file to the temp folder and opens the copy. Items are enabled by whether the
 * scheme has a document and by the selection.
 */
package de.symetor.nar.schemebrowser.menus;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.dialogs.ExportDialog;
import de.symetor.nar.schemebrowser.dialogs.SourcePreviewDialog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.listener.G2TreeModelListener;
import de.symetor.nar.schemebrowser.tasks.DownloadTask;
import de.symetor.nar.schemebrowser.utility.G2Browser;
import de.symetor.nar.schemebrowser.utility.ProgramIO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * This class is used to built the popup menu used in the tree.
 */
public class SchemePopupMenu extends JPopupMenu implements ActionListener {

    private SBView sbView;
    /**
     * Shared between methods: disableEnableItems sets it from the last selected node, export and
     * View XML read it, and unload and reload overwrite it for each scheme they touch.
     */
    private G2Scheme g2Scheme;
    /**
     * Assigned only by the Open browser command, from the tree's last selected node.
     */
    private G2MutableTreeNode node;
    private DefaultTreeModel model;
    private JMenuItem unloadSchemeItem = null;
    private JMenuItem exportSchemeItem = null;
    private JMenuItem viewXmlSchemeItem = null;
    private JMenuItem reloadSchemeItem = null;
    private JMenuItem browseSchemeItem = null;

    public SchemePopupMenu(SBView sbView) {
        this.sbView = sbView;
        this.model = (DefaultTreeModel) sbView.getSchemeTree().getModel();
        // createMenus ends in disableEnableItems, so a node holding a scheme must be selected in
        // the tree when this menu is built.
        createMenus();
    }

    private void createMenus() {

        reloadSchemeItem = new JMenuItem("(Re-) Load");
        reloadSchemeItem.addActionListener(this);
        add(reloadSchemeItem);

        unloadSchemeItem = new JMenuItem("Unload");
        unloadSchemeItem.addActionListener(this);
        add(unloadSchemeItem);


        exportSchemeItem = new JMenuItem("Export");
        exportSchemeItem.addActionListener(this);
        add(exportSchemeItem);

        viewXmlSchemeItem = new JMenuItem("View XML");
        viewXmlSchemeItem.addActionListener(this);
        add(viewXmlSchemeItem);

        browseSchemeItem = new JMenuItem("Open browser");
        browseSchemeItem.addActionListener(this);
        // Starts hidden; disableEnableItems shows it only for a scheme with no document whose
        // cache file exists.
        browseSchemeItem.setVisible(false);
        add(browseSchemeItem);
        disableEnableItems();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource().equals(unloadSchemeItem)) {
            try {
                int answer = JOptionPane.showConfirmDialog(sbView.getFrame(), "Unload scheme(s) ?", "Unload", JOptionPane.OK_CANCEL_OPTION);
                if (answer == JOptionPane.OK_OPTION) {
                    G2MutableTreeNode node;
                    // Unload acts on every selected path, not only the node that was clicked;
                    // nodes that are not schemes are skipped.
                    TreePath[] selectionPaths = sbView.getSchemeTree().getSelectionPaths();
                    if (selectionPaths != null) {
                        for (TreePath treePath : selectionPaths) {
                            node = (G2MutableTreeNode) treePath.getLastPathComponent();
                            if (node.isG2Scheme()) {
                                g2Scheme = node.getG2Scheme();
                                ProgramIO.cleanSchemeCacheFile(g2Scheme);
                                // Schemes with a file name are removed from the tree; others keep
                                // their node, lose their document, and the node is reloaded.
                                if (g2Scheme.getFileName() != null) {
                                    model.removeNodeFromParent(node);
                                } else {
                                    g2Scheme.setDoc(null);
                                    // Recomputes the items from the current selection now that a
                                    // document was dropped.
                                    disableEnableItems();
                                    model.reload(node);
                                }
                                // Unloaded under "All Schemes", an uncatalogued scheme also leaves
                                // "No catalog", so that it is gone from both lists.
                                G2MutableTreeNode listedNode = G2TreeModelListener.findNode(sbView.getNoCatalogNode(), g2Scheme);
                                if (listedNode != null) {
                                    model.removeNodeFromParent(listedNode);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(SchemePopupMenu.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, "Error occurred:\n " + ex.toString(), "Unload", JOptionPane.ERROR_MESSAGE);
            }
        } else if (e.getSource().equals(exportSchemeItem)) {
            // Export and View XML use the g2Scheme field rather than reading the selection again;
            // disableEnableItems leaves both off when that scheme has no document.
            ExportDialog dlg = new ExportDialog(sbView.getFrame(), true, sbView, g2Scheme);
            dlg.setLocationRelativeTo(sbView.getFrame());
            dlg.setVisible(true);
        } else if (e.getSource().equals(viewXmlSchemeItem)) {
            SourcePreviewDialog dlg = new SourcePreviewDialog(sbView.getFrame(), true, g2Scheme.getDoc());
            dlg.setLocationRelativeTo(sbView.getFrame());
            dlg.setVisible(true);
        }else if (e.getSource().equals(reloadSchemeItem)) {
            G2MutableTreeNode node;
            TreePath[] selectionPaths = sbView.getSchemeTree().getSelectionPaths();
            if (selectionPaths != null) {
                for (TreePath treePath : selectionPaths) {
                    node = (G2MutableTreeNode) treePath.getLastPathComponent();
                    if (node.isG2Scheme()) {
                        try {
                            g2Scheme = node.getG2Scheme();
                            String file = ProgramIO.getSchemeCacheFile(g2Scheme);
                            // Every selected scheme gets a new DownloadTask whether it is cached
                            // or not; a failure for one node is reported and the loop continues.
                            DownloadTask downloadTask = new DownloadTask(sbView, node, g2Scheme.getCvUrl(), file);
                            downloadTask.execute();
                        } catch (Exception ex) {
                            Logger.getLogger(SchemePopupMenu.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showMessageDialog(this, "Error occurred:\n " + ex.toString(), "Reload", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        } else

        if (e.getSource().equals(browseSchemeItem)) {
            try {
                // Only the last selected node is used, and nothing happens when its scheme has no
                // cache file.
                this.node = (G2MutableTreeNode) sbView.getSchemeTree().getLastSelectedPathComponent();
                if (ProgramIO.isSchemeCacheFileExists(node.getG2Scheme())) {
                    String schemeCacheFile = ProgramIO.getSchemeCacheFile(node.getG2Scheme());
                    String path = System.getProperty("java.io.tmpdir");
                    path = ProgramIO.fixPath(path);

                    // The copy goes to the system temp folder, passed through ProgramIO.fixPath,
                    // under the alias plus .htm; for alias abc the target is that folder path
                    // followed by abc.htm, and the copy's absolute path is opened.
                    File destination = new File(path + node.getG2Scheme().getAlias() + ".htm");
                    ProgramIO.copyFiles(new File(schemeCacheFile), destination);
                    G2Browser.openURL(destination.getAbsoluteFile().toString());
                }
            } catch (Exception ex) {
                Logger.getLogger(SchemePopupMenu.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, "Error occurred:\n " + ex.toString(), "Reload", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void disableEnableItems() {
        // Needs a selected node holding a scheme; the scheme read here is stored in g2Scheme for
        // the commands.
        G2MutableTreeNode dmtn = (G2MutableTreeNode) sbView.getSchemeTree().getLastSelectedPathComponent();
        g2Scheme = dmtn.getG2Scheme();
        // No document: unload, View XML and export are off, and Open browser is shown if a cache
        // file exists. With a document: those three are on and Open browser is hidden.
        if (g2Scheme.getDoc() == null) {
            unloadSchemeItem.setEnabled(false);
            viewXmlSchemeItem.setEnabled(false);
            exportSchemeItem.setEnabled(false);
            if (ProgramIO.isSchemeCacheFileExists(g2Scheme)) {
                browseSchemeItem.setVisible(true);
            }
        } else {
            unloadSchemeItem.setEnabled(true);
            viewXmlSchemeItem.setEnabled(true);
            exportSchemeItem.setEnabled(true);
            browseSchemeItem.setVisible(false);
        }

        // With several nodes selected, View XML and Open browser are always off; unload and export
        // keep the state set from the last selected scheme unless any selected node is not a
        // scheme, which turns them off too.
        if (sbView.getSchemeTree().getSelectionCount() > 1) {
            viewXmlSchemeItem.setEnabled(false);
            browseSchemeItem.setVisible(false);

            G2MutableTreeNode selectedNode;
            TreePath[] selectionPaths = sbView.getSchemeTree().getSelectionPaths();
            if (selectionPaths != null) {
                for (TreePath treePath : selectionPaths) {
                    selectedNode = (G2MutableTreeNode) treePath.getLastPathComponent();
                    if (!selectedNode.isG2Scheme()) {
                        unloadSchemeItem.setEnabled(false);
                        viewXmlSchemeItem.setEnabled(false);
                        exportSchemeItem.setEnabled(false);
                        return;
                    }
                }
            }
        }
    }
}
