package de.symetor.nar.schemebrowser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.utility.ProgramIO;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.jdesktop.application.Application;

/**
 * Starts the program under a temporary user.home and drives its windows for the tests.
 */
public class GuiTestSupport {

    public static final File HOME = createHome();

    public static final File STUBS = new File("stubs/cv");

    private static boolean launched = false;

    private static File createHome() {
        try {
            File home = Files.createTempDirectory("sbhome").toFile();
            System.setProperty("user.home", home.getPath());
            return home;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Launches SBApp once, as main does, and returns its main view. */
    public static synchronized SBView mainView() throws Exception {
        if (!launched) {
            launched = true;
            Application.launch(SBApp.class, new String[0]);
            for (int i = 0; i < 200 && findMainFrame() == null; i++) {
                Thread.sleep(100);
            }
        }
        return call(new Callable<SBView>() {
            public SBView call() {
                return (SBView) SBApp.getApplication().getMainView();
            }
        });
    }

    private static Frame findMainFrame() {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && "mainFrame".equals(frame.getName())) {
                return frame;
            }
        }
        return null;
    }

    /** Empties the cache, copies the given stub files into it and builds a new view on it. */
    public static SBView freshView(String catalogName, String... schemeFiles) throws Exception {
        mainView();
        ProgramIO.removeDir(ProgramIO.getCacheDir());
        ProgramIO.init();
        if (catalogName != null) {
            File catalogDir = new File(ProgramIO.getCacheDir() + "catalogs" + File.separator + catalogName);
            ProgramIO.copyFiles(new File(STUBS, "catalog.xml"), new File(catalogDir, "catalog.xml"));
        }
        for (String schemeFile : schemeFiles) {
            ProgramIO.copyFiles(new File(STUBS, schemeFile), new File(ProgramIO.getSchemesCacheDir() + schemeFile));
        }
        return call(new Callable<SBView>() {
            public SBView call() {
                return new SBView(SBApp.getApplication());
            }
        });
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<T>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    public static void edt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    /** Waits until the condition holds on the event thread, for at most ten seconds. */
    public static void waitFor(final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (call(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time");
    }

    /** The component of the given name below the container, or null. */
    public static <T extends Component> T find(Container container, String name, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && name.equals(component.getName())) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the item of the given text of a popup menu or menu, later on the event thread. */
    public static void clickLater(MenuElement menu, String text) {
        for (MenuElement element : menu.getSubElements()) {
            if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText())) {
                final JMenuItem item = (JMenuItem) element;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        item.doClick();
                    }
                });
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Waits for a showing dialog holding a component of the type and returns that component. */
    public static <T extends Component> T waitForDialog(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    for (Component component : ((JDialog) window).getContentPane().getComponents()) {
                        if (type.isInstance(component)) {
                            return type.cast(component);
                        }
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + type.getSimpleName());
    }

    /** Waits for a showing window of the type. */
    public static <T extends Window> T showing(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    return type.cast(window);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The child tree node whose label, blanks trimmed, is the given one, or null. */
    public static G2MutableTreeNode child(Object parent, String label) {
        TreeNode node = (TreeNode) parent;
        for (int i = 0; node != null && i < node.getChildCount(); i++) {
            if (node.getChildAt(i).toString().trim().equals(label.trim())) {
                return (G2MutableTreeNode) node.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Waits for the option pane that is showing, answers it with the value (the text for an input
     * dialog) and returns its message.
     */
    public static String answer(final Object value) throws Exception {
        final JOptionPane pane = waitForDialog(JOptionPane.class);
        return call(new Callable<String>() {
            public String call() {
                String message = String.valueOf(pane.getMessage());
                if (pane.getWantsInput()) {
                    pane.setInputValue(value);
                    pane.setValue(JOptionPane.OK_OPTION);
                } else {
                    pane.setValue(value);
                }
                return message;
            }
        });
    }

    /** Waits for the file chooser that is showing and approves the file. */
    public static void choose(final File file) throws Exception {
        final JFileChooser chooser = waitForDialog(JFileChooser.class);
        edt(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    /** Serves the stub files on loopback, with their URLs pointing at this server. */
    public static HttpServer serveStubs() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(STUBS, exchange.getRequestURI().getPath());
                byte[] body = file.isFile()
                        ? new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("127.0.0.1:8765", "127.0.0.1:" + server.getAddress().getPort()).getBytes("UTF-8")
                        : new byte[0];
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }
}
