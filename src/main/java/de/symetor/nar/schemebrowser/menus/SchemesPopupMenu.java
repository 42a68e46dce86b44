/*
 * Builds a right-click menu with commands to add or import a catalog or a scheme. The add commands
 * only open NewEditCatalogDialog or NewEditSchemeDialog with the view. Each import copies a chosen
 * file into the program's cache and builds a catalog or scheme from it. It then adds a new node
 * through SBView and calls loadNoCatalogSchemes. Each import catches any exception, shows it in a
 * message box and logs it.
 */
package de.symetor.nar.schemebrowser.menus;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.dialogs.NewEditCatalogDialog;
import de.symetor.nar.schemebrowser.dialogs.NewEditSchemeDialog;
import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.utility.G2XmlHelper;
import de.symetor.nar.schemebrowser.utility.ProgramIO;
import de.symetor.nar.schemebrowser.utility.SchemeBrowserCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.w3c.dom.Document;

/**
 * This class is used to built the popup menu used in the tree.
 */
public class SchemesPopupMenu extends JPopupMenu implements ActionListener {

    private SBView sbView;
    private JMenuItem addCatalogItem = null;
    private JMenuItem addSchemeItem = null;
    private JMenuItem importCatalogItem = null;
    private JMenuItem importSchemeItem = null;

    public SchemesPopupMenu(SBView frame) {
        this.sbView = frame;
        createMenus();
    }

    private void createMenus() {
        addCatalogItem = new JMenuItem("Add catalog");
        addCatalogItem.addActionListener(this);
        add(addCatalogItem);

        addSchemeItem = new JMenuItem("Add scheme");
        addSchemeItem.addActionListener(this);
        add(addSchemeItem);

        importCatalogItem = new JMenuItem("Import catalog");
        importCatalogItem.addActionListener(this);
        add(importCatalogItem);

        importSchemeItem = new JMenuItem("Import scheme");
        importSchemeItem.addActionListener(this);
        add(importSchemeItem);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both add commands just open their dialog with the view and centre it on the main frame.
        if (e.getSource().equals(addCatalogItem)) {
            NewEditCatalogDialog dlg = new NewEditCatalogDialog(sbView.getFrame(), true, sbView);
            dlg.setTitle("New/Edit Catalog");
            dlg.setLocationRelativeTo(sbView.getFrame());
            dlg.setVisible(true);
        } else if (e.getSource().equals(addSchemeItem)) {
            NewEditSchemeDialog dlg = new NewEditSchemeDialog(sbView.getFrame(), true, sbView);
            dlg.setTitle("New/Edit Scheme");
            dlg.setLocationRelativeTo(sbView.getFrame());
            dlg.setVisible(true);
        } else {
            if (e.getSource().equals(importCatalogItem)) {
                try {
                    String catalogName = JOptionPane.showInputDialog(sbView.getFrame(), "Enter a catalog name:");
                    G2Catalog g2catalog = new G2Catalog();
                    g2catalog.setName(catalogName);

                    // Cancel returns null and ends the command quietly; a name that is empty after
                    // trimming gets a warning and returns.
                    if (catalogName != null) {
                        if (catalogName.trim().equals("")) {
                            JOptionPane.showMessageDialog(null, "Enter a valid catalog name!", "", JOptionPane.WARNING_MESSAGE);
                            return;
                        }

                        // An existing cache file for the name blocks the import; otherwise the
                        // cache path is taken from the name before the file chooser opens.
                        if (!ProgramIO.isCatalogCacheFileExists(g2catalog)) {
                            String catalogCacheFile = ProgramIO.getCatalogCacheFile(g2catalog);
                            String folder = System.getProperty("user.home");
                            JFileChooser fileChooser = new JFileChooser(folder);
                            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                            // The chooser starts in the user's home folder and accepts files only;
                            // cancelling leaves nothing changed.
                            int retVal = fileChooser.showOpenDialog(this);

                            if (retVal == JFileChooser.APPROVE_OPTION) {
                                File file = fileChooser.getSelectedFile();
                                if (file != null) {
                                    // The chosen file is copied to the catalog's cache path before
                                    // any of the calls below run.
                                    ProgramIO.copyFiles(file, new File(catalogCacheFile));

                                    SchemeBrowserCache.readResource(g2catalog, false);
                                    ProgramIO.writeCatalogCacheFile(g2catalog);

                                    // The catalog returned by loadCatalog, not the object built
                                    // above, goes into the new tree node, and loadNoCatalogSchemes
                                    // runs after the node is added.
                                    g2catalog = SchemeBrowserCache.loadCatalog(g2catalog);

                                    sbView.addSchemeTreeNode(new G2MutableTreeNode(g2catalog));
                                    sbView.loadNoCatalogSchemes();
                                }
                            }
                        } else {
                            JOptionPane.showMessageDialog(null, "A catalog with this name already exists!", "", JOptionPane.WARNING_MESSAGE);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure in the import, including copying or reading, shows the exception
                    // text and is logged.
                    JOptionPane.showMessageDialog(null, "Error occurred:\n" + ex, "Error", JOptionPane.ERROR_MESSAGE);
                    Logger.getLogger(NewEditCatalogDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else if (e.getSource().equals(importSchemeItem)) {
                try {
                    String folder = System.getProperty("user.home");
                    JFileChooser fileChooser = new JFileChooser(folder);
                    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    int retVal = fileChooser.showOpenDialog(this);
                    if (retVal == JFileChooser.APPROVE_OPTION) {
                        File file = fileChooser.getSelectedFile();
                        if (file != null) {
                            G2Scheme g2Scheme = new G2Scheme();

                            // The scheme is parsed straight from the chosen file; the cache copy
                            // is made only after the alias is known.
                            Document doc = SchemeBrowserCache.readDocument(file.toString());
                            g2Scheme.setDoc(doc);

                            String result, query = "knowledgeItem/catalogRef/@href";
                            result = G2XmlHelper.xPathValue(doc, query);
                            // The catalogRef href found by XPath becomes the CV URL; with no
                            // result the URL stays unset, and a value that fails to build a URL is
                            // printed while the import goes on.
                            if (result != null) {
                                try {
                                    g2Scheme.setCvUrl(new URL(result));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            
                            // The qcode of the first concept is passed to G2XmlHelper.splitQcode
                            // to give the alias.
                            query = "knowledgeItem/conceptSet/concept[1]/conceptId/@qcode";
                            result = G2XmlHelper.xPathValue(doc, query);
                            
                            String alias = G2XmlHelper.splitQcode(result, true);
                            g2Scheme.setAlias(alias);

                            // The cache path is asked for only after the URL and alias are set on
                            // the scheme.
                            String schemeCacheFile = ProgramIO.getSchemeCacheFile(g2Scheme);
                            ProgramIO.copyFiles(file, new File(schemeCacheFile));

                            // After the node is added and loadNoCatalogSchemes runs, the whole
                            // tree model is reloaded from its root.
                            sbView.addSchemeTreeNode(new G2MutableTreeNode(g2Scheme));
                            sbView.loadNoCatalogSchemes();
                            sbView.getSchemeTreeModel().reload();
                        }
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "Error occurred:\n" + ex, "Error", JOptionPane.ERROR_MESSAGE);
                    Logger.getLogger(NewEditCatalogDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
}
