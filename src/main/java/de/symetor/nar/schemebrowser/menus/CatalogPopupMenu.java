/*
 * Builds the right-click menu for one catalog node in the scheme tree and runs its five commands
 * on that node's catalog. The constructor keeps the view, the node, the tree's DefaultTreeModel
 * and the node's catalog, then builds the items. Every item reports to the single actionPerformed.
 * Delete, rename and unload-all change the cache through ProgramIO and then update the tree model.
 * Load-all parses cached scheme documents or starts a DownloadTask for each scheme without a cache
 * file. disableEnableItems runs once at build time and leaves the items enabled only when at most
 * one tree node is selected.
 */
package de.symetor.nar.schemebrowser.menus;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.dialogs.SourcePreviewDialog;
import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.tasks.DownloadTask;
import de.symetor.nar.schemebrowser.utility.ProgramIO;
import de.symetor.nar.schemebrowser.utility.SchemeBrowserCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;

public class CatalogPopupMenu extends JPopupMenu implements ActionListener {

    /**
     * Set once in the constructor; every command acts on this one node and its catalog.
     */
    private SBView sbView;
    private G2Catalog g2Catalog;
    private G2MutableTreeNode node;
    private DefaultTreeModel model;
    /**
     * These stay null until createMenus runs; actionPerformed tells the commands apart by
     * comparing the event source with these fields.
     */
    private JMenuItem deleteCatalogItem = null;
    private JMenuItem loadAllCatalogItem = null;
    private JMenuItem unloadAllCatalogItem = null;
    private JMenuItem renameCatalogItem = null;
    private JMenuItem viewXmlCatalogItem = null;

    public CatalogPopupMenu(SBView sbView, G2MutableTreeNode node) {
        this.sbView = sbView;
        this.node = node;
        // The cast requires the tree's model to be a DefaultTreeModel, the type that supplies
        // removeNodeFromParent and reload below.
        this.model = (DefaultTreeModel) sbView.getSchemeTree().getModel();
        // The catalog is taken from the node once here and used by every command.
        this.g2Catalog = node.getG2Catalog();

        createMenus();
    }

    private void createMenus() {
        renameCatalogItem = new JMenuItem("Rename");
        renameCatalogItem.addActionListener(this);
        add(renameCatalogItem);

        deleteCatalogItem = new JMenuItem("Delete");
        deleteCatalogItem.addActionListener(this);
        add(deleteCatalogItem);

        loadAllCatalogItem = new JMenuItem("Load all schemes");
        loadAllCatalogItem.addActionListener(this);
        add(loadAllCatalogItem);

        unloadAllCatalogItem = new JMenuItem("Unload all schemes");
        unloadAllCatalogItem.addActionListener(this);
        add(unloadAllCatalogItem);

        viewXmlCatalogItem = new JMenuItem("View XML");
        viewXmlCatalogItem.addActionListener(this);
        add(viewXmlCatalogItem);
        // Must run after all five items exist, since it calls setEnabled on each field.
        disableEnableItems();
    }

   @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource().equals(deleteCatalogItem)) {
            int answer = JOptionPane.showConfirmDialog(sbView.getFrame(), "Delete catalog " + g2Catalog.getName(), "Delete", JOptionPane.OK_CANCEL_OPTION);
            if (answer == JOptionPane.OK_OPTION) {
                // The catalog's cache is cleaned before its node leaves the tree, and the root is
                // fetched before the removal so it can be reloaded afterwards.
                ProgramIO.cleanCatalogCache(g2Catalog);
                G2MutableTreeNode rootNode = (G2MutableTreeNode) model.getRoot();
                model.removeNodeFromParent(node);
                // loadNoCatalogSchemes runs before reload(rootNode), so the reload redraws the
                // whole tree from the root with both changes in place.
                sbView.loadNoCatalogSchemes();
                model.reload(rootNode);
            }
        } else

        if (e.getSource().equals(renameCatalogItem)) {
            String newName = JOptionPane.showInputDialog(sbView.getFrame(), "Enter new catalog name");
            // Cancel gives null and skips the rename, as does entering the current name; an empty
            // entry is not filtered and goes on to the existence check.
            if (newName != null && !newName.equals(g2Catalog.getName())) {
                // A throwaway G2Catalog carries the new name only to ask whether a cache file for
                // it exists; if one does, the rename is refused with a warning.
                if (!ProgramIO.isCatalogCacheFileExists(new G2Catalog(newName))) {
                    ProgramIO.renameCatalog(g2Catalog, newName);
                    // reload(node) tells the tree this node has changed so it is drawn again.
                    model.reload(node);
                } else {
                    JOptionPane.showMessageDialog(null, "A catalog with this name already exists!", "", JOptionPane.WARNING_MESSAGE);
                }
            }
        } else
        if (e.getSource().equals(viewXmlCatalogItem)) {
            SourcePreviewDialog dlg = new SourcePreviewDialog(sbView.getFrame(), true, g2Catalog.getDoc());
            dlg.setLocationRelativeTo(sbView.getFrame());
            dlg.setVisible(true);
        } else
        if (e.getSource().equals(loadAllCatalogItem)) {
            // Only direct children of the catalog node are visited, and children that are not
            // schemes are skipped.
            int childCount = node.getChildCount();
            for (int counter = 0; counter < childCount; counter++) {
                G2MutableTreeNode childNode = (G2MutableTreeNode) node.getChildAt(counter);
                if (childNode != null) {
                    if (childNode.isG2Scheme()) {
                        G2Scheme g2Scheme = (G2Scheme) childNode.getUserObject();
                        // The try sits inside the loop, so a failing scheme shows its own message
                        // and the loop goes on with the next child; the timeout is caught before
                        // Exception so it gets the connection message.
                        try {
                            String file = ProgramIO.getSchemeCacheFile(g2Scheme);
                            // A scheme with a cache file is parsed at once and given its document;
                            // one without gets a DownloadTask built from the child node, the
                            // scheme's CV URL and that cache path.
                            if (ProgramIO.isSchemeCacheFileExists(g2Scheme)) {
                                Document doc = SchemeBrowserCache.readDocument(file);
                                g2Scheme.setDoc(doc);
                            } else {
                                DownloadTask downloadTask = new DownloadTask(sbView, childNode, g2Scheme.getCvUrl(), file);
                                downloadTask.execute();
                            }
                        } catch (SocketTimeoutException ex) {
                            Logger.getLogger(SchemePopupMenu.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showMessageDialog(this, "Connection timeout! Check your internet connection.", "Connection", JOptionPane.ERROR_MESSAGE);

                        } catch (Exception ex) {
                            Logger.getLogger(SchemePopupMenu.class.getName()).log(Level.SEVERE, null, ex);
                            JOptionPane.showMessageDialog(this, "Error occurred:\n " + ex.toString(), "Reload", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        } else
         if (e.getSource().equals(unloadAllCatalogItem)) {
            try {
                int answer = JOptionPane.showConfirmDialog(sbView.getFrame(), "Unload all scheme?", "Unload", JOptionPane.OK_CANCEL_OPTION);
                if (answer == JOptionPane.OK_OPTION) {
                    // This loop can remove nodes, so it runs from the last child back, and a
                    // removal never shifts a child that is still to come.
                    int childCount = node.getChildCount();
                    for (int counter = childCount - 1; counter >= 0; counter--) {
                        G2MutableTreeNode childNode = (G2MutableTreeNode) node.getChildAt(counter);
                        if (childNode != null) {
                            if (childNode.isG2Scheme()) {
                                G2Scheme g2Scheme = (G2Scheme) childNode.getUserObject();
                                ProgramIO.cleanSchemeCacheFile(g2Scheme);
                                // A scheme with a file name loses its tree node; one without keeps
                                // the node, has its document dropped, and the catalog node is
                                // reloaded. E.g. with children A (file name set) and B (none), A
                                // is removed and B stays, now without a document.
                                if (g2Scheme.getFileName() != null) {
                                    model.removeNodeFromParent(childNode);
                                } else {
                                    g2Scheme.setDoc(null);
                                    model.reload(node);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(SchemePopupMenu.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, "Error occurred:\n " + ex.toString(), "Unload", JOptionPane.ERROR_MESSAGE);
            }
        }

    }

    /**
     * Every item is first switched on, so each call starts from the same state.
     */
    public void disableEnableItems() {
        renameCatalogItem.setEnabled(true);
        deleteCatalogItem.setEnabled(true);
        loadAllCatalogItem.setEnabled(true);
        unloadAllCatalogItem.setEnabled(true);
        viewXmlCatalogItem.setEnabled(true);
        
        // With more than one node selected every catalog command is off; the scan below applies
        // the same settings again and stops at the first selected node that is not a catalog.
        if (sbView.getSchemeTree().getSelectionCount() > 1) {
            renameCatalogItem.setEnabled(false);
            deleteCatalogItem.setEnabled(false);
            loadAllCatalogItem.setEnabled(false);
            unloadAllCatalogItem.setEnabled(false);
            viewXmlCatalogItem.setEnabled(false);
            
            G2MutableTreeNode selectedNode;
            TreePath[] selectionPaths = sbView.getSchemeTree().getSelectionPaths();
            if (selectionPaths != null) {
                for (TreePath treePath : selectionPaths) {
                    selectedNode = (G2MutableTreeNode) treePath.getLastPathComponent();
                    if (!selectedNode.isG2Catalog()) {
                        renameCatalogItem.setEnabled(false);
                        deleteCatalogItem.setEnabled(false);
                        loadAllCatalogItem.setEnabled(false);
                        unloadAllCatalogItem.setEnabled(false);
                        viewXmlCatalogItem.setEnabled(false);
                        return;
                    }
                }
            }
        }
    }
}
