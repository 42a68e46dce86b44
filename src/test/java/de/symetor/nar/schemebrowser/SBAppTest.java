/*
 * GUI tests that launch the application once through GuiTestSupport and check its startup state,
 * the connection settings dialog with its stored proxy properties, the About box and the Refresh
 * menu action. Swing reads and writes go through call or edt so they run on the event thread,
 * while menu clicks go through clickLater so the test thread stays free to poll for the window a
 * click opens. All tests share one running application and one temporary home directory, so the
 * proxy test restores the stored proxy type and the JVM proxy properties in its finally block.
 */
package de.symetor.nar.schemebrowser;

import static de.symetor.nar.schemebrowser.GuiTestSupport.call;
import static de.symetor.nar.schemebrowser.GuiTestSupport.clickLater;
import static de.symetor.nar.schemebrowser.GuiTestSupport.edt;
import static de.symetor.nar.schemebrowser.GuiTestSupport.find;
import static de.symetor.nar.schemebrowser.GuiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.symetor.nar.schemebrowser.dialogs.ConnectionSettingsDialog;
import de.symetor.nar.schemebrowser.tasks.DownloadTask;
import de.symetor.nar.schemebrowser.utility.ProgramIO;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

import org.junit.Test;

public class SBAppTest {

    @Test
    public void startShowsTheFixedNodesMenusAndTabs() throws Exception {
        // mainView launches the application only on first use, so whichever test runs first pays
        // for startup and the rest reuse the same view.
        final SBView view = GuiTestSupport.mainView();
        assertFixedNodes(view);
        // menus renders each menu as its text, a colon, its item texts and "; ", so this string
        // fixes both the order of the menus and the order of their items.
        assertEquals("File: Refresh Clear cache Exit; Settings: Connection settings...; Help: Help About...; ",
                call(() -> menus(view.getMenuBar())));
        assertEquals("Tree Table Language:", call(() -> {
            JTabbedPane tabs = find(view.getComponent(), "tabPane", JTabbedPane.class);
            return tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + find(view.getComponent(), "jLabel1", JLabel.class).getText();
        }));
    }

    @Test
    public void manualProxySettingsSurviveShutdownAndReachTheDownload() throws Exception {
        GuiTestSupport.mainView();
        final ConnectionSettingsDialog dialog = call(() -> new ConnectionSettingsDialog(SBApp.getApplication().getMainFrame(), false));
        final Container pane = call(dialog::getContentPane);
        final JTextField host = call(() -> find(pane, "txtHTTPProxy", JTextField.class));
        final JTextField port = call(() -> find(pane, "txtPort", JTextField.class));
        final JTextField noProxy = call(() -> find(pane, "txtNoProxy", JTextField.class));
        try {
            assertTrue(call(() -> {
                // The click and the enabled check run in one event-thread task, so the check sees
                // the state the radio button's listeners left behind.
                find(pane, "rdbManualProxy", JRadioButton.class).doClick();
                return host.isEnabled() && port.isEnabled() && noProxy.isEnabled();
            }));
            edt(() -> {
                host.setText("proxy.example");
                port.setText("3128");
                noProxy.setText("localhost,example.org");
                find(pane, "btnOkay", JButton.class).doClick();
            });
            // After OK the dialog must no longer be displayable, which holds only once it has been
            // disposed, not merely hidden.
            assertFalse(call(() -> dialog.isDisplayable()));
            // shutdown() only stores the properties and the session; exit() would end the JVM
            edt(() -> SBApp.getApplication().shutdown());
            Properties stored = new Properties();
            // The file lies under the temporary user.home that GuiTestSupport sets before the
            // application starts.
            try (InputStream in = new FileInputStream(new File(GuiTestSupport.HOME, ".schemebrowser/schemebrowser.properties"))) {
                stored.load(in);
            }
            // Blanks are stripped from the no-proxy value so the check does not depend on how the
            // list was separated when stored.
            assertEquals("MANUAL proxy.example 3128 localhost,example.org", stored.getProperty("PROXY.TYPE") + " " + stored.getProperty("PROXY.HTTP")
                    + " " + stored.getProperty("PROXY.PORT") + " " + stored.getProperty("PROXY.NO_PROXY").replace(" ", ""));
            // A second dialog built from the stored properties must preselect the manual proxy
            // option again.
            final ConnectionSettingsDialog again = call(() -> new ConnectionSettingsDialog(SBApp.getApplication().getMainFrame(), false));
            assertTrue(call(() -> find(again.getContentPane(), "rdbManualProxy", JRadioButton.class).isSelected()));
            edt(() -> again.dispose());

            // The stored comma list has to come out in the bar-separated form that the JVM's
            // http.nonProxyHosts property uses.
            DownloadTask.loadProxySettings(new URL("http://example.org/"));
            assertEquals("proxy.example:3128", System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
            assertEquals("localhost|example.org", System.getProperty("http.nonProxyHosts"));
        } finally {
            // Switching back to no proxy, saving it and reapplying it keeps later downloads in the
            // same JVM from being routed to the made-up proxy host.
            ProgramIO.getProgramProperties().put("PROXY.TYPE", "NO");
            ProgramIO.saveProgramProperties();
            DownloadTask.loadProxySettings(new URL("http://127.0.0.1/"));
            edt(() -> dialog.dispose());
        }
    }

    @Test
    public void aboutShowsTheTitleAndRefreshReloadsTheTree() throws Exception {
        final SBView view = GuiTestSupport.mainView();
        // Menu index 2 is Help, per the menu order asserted in the first test.
        clickLater(call(() -> view.getMenuBar().getMenu(2).getPopupMenu()), "About...");
        final SBAboutBox box = GuiTestSupport.showing(SBAboutBox.class);
        try {
            String title = SBApp.getApplication().getContext().getResourceMap().getString("Application.title");
            // labels wraps every label text in bars, so searching for the bar-wrapped title
            // requires one whole label to equal the title.
            assertTrue(call(() -> labels(box.getContentPane())).contains("|" + title + "|"));
        } finally {
            edt(() -> find(box.getContentPane(), "closeButton", JButton.class).doClick());
        }
        waitFor(() -> !box.isShowing());

        // A one-element array lets the anonymous listener set a flag that waitFor then reads
        // through call on the event thread.
        final boolean[] reloaded = {false};
        TreeModelListener listener = new TreeModelListener() {
            public void treeStructureChanged(TreeModelEvent e) {
                reloaded[0] = true;
            }
            public void treeNodesChanged(TreeModelEvent e) {
            }
            public void treeNodesInserted(TreeModelEvent e) {
            }
            public void treeNodesRemoved(TreeModelEvent e) {
            }
        };
        // The listener is registered before Refresh is clicked so the structure change cannot be
        // missed.
        edt(() -> view.getSchemeTree().getModel().addTreeModelListener(listener));
        try {
            clickLater(call(() -> view.getMenuBar().getMenu(0).getPopupMenu()), "Refresh");
            waitFor(() -> reloaded[0]);
        } finally {
            edt(() -> view.getSchemeTree().getModel().removeTreeModelListener(listener));
        }
        // After the reload the root must still hold the two fixed nodes at positions 0 and 1.
        assertFixedNodes(view);
    }

    private static void assertFixedNodes(SBView view) throws Exception {
        assertEquals("Schemes All Schemes No catalog", call(() -> {
            TreeModel model = view.getSchemeTree().getModel();
            Object root = model.getRoot();
            return root + " " + model.getChild(root, 0) + " " + model.getChild(root, 1);
        }));
    }

    private static String menus(JMenuBar bar) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            text.append(menu.getText()).append(":");
            for (Component item : menu.getMenuComponents()) {
                text.append(" ").append(((JMenuItem) item).getText());
            }
            text.append("; ");
        }
        return text.toString();
    }

    /**
     * A JLabel is tested before the general Container case, so the search never descends into a
     * label's own children.
     */
    private static String labels(Container container) {
        StringBuilder text = new StringBuilder("|");
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel) {
                text.append(((JLabel) component).getText()).append("|");
            } else if (component instanceof Container) {
                text.append(labels((Container) component));
            }
        }
        return text.toString();
    }
}
