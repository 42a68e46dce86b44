/*
 * Drives the main view through its named Swing parts against two cached schemes of one catalog,
 * built afresh before each test by freshView. Widget work is wrapped in edt and values are read
 * back through call, both from GuiTestSupport. User input is simulated by dispatching mouse, key
 * and item events straight to the components. The tests cover the concept table, the detail and
 * relationship tables, the language choice, the concept tree and its renderer, the scheme tree's
 * tooltip, and opening the browser, checked through the file named by the XDG_OPEN_LOG environment
 * variable.
 */
package de.symetor.nar.schemebrowser;

import static de.symetor.nar.schemebrowser.GuiTestSupport.*;
import static org.junit.Assert.*;

import de.symetor.nar.schemebrowser.components.JG2RelationshipTree;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2RelationTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.menus.SchemePopupMenu;
import de.symetor.nar.schemebrowser.utility.ProgramIO;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class BrowseTest {

    private SBView view;

    @Before
    public void loadTwoSchemesOfACatalog() throws Exception {
        // Each test starts from this view of catalog "Demo" with two scheme files, unless it
        // builds its own.
        view = freshView("Demo", "demotopic.xml", "demogenre.xml");
    }

    @Test
    public void selectingASchemeShowsConceptsMetadataLanguagesAndHierarchy() throws Exception {
        JTable concepts = part("tableConcept");
        JTable detail = part("tableDetail");
        Choice languages = part("choicheLang");
        JTree tree = part("treeConcept");
        edt(() -> select("demotopic"));
        // Column 1 holds the names and column 3 the codes, both read in model order, so Arts pairs
        // with 01000000 and Sport with 02000000.
        assertEquals("[Arts, Painting, Sport, Weather] [01000000, 01001000, 02000000, 03000000]", call(() -> column(concepts, 1) + " " + column(concepts, 3)));
        assertEquals("[demoprov:demo, Demo Provider, Free for testing., 3, Demo topics, Stand-in data for tests.]", call(() -> column(detail, 1)));
        assertEquals("en de", call(() -> languages.getItem(0) + " " + languages.getItem(1)));
        // findTreeNode searches down from the concept tree's root for the node with that qcode.
        G2RelationTreeNode arts = call(() -> view.findTreeNode("demotopic:01000000", (G2RelationTreeNode) tree.getModel().getRoot()));
        assertEquals("demotopic:01001000 (Painting)", call(() -> arts.getChildAt(0).toString()));
        // The renderer drops the scheme part only for the selected scheme's own alias: "01000000
        // (Arts)", while a node of demogenre keeps "demogenre:current (Current)".
        assertEquals("01000000 (Arts)", call(() -> render(tree, arts)));
        assertEquals("demogenre:current (Current)", call(() -> render(tree, new G2RelationTreeNode("demogenre:current (Current)"))));
    }

    @Test
    public void clickingAConceptFillsDetailAndRelationships() throws Exception {
        JTable concepts = part("tableConcept");
        JTable detail = part("tableDetail");
        JTable relations = part("tableRelationship");
        JTree tree = part("treeConcept");
        edt(() -> {
            select("demotopic");
            // clickRow looks in model column 0, so the row is found whatever the table's sort
            // order.
            clickRow(concepts, 0, "demotopic:02000000");
        });
        // Column 0 lists the relation types and column 1 the target names in model order; the
        // first relation has no name in column 1.
        assertEquals("demotopic:02000000 Games and physical contests. [sameAs, related (skos:exactMatch), related (skos:closeMatch)] [null, Current, Analysis]",
                call(() -> value(detail, "QCode") + " " + value(detail, "Definition") + " " + column(relations, 0) + " " + column(relations, 1)));
        edt(() -> {
            // Selecting a node and releasing the mouse on the tree shows that concept; Painting's
            // only relation is broader, pointing to Arts.
            tree.setSelectionPath(new TreePath(view.findTreeNode("demotopic:01001000", (G2RelationTreeNode) tree.getModel().getRoot()).getPath()));
            click(tree, MouseEvent.MOUSE_RELEASED);
        });
        assertEquals("demotopic:01001000 [broader] [Arts]", call(() -> value(detail, "QCode") + " " + column(relations, 0) + " " + column(relations, 1)));
    }

    @Test
    public void conceptTreeHangsEachConceptBelowItsBroaderWhateverTheirOrder() throws Exception {
        // The concepts come out of order, e.g. c1 and c2 before their broader x and q after p, so
        // the tree has to attach each node below its broader whatever the order in the document.
        String xml = "<knowledgeItem><conceptSet>" + concept("r", null) + concept("c1", "x") + concept("c2", "x") + concept("p", "q")
                + concept("x", "p") + concept("q", "r") + "</conceptSet></knowledgeItem>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // shape prints a label followed by its children in brackets, so this is one chain r, q, p,
        // x below the root "d", with leaves c1 and c2 under x.
        assertEquals("d[d:r[d:q[d:p[d:x[d:c1[], d:c2[]]]]]]", call(() -> {
            JG2RelationshipTree tree = new JG2RelationshipTree();
            tree.addNode(new G2Scheme(null, "d", null, doc));
            return shape((TreeNode) tree.getModel().getRoot());
        }));
    }

    @Test
    public void clicksWithNoSchemeSelectedChangeNothing() throws Exception {
        JTree schemes = view.getSchemeTree();
        JTree tree = part("treeConcept");
        JTable detail = part("tableDetail");
        edt(() -> {
            // A right click on the scheme tree, a mouse release on the concept tree and a released
            // arrow key, all with no scheme selected, must leave the detail table empty.
            schemes.dispatchEvent(new MouseEvent(schemes, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON3));
            click(tree, MouseEvent.MOUSE_RELEASED);
            tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
        });
        assertEquals(0, (int) call(detail::getRowCount));
    }

    @Test
    public void switchingTheLanguageRenamesTheConcepts() throws Exception {
        JTable concepts = part("tableConcept");
        JTable detail = part("tableDetail");
        Choice languages = part("choicheLang");
        edt(() -> {
            select("demotopic");
            clickRow(concepts, 0, "demotopic:01000000");
            languages.select("de");
            // Choice.select from code fires no item event, so the first listener is called by hand
            // as a user selection would.
            languages.getItemListeners()[0].itemStateChanged(new ItemEvent(languages, ItemEvent.ITEM_STATE_CHANGED, "de", ItemEvent.SELECTED));
        });
        // The table names and the detail of the still-selected concept both switch to German.
        assertEquals("[Kunst, Malerei, Sport, Wetter] Kunst", call(() -> column(concepts, 1) + " " + value(detail, "Name")));
    }

    @Test
    public void followingARelationshipSelectsTheOtherSchemeAndItsConcept() throws Exception {
        JTable concepts = part("tableConcept");
        JTable relations = part("tableRelationship");
        JTree tree = part("treeConcept");
        edt(() -> {
            select("demotopic");
            clickRow(concepts, 0, "demotopic:02000000");
            // Finds the relationship row whose column 2 holds the alias demogenre and clicks it to
            // follow the relation.
            clickRow(relations, 2, "demogenre");
        });
        // Following it must switch the selected scheme, select the target's row, whose model
        // column 0 holds the qcode, and select its node in the concept tree.
        assertEquals("demogenre demogenre:current demogenre:current (Current)", call(() -> view.getSelectedSchemeNode().getG2Scheme().getAlias()
                + " " + concepts.getModel().getValueAt(concepts.convertRowIndexToModel(concepts.getSelectedRow()), 0)
                + " " + tree.getLastSelectedPathComponent()));
    }

    @Test
    public void helpAndOpenBrowserReachTheBrowser() throws Exception {
        // Rebuilt with only demotopic's file; demogenre is later looked up below the catalog node
        // at index 2 rather than below All Schemes.
        view = freshView("Demo", "demotopic.xml");
        Path log = Paths.get(System.getenv("XDG_OPEN_LOG"));
        // The log is removed first so waitFor sees only the launches caused by this test.
        Files.deleteIfExists(log);
        // Clicks the Help item of the menu bar's third menu.
        clickLater(call(() -> view.getMenuBar().getMenu(2).getPopupMenu()), "Help");
        waitFor(() -> Files.exists(log));
        assertEquals("[http://www.iptc.org/std/Tools/SchemeBrowser/help/]", Files.readAllLines(log).toString());
        // demogenre's cached file is replaced by an HTML page; opening it is expected to log a
        // file URI ending in demogenre.htm.
        Files.write(Paths.get(ProgramIO.getSchemesCacheDir(), "demogenre.xml"), "<html><body>Not found<br></body></html>".getBytes("UTF-8"));
        SchemePopupMenu menu = call(() -> {
            view.getSchemeTree().setSelectionPath(new TreePath(scheme(2, "demogenre").getPath()));
            return new SchemePopupMenu(view);
        });
        clickLater(menu, "Open browser");
        // The first log line belongs to Help, so the popup's launch is the second.
        waitFor(() -> Files.readAllLines(log).size() > 1);
        String uri = Files.readAllLines(log).get(1);
        assertTrue(uri, uri.startsWith("file:/") && uri.endsWith("/demogenre.htm"));
    }

    @Test
    public void hoveringASchemeShowsItsUrl() throws Exception {
        JTree tree = view.getSchemeTree();
        // The tree must be registered with the shared ToolTipManager, or hovering would never ask
        // it for tooltip text.
        assertTrue(call(() -> Arrays.asList(tree.getMouseListeners()).contains(ToolTipManager.sharedInstance())));
        assertEquals("demotopic [C]   http://127.0.0.1:8765/demotopic.xml", call(() -> {
            TreePath path = new TreePath(scheme(0, "demotopic").getPath());
            // The parent is expanded because getPathBounds returns null for a row inside a
            // collapsed node.
            tree.expandPath(path.getParentPath());
            Rectangle row = tree.getPathBounds(path);
            // The event lies 5 pixels into the row and at its vertical middle, so the tooltip is
            // resolved for the demotopic row; it carries the alias and the scheme's URL.
            return tree.getToolTipText(new MouseEvent(tree, MouseEvent.MOUSE_MOVED, 0, 0, row.x + 5, row.y + row.height / 2, 0, false));
        }));
    }

    @SuppressWarnings("unchecked")
    private <T extends Component> T part(String name) throws Exception {
        // Searches the view's component tree by component name; the cast is unchecked, so a wrong
        // type fails at the caller's assignment.
        return (T) call(() -> find(view.getComponent(), name, Component.class));
    }

    /** The scheme's node below the root's child of that index: 0 "All Schemes", 2 the catalog. */
    private G2MutableTreeNode scheme(int parent, String alias) {
        G2MutableTreeNode folder = (G2MutableTreeNode) view.getSchemeTreeModel().getChild(view.getSchemeTreeModel().getRoot(), parent);
        for (Object child : Collections.list(folder.children())) {
            // Matches by alias, so the first scheme with that alias under the folder is returned.
            if (alias.equals(((G2MutableTreeNode) child).getG2Scheme().getAlias())) {
                return (G2MutableTreeNode) child;
            }
        }
        throw new AssertionError("no scheme " + alias);
    }

    private void select(String alias) {
        view.getSchemeTree().setSelectionPath(new TreePath(scheme(0, alias).getPath()));
        // The selection is set first, then a click is dispatched so the view reacts as to a real
        // click.
        click(view.getSchemeTree(), MouseEvent.MOUSE_CLICKED);
    }

    private static void click(Component component, int id) {
        // Event at (1,1) with click count 1 and the left button, never a popup trigger.
        component.dispatchEvent(new MouseEvent(component, id, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    }

    private static void clickRow(JTable table, int column, String value) {
        for (int row = 0; row < table.getModel().getRowCount(); row++) {
            if (value.equals(table.getModel().getValueAt(row, column))) {
                // The model row is converted to the view index because selection works on view
                // rows, which sorting may reorder.
                int viewRow = table.convertRowIndexToView(row);
                table.setRowSelectionInterval(viewRow, viewRow);
                click(table, MouseEvent.MOUSE_CLICKED);
                return;
            }
        }
        throw new AssertionError("no row " + value);
    }

    private static String column(JTable table, int column) {
        // Reads in model order, not the sorted view order, so the expected lists do not depend on
        // sorting.
        return IntStream.range(0, table.getModel().getRowCount()).mapToObj(row -> table.getModel().getValueAt(row, column))
                .collect(Collectors.toList()).toString();
    }

    private static Object value(JTable detail, String field) {
        for (int row = 0; row < detail.getModel().getRowCount(); row++) {
            // The detail table holds field names in column 0 and values in column 1; a missing
            // field gives null.
            if (field.equals(detail.getModel().getValueAt(row, 0))) {
                return detail.getModel().getValueAt(row, 1);
            }
        }
        return null;
    }

    private static String concept(String code, String broader) {
        // concept("x", "p") yields a concept with qcode d:x and broader d:p; a null broader yields
        // a root concept.
        return "<concept><conceptId qcode=\"d:" + code + "\"/>" + (broader == null ? "" : "<broader qcode=\"d:" + broader + "\"/>") + "</concept>";
    }

    /** The node's label followed by its children in brackets. */
    private static String shape(TreeNode node) {
        return node + Collections.list(node.children()).stream().map(child -> shape((TreeNode) child)).collect(Collectors.toList()).toString();
    }

    private static String render(JTree tree, Object node) {
        // Asks the tree's renderer directly for a non-selected leaf at row 0 and reads the label
        // text it set.
        return ((JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, true, 0, false)).getText();
    }
}
