/*
 * Exercises every path that downloads: the add catalog and add scheme dialogs, reloading from the
 * popups, and the manual proxy setting. Each test gets its own local HTTP server serving the stub
 * files, started before the test and stopped after it. catalogOnServer points the cached catalog's
 * scheme URLs at that server. okLater fills a dialog's fields on the event thread and queues the
 * OK click, so that answer or waitFor can then deal with what the click causes.
 */
package de.symetor.nar.schemebrowser;

import static de.symetor.nar.schemebrowser.GuiTestSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import de.symetor.nar.schemebrowser.dialogs.NewEditCatalogDialog;
import de.symetor.nar.schemebrowser.dialogs.NewEditSchemeDialog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.menus.CatalogPopupMenu;
import de.symetor.nar.schemebrowser.menus.SchemePopupMenu;
import de.symetor.nar.schemebrowser.menus.SchemesPopupMenu;
import de.symetor.nar.schemebrowser.tasks.DownloadTask;
import de.symetor.nar.schemebrowser.utility.ProgramIO;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test keeps one test's requests from reaching another test's server.
        server = serveStubs();
    }

    @After
    public void stopServer() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    @Test
    public void addCatalogShowsItsSchemesNotYetCached() throws Exception {
        SBView view = freshView(null);
        clickLater(new SchemesPopupMenu(view), "Add catalog");
        JDialog dialog = showing(NewEditCatalogDialog.class);
        // Name and catalog URL are entered, and a successful download closes the dialog, which
        // waitFor then detects.
        okLater(dialog, "Demo", url(server, "catalog.xml"));
        waitFor(() -> !dialog.isDisplayable());
        G2MutableTreeNode catalog = child(view.getSchemeTreeModel().getRoot(), "Demo");
        // Schemes that are not cached yet show padded labels such as "demotopic     ", not the "
        // [C]" suffix.
        assertEquals(2, catalog.getChildCount());
        assertNotNull(child(catalog, "demotopic     "));
        assertNotNull(child(catalog, "demogenre     "));
        // The downloaded catalog file keeps its name under catalogs/<catalog name>/.
        assertTrue(new File(ProgramIO.getCacheDir() + "catalogs/Demo/catalog.xml").isFile());
    }

    @Test
    public void addSchemeDownloadsItUnderNoCatalogAndAllSchemes() throws Exception {
        SBView view = freshView(null);
        clickLater(new SchemesPopupMenu(view), "Add scheme");
        JDialog dialog = showing(NewEditSchemeDialog.class);
        // A null name leaves the name field untouched; only the URL is entered.
        okLater(dialog, null, url(server, "demoextra.xml"));
        waitFor(() -> child(view.getNoCatalogNode(), "demoextra [C]") != null);
        assertNotNull(child(child(view.getSchemeTreeModel().getRoot(), "All Schemes"), "demoextra [C]"));
        assertTrue(new File(ProgramIO.getSchemesCacheDir() + "demoextra.xml").isFile());
        assertFalse(dialog.isDisplayable());
    }

    @Test
    public void dialogsRejectBadInputWithTheirMessages() throws Exception {
        SBView view = freshView("Demo");
        JDialog dialog = open(new NewEditCatalogDialog(view.getFrame(), false, view));
        // The four bad inputs are a blank name, a duplicate name, text that is no URL, and a URL
        // the server lacks. Each must give its message, keep the dialog open and add no node.
        okLater(dialog, " ", url(server, "catalog.xml"));
        assertEquals("Enter a valid catalog name!", answer(JOptionPane.OK_OPTION));
        okLater(dialog, "Demo", url(server, "catalog.xml"));
        assertEquals("A catalog with this name already exists!", answer(JOptionPane.OK_OPTION));
        okLater(dialog, "Other", "no url");
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Enter a valid catalog URL!"));
        okLater(dialog, "Other", url(server, "missing.xml"));
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Error occurred:"));
        assertTrue(dialog.isDisplayable());
        assertNull(child(view.getSchemeTreeModel().getRoot(), "Other"));
        // The dialog stays open after each error, so it is disposed here on the event thread.
        edt(dialog::dispose);

        dialog = open(new NewEditSchemeDialog(view.getFrame(), false, view));
        okLater(dialog, null, " ");
        assertEquals("Enter a valid scheme URL!", answer(JOptionPane.OK_OPTION));
        assertTrue(dialog.isDisplayable());
        edt(dialog::dispose);
    }

    @Test
    public void reloadAndLoadAllDownloadCatalogSchemesIntoTheCache() throws Exception {
        SBView view = freshView("Demo");
        G2MutableTreeNode catalog = catalogOnServer(view);
        G2MutableTreeNode topic = child(catalog, "demotopic     ");
        G2MutableTreeNode genre = child(catalog, "demogenre     ");
        JTree tree = view.getSchemeTree();
        // The demotopic entry under All Schemes, whose row width is checked after its label
        // changes.
        TreePath listed = new TreePath(child(child(view.getSchemeTreeModel().getRoot(), "All Schemes"), "demotopic     ").getPath());
        // Listener calls may come from any thread while the test thread reads the list, so the
        // list must allow concurrent use.
        List<String> offEventThread = new CopyOnWriteArrayList<String>();
        edt(() -> {
            // Expanding All Schemes gives the entry a row, so getPathBounds has a value to
            // compare.
            tree.expandPath(listed.getParentPath());
            // The proxy listener records the name of each model event delivered off the event
            // thread, and the list must stay empty.
            tree.getModel().addTreeModelListener((TreeModelListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {TreeModelListener.class},
                    (proxy, method, args) -> {
                        if (!SwingUtilities.isEventDispatchThread()) {
                            offEventThread.add(method.getName());
                        }
                        return null;
                    }));
        });
        select(view, topic);
        clickLater(new SchemePopupMenu(view), "(Re-) Load");
        waitFor(() -> view.getStatusMessageLabel().getText().startsWith("Download complete"));
        assertEquals("demotopic [C]", topic.toString());
        long bytes = new File(ProgramIO.getSchemesCacheDir() + "demotopic.xml").length();
        // The byte count in the status text must equal the length of the cached file.
        assertEquals("Download complete: " + bytes + " bytes downloaded.", view.getStatusMessageLabel().getText());
        // The tree hears the download on the event thread, and the entry under All Schemes is
        // measured again for its new label.
        assertEquals("[]", offEventThread.toString());
        // The row's laid-out width must equal the renderer's preferred width for the new, shorter
        // label, which shows that the row was measured again.
        assertEquals(call(() -> tree.getCellRenderer().getTreeCellRendererComponent(tree, listed.getLastPathComponent(), false, false, true,
                tree.getRowForPath(listed), false).getPreferredSize().width), call(() -> tree.getPathBounds(listed).width));

        // Load all must cache the still uncached demogenre and leave demotopic cached.
        clickLater(new CatalogPopupMenu(view, catalog), "Load all schemes");
        waitFor(() -> genre.toString().equals("demogenre [C]"));
        assertEquals("demotopic [C]", topic.toString());
        assertTrue(new File(ProgramIO.getSchemesCacheDir() + "demogenre.xml").isFile());
    }

    @Test
    public void manualProxySettingIsAppliedToDownloads() throws Exception {
        SBView view = freshView("Demo");
        G2MutableTreeNode catalog = catalogOnServer(view);
        G2MutableTreeNode topic = child(catalog, "demotopic     ");
        // Binding port 0 takes a free port and closing the socket frees it again, so nothing
        // listens on the port given as proxy.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        Properties prop = ProgramIO.getProgramProperties();
        try {
            // An empty exception list leaves 127.0.0.1 to the proxy, which listens nowhere.
            prop.put("PROXY.TYPE", "MANUAL");
            prop.put("PROXY.HTTP", "127.0.0.1");
            prop.put("PROXY.PORT", String.valueOf(socket.getLocalPort()));
            prop.put("PROXY.NO_PROXY", "");
            select(view, topic);
            clickLater(new SchemePopupMenu(view), "(Re-) Load");
            // The failed download leaves the label padded, so the scheme is still not cached.
            assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Error occurred:"));
            assertEquals("demotopic     ", topic.toString());

            // Adding a catalog downloads through the same proxy setting and fails the same way.
            JDialog dialog = open(new NewEditCatalogDialog(view.getFrame(), false, view));
            okLater(dialog, "Other", url(server, "catalog.xml"));
            assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Error occurred:"));
            edt(dialog::dispose);

            // With type NO the same reload goes direct and succeeds.
            prop.put("PROXY.TYPE", "NO");
            clickLater(new SchemePopupMenu(view), "(Re-) Load");
            waitFor(() -> topic.toString().equals("demotopic [C]"));

            // Without any exception list, the JVM's own default one leaves loopback addresses direct.
            prop.put("PROXY.TYPE", "MANUAL");
            prop.remove("PROXY.NO_PROXY");
            select(view, child(catalog, "demogenre     "));
            clickLater(new SchemePopupMenu(view), "(Re-) Load");
            waitFor(() -> child(catalog, "demogenre [C]") != null);
        } finally {
            // Resets the type and reloads the proxy settings, so the unreachable proxy cannot
            // reach later tests.
            prop.put("PROXY.TYPE", "NO");
            DownloadTask.loadProxySettings(null);
        }
    }

    /** The cached catalog "Demo", its schemes' URLs pointed at this test's server. */
    private G2MutableTreeNode catalogOnServer(SBView view) throws Exception {
        G2MutableTreeNode catalog = child(view.getSchemeTreeModel().getRoot(), "Demo");
        for (G2Scheme g2Scheme : catalog.getG2Catalog().getG2schemes()) {
            // Each URL is built from the scheme's alias, for example "demotopic" becomes the
            // server's "demotopic.xml".
            g2Scheme.setCvUrl(new URL(url(server, g2Scheme.getAlias() + ".xml")));
        }
        return catalog;
    }

    private static void select(SBView view, G2MutableTreeNode node) throws Exception {
        edt(() -> view.getSchemeTree().setSelectionPath(new TreePath(node.getPath())));
    }

    private static JDialog open(JDialog dialog) throws Exception {
        edt(() -> dialog.setVisible(true));
        return dialog;
    }

    /** Fills the dialog's fields (a null name is left alone) and clicks its OK button later. */
    private static void okLater(JDialog dialog, String name, String url) throws Exception {
        edt(() -> {
            if (name != null) {
                find(dialog.getContentPane(), "txtName", JTextField.class).setText(name);
            }
            find(dialog.getContentPane(), "txtURL", JTextField.class).setText(url);
        });
        // The button is looked up on the test thread, but the click is queued, so this method
        // returns before any message dialog the click opens can block.
        SwingUtilities.invokeLater(find(dialog.getContentPane(), "btnOkay", JButton.class)::doClick);
    }
}
