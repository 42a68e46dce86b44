/*
 * Drives the browser's popup menus and main menu as a user would, then checks both the scheme tree
 * and the cache files on disk. Each step that opens a dialog is queued with clickLater first, and
 * the next answer or choose call then deals with the dialog that step opens. Tree reads and
 * changes run inside call or edt lambdas, and waitFor polls until an effect queued on the event
 * thread has arrived. Cache locations come from ProgramIO, so the asserted paths follow wherever
 * that class puts them.
 */
package de.symetor.nar.schemebrowser;

import static de.symetor.nar.schemebrowser.GuiTestSupport.*;
import static org.junit.Assert.*;

import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.menus.CatalogPopupMenu;
import de.symetor.nar.schemebrowser.menus.SchemePopupMenu;
import de.symetor.nar.schemebrowser.menus.SchemesPopupMenu;
import de.symetor.nar.schemebrowser.utility.ProgramIO;
import de.symetor.nar.schemebrowser.utility.SchemeBrowserCache;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class CacheTest {

    private static final Integer OK = JOptionPane.OK_OPTION;

    /**
     * Importing gives a catalog node whose schemes are known but not cached: labels shows them
     * without the " [C]" suffix. The duplicate check then has a real "Demo" to clash with.
     */
    @Test
    public void importCatalogAddsItsNodeAndCachesItsFile() throws Exception {
        SBView view = freshView(null);
        SchemesPopupMenu menu = call(() -> new SchemesPopupMenu(view));
        clickLater(menu, "Import catalog");
        answer("Demo");
        choose(new File(STUBS, "catalog.xml"));
        waitFor(() -> child(root(view), "Demo") != null);
        assertEquals("demogenre,demotopic", call(() -> labels(child(root(view), "Demo"))));
        assertTrue(ProgramIO.isCatalogCacheFileExists(new G2Catalog("Demo")));
        clickLater(menu, "Import catalog");
        // A name of only whitespace counts as empty, so it is rejected with the same message as no
        // name.
        answer(" ");
        assertEquals("Enter a valid catalog name!", answer(OK));
        clickLater(menu, "Import catalog");
        answer("Demo");
        assertEquals("A catalog with this name already exists!", answer(OK));
    }

    /**
     * The scheme sits in two places: under No catalog and in the All Schemes list. The XML file is
     * copied into the schemes cache under its own file name.
     */
    @Test
    public void importSchemeAddsItUnderNoCatalogAndAllSchemes() throws Exception {
        SBView view = freshView(null);
        clickLater(call(() -> new SchemesPopupMenu(view)), "Import scheme");
        choose(new File(STUBS, "demoextra.xml"));
        // " [C]" marks a cached scheme; an uncached one in a catalog appears without it.
        waitFor(() -> child(view.getNoCatalogNode(), "demoextra [C]") != null);
        assertNotNull(call(() -> child(child(root(view), "All Schemes"), "demoextra [C]")));
        assertTrue(cached("demoextra.xml").isFile());
    }

    /**
     * The expected root order is All Schemes, then No catalog, then the catalogs. In Demo only
     * demotopic gets " [C]" because only its file is cached; demoextra belongs to no catalog.
     */
    @Test
    public void startShowsCachedCatalogsAndUncataloguedSchemes() throws Exception {
        SBView view = freshView("Demo", "demotopic.xml", "demoextra.xml");
        assertEquals("All Schemes,No catalog,Demo", call(() -> labels(root(view))));
        assertEquals("demogenre,demotopic [C]", call(() -> labels(child(root(view), "Demo"))));
        assertEquals("demoextra [C]", call(() -> labels(view.getNoCatalogNode())));
    }

    @Test
    public void catalogPopupRenamesAndDeletes() throws Exception {
        SBView view = freshView("Demo", "demotopic.xml");
        // A second cached catalog named "Other" gives the first rename something to collide with.
        write(ProgramIO.getCatalogCacheFile(new G2Catalog("Other")), "<catalog/>");
        G2MutableTreeNode node = call(() -> child(root(view), "Demo"));
        CatalogPopupMenu menu = call(() -> new CatalogPopupMenu(view, node));
        clickLater(menu, "Rename");
        answer("Other");
        assertEquals("A catalog with this name already exists!", answer(OK));
        clickLater(menu, "Rename");
        answer("Renamed");
        // Rename changes the same node in place, so the node fetched before the rename is still
        // the one to check.
        waitFor(() -> "Renamed".equals(node.toString()));
        assertTrue(ProgramIO.isCatalogCacheFileExists(new G2Catalog("Renamed")));
        assertFalse(new File(ProgramIO.getCatalogCacheDir(new G2Catalog("Demo"))).exists());
        clickLater(menu, "Delete");
        // The confirmation text already uses the new name.
        assertEquals("Delete catalog Renamed", answer(OK));
        waitFor(() -> node.getParent() == null);
        assertFalse(new File(ProgramIO.getCatalogCacheDir(new G2Catalog("Renamed"))).exists());
        // Deleting a catalog keeps its cached scheme files: demotopic stays on disk and moves to
        // No catalog and All Schemes.
        assertTrue(cached("demotopic.xml").isFile());
        assertEquals("demotopic [C]", call(() -> labels(view.getNoCatalogNode())));
        assertEquals("demotopic [C]", call(() -> labels(child(root(view), "All Schemes"))));
    }

    @Test
    public void unloadDeletesSchemeCacheFiles() throws Exception {
        SBView view = freshView("Demo", "demotopic.xml", "demoextra.xml");
        G2MutableTreeNode catalog = call(() -> child(root(view), "Demo"));
        // Unload all deletes every cached file of the catalog's schemes but keeps their nodes,
        // which lose " [C]" ("demogenre,demotopic").
        clickLater(call(() -> new CatalogPopupMenu(view, catalog)), "Unload all schemes");
        answer(OK);
        waitFor(() -> !cached("demotopic.xml").exists());
        assertEquals("demogenre,demotopic", call(() -> labels(catalog)));
        G2MutableTreeNode extra = call(() -> child(view.getNoCatalogNode(), "demoextra [C]"));
        // An uncatalogued scheme has no catalog to stay in, so unloading it removes its node as
        // well as its file.
        unload(view, extra);
        assertFalse(cached("demoextra.xml").exists());
    }

    @Test
    public void unloadingAnUncataloguedSchemeKeepsTheOthersUnderAllSchemes() throws Exception {
        SBView view = freshView(null, "demotopic.xml", "demoextra.xml");
        G2MutableTreeNode allSchemes = call(() -> child(root(view), "All Schemes"));
        // The tree has rows for both lists, as on screen, so that a change it hears late shows.
        edt(() -> {
            view.getSchemeTree().expandPath(new TreePath(allSchemes.getPath()));
            view.getSchemeTree().expandPath(new TreePath(view.getNoCatalogNode().getPath()));
        });
        G2MutableTreeNode extra = call(() -> child(view.getNoCatalogNode(), "demoextra [C]"));
        unload(view, extra);
        // Removing demoextra must leave demotopic in the All Schemes list.
        assertEquals("demotopic [C]", call(() -> labels(allSchemes)));
        clickLater(call(() -> new SchemesPopupMenu(view)), "Import scheme");
        choose(new File(STUBS, "demogenre.xml"));
        waitFor(() -> child(view.getNoCatalogNode(), "demogenre [C]") != null);
        // Any visible JDialog at this point would be an error message from the import.
        for (Window window : Window.getWindows()) {
            assertFalse("an error message shows", window instanceof JDialog && window.isShowing());
        }
        // demogenre was imported after demotopic but is expected first, so the list is expected in
        // alphabetical order.
        assertEquals("demogenre [C],demotopic [C]", call(() -> labels(allSchemes)));
        // Unloading through the All Schemes entry must also empty its place under No catalog.
        unload(view, call(() -> child(allSchemes, "demotopic [C]")));
        assertEquals("demogenre [C]", call(() -> labels(view.getNoCatalogNode())));
        assertEquals("demogenre [C]", call(() -> labels(allSchemes)));
    }

    @Test
    public void statisticsPaneDescribesRootCatalogAndScheme() throws Exception {
        SBView view = freshView("Demo", "demotopic.xml", "demoextra.xml");
        String cache = ProgramIO.getCacheDir();
        String text = statistics(view, root(view));
        // The totals follow from the other lines here: the catalog's loaded scheme demotopic has 4
        // concepts, so demoextra supplies the other 3 of the 7.
        assertTrue(text, text.contains("Catalogs:\t\t1\nKnown schemes:\t2\nLoaded schemes:\t2\nLoaded concepts:\t7\nBase directory:\t" + cache + "\n"));
        G2MutableTreeNode catalog = call(() -> child(root(view), "Demo"));
        text = statistics(view, catalog);
        // The catalog URI is the stub server's address, and the catalog cache is the cache
        // directory plus "catalogs", the name and a separator.
        assertTrue(text, text.contains("Catalog name:\t\tDemo\nCatalog URI:\t\thttp://127.0.0.1:8765/catalog.xml\nCatalog schemes:\t2\n"
                + "Loaded schemes:\t1\nLoaded concepts:\t4\nCatalog cache:\t" + cache + "catalogs" + File.separator + "Demo" + File.separator));
        text = statistics(view, call(() -> child(catalog, "demotopic [C]")));
        assertTrue(text, text.startsWith("Scheme alias:\t\tdemotopic\n"));
        assertTrue(text, text.contains("Loaded concepts:\t4\nScheme cache:\t" + cached("demotopic.xml") + "\n"));
    }

    @Test
    public void clearCacheLeavesOnlyTheFixedNodes() throws Exception {
        SBView view = freshView("Demo", "demotopic.xml", "demoextra.xml");
        // The first menu of the menu bar holds Clear cache.
        clickLater(call(() -> view.getMenuBar().getMenu(0).getPopupMenu()), "Clear cache");
        assertEquals("Do you want to clear all caches?", answer(OK));
        // Only the two fixed nodes, All Schemes and No catalog, remain under the root.
        waitFor(() -> root(view).getChildCount() == 2);
        assertEquals("All Schemes,No catalog", call(() -> labels(root(view))));
        assertEquals(0, call(() -> view.getNoCatalogNode().getChildCount() + child(root(view), "All Schemes").getChildCount()).intValue());
        // cached("") is the schemes cache directory itself, which must now be empty.
        assertEquals(0, cached("").list().length);
        assertTrue(ProgramIO.getAllCatalogCacheFiles().isEmpty());
    }

    @Test
    public void urlSchemesGetEncodedNamesAndBrokenCatalogsAreLeftOut() throws Exception {
        freshView("Demo");
        URL url = new URL("http://127.0.0.1:8765/demoextra.xml");
        assertEquals(cached("http%3A%2F%2F127.0.0.1%3A8765%2Fdemoextra.xml.xml").getPath(),
                ProgramIO.getSchemeCacheFile(new G2Scheme(null, null, url, null)));
        String broken = write(ProgramIO.getCatalogCacheFile(new G2Catalog("Broken")), "<html><body>Not found");
        assertNull(SchemeBrowserCache.readDocument(broken));
        List<G2Catalog> catalogs = SchemeBrowserCache.loadAllCatalogs();
        // On a wrong count the whole list becomes the failure message, which shows which catalogs
        // got through.
        assertEquals("Demo", catalogs.size() == 1 ? catalogs.get(0).getName() : catalogs.toString());
    }

    private static File cached(String name) {
        // The name is appended directly to the directory string, with no separator added.
        return new File(ProgramIO.getSchemesCacheDir() + name);
    }

    private static String write(String path, String content) throws IOException {
        // A new catalog's cache directory may not exist yet. The path is returned so that a call
        // can write a file and pass on its path at once.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), content.getBytes("UTF-8"));
        return path;
    }

    private static G2MutableTreeNode root(SBView view) {
        return (G2MutableTreeNode) view.getSchemeTree().getModel().getRoot();
    }

    private static String labels(TreeNode parent) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < parent.getChildCount(); i++) {
            // trim strips the padding of uncached labels ("demotopic     " becomes "demotopic").
            // The labels are joined with commas, and a node without children gives "".
            labels.append(i == 0 ? "" : ",").append(parent.getChildAt(i).toString().trim());
        }
        return labels.toString();
    }

    /** Selects the scheme node, unloads it through its popup and waits until it has left the tree. */
    private static void unload(SBView view, G2MutableTreeNode node) throws Exception {
        SchemePopupMenu menu = call(() -> {
            // The menu is built after the selection is set because it is given only the view, not
            // the node.
            view.getSchemeTree().setSelectionPath(new TreePath(node.getPath()));
            return new SchemePopupMenu(view);
        });
        clickLater(menu, "Unload");
        answer(OK);
        waitFor(() -> node.getParent() == null);
    }

    /** Selects the node, clicks it as the user does and returns the statistics pane's text. */
    private static String statistics(SBView view, G2MutableTreeNode node) throws Exception {
        return call(() -> {
            JTree tree = view.getSchemeTree();
            tree.setSelectionPath(new TreePath(node.getPath()));
            // A single left click at (1,1) is sent to the tree itself, so the view's own mouse
            // handling fills the pane, not a direct call.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            return find(view.getComponent(), "textPaneContent", JTextPane.class).getText();
        });
    }
}
