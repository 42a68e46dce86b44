/*
 * Tests the export dialog for the cached demotopic scheme, plus the View XML previews of the
 * scheme, catalog and concept popups. Before each test the view is built with catalog Demo and
 * both its schemes cached, and the dialog opens for demotopic. After each test the dialog is
 * disposed. A test picks a format through the dialog's controls, queues the OK click with okLater,
 * then lets export approve the save chooser and wait for the dialog to close.
 */
package de.symetor.nar.schemebrowser;

import static de.symetor.nar.schemebrowser.GuiTestSupport.*;
import static org.junit.Assert.*;

import de.symetor.nar.schemebrowser.dialogs.ExportDialog;
import de.symetor.nar.schemebrowser.dialogs.SourcePreviewDialog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;
import de.symetor.nar.schemebrowser.menus.CatalogPopupMenu;
import de.symetor.nar.schemebrowser.menus.ConceptPopupMenu;
import de.symetor.nar.schemebrowser.menus.SchemePopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {

    /**
     * Holds the stylesheets and export targets; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SBView view;
    private G2MutableTreeNode catalog;
    private G2MutableTreeNode topic;
    private G2Scheme scheme;
    private ExportDialog dialog;

    @Before
    public void loadScheme() throws Exception {
        view = freshView("Demo", "demotopic.xml", "demogenre.xml");
        catalog = child(view.getSchemeTreeModel().getRoot(), "Demo");
        topic = child(catalog, "demotopic [C]");
        scheme = topic.getG2Scheme();
        // The dialog is built on the event thread and returned through call.
        dialog = call(() -> new ExportDialog(view.getFrame(), false, view, scheme));
        edt(() -> dialog.setVisible(true));
    }

    @After
    public void closeDialog() throws Exception {
        edt(dialog::dispose);
    }

    @Test
    public void exportAsXmlWritesTheScheme() throws Exception {
        okLater();
        File file = export();
        // demotopic has 4 concepts, so the XML export must hold 4 concept elements.
        assertEquals(4, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("concept").getLength());
    }

    @Test
    public void exportAsCsvWritesOneRowPerConceptInTheChosenLanguage() throws Exception {
        edt(() -> {
            find(dialog.getContentPane(), "rdbCsv", JRadioButton.class).doClick();
            find(dialog.getContentPane(), "cmbLanguage", JComboBox.class).setSelectedItem("de");
        });
        okLater();
        // The CSV is read as ISO-8859-1, the encoding the test expects the export to use.
        List<String> lines = Files.readAllLines(export().toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(lines.get(0).contains("\"Name (de)\""));
        // One header line plus one row for each of the 4 concepts gives 5 lines.
        assertEquals(5, lines.size());
        // Fields are quoted and separated by semicolons, with the English name next to the German
        // one.
        assertTrue(lines.get(1).contains("\"Arts\";\"Kunst\""));
    }

    @Test
    public void exportThroughXsltSuggestsItsExtensionAndWritesItsOutput() throws Exception {
        File xslt = tmp.newFile("names.xsl");
        // The stylesheet writes every name element as a paragraph, so names in every language
        // reach the output.
        Files.write(xslt.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"html\"/><xsl:template match=\"/\"><html><body>"
                + "<xsl:for-each select=\"//name\"><p><xsl:value-of select=\".\"/></p></xsl:for-each>"
                + "</body></html></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        edt(() -> {
            find(dialog.getContentPane(), "rdbXslt", JRadioButton.class).doClick();
            find(dialog.getContentPane(), "txtXslt", JTextField.class).setText(xslt.getPath());
        });
        okLater();
        JFileChooser chooser = waitForDialog(JFileChooser.class);
        // With method "html" the chooser is expected to offer the scheme alias with ".html".
        assertEquals("demotopic.html", call(() -> chooser.getSelectedFile().getName()));
        String html = new String(Files.readAllBytes(export().toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<p>Arts</p>") && html.contains("<p>Malerei</p>"));
    }

    @Test
    public void exportErrorShowsMessageAndKeepsTheDialogOpen() throws Exception {
        edt(() -> {
            find(dialog.getContentPane(), "rdbXslt", JRadioButton.class).doClick();
            // A stylesheet path that does not exist must give an error message while the dialog
            // stays open.
            find(dialog.getContentPane(), "txtXslt", JTextField.class).setText(new File(tmp.getRoot(), "missing.xsl").getPath());
        });
        okLater();
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Error occurred:"));
        assertTrue(dialog.isDisplayable());

        edt(() -> find(dialog.getContentPane(), "rdbCsv", JRadioButton.class).doClick());
        okLater();
        // A directory named like the target file cannot be written as a file, so the CSV export
        // fails at the writing step.
        choose(tmp.newFolder("export.csv"));
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Error occurred:"));
        assertTrue(dialog.isDisplayable());
    }

    @Test
    public void viewXmlShowsSchemeCatalogAndOneConceptIndented() throws Exception {
        edt(() -> {
            // Hides the export dialog and selects demotopic, because SchemePopupMenu gets the
            // scheme from the tree's selection.
            dialog.setVisible(false);
            view.getSchemeTree().setSelectionPath(new TreePath(topic.getPath()));
        });
        String xml = preview(new SchemePopupMenu(view));
        // Concepts are expected four spaces deep in the scheme source.
        assertTrue(xml.contains("<knowledgeItem") && xml.contains("\n    <concept>") && xml.contains("Malerei"));

        xml = preview(new CatalogPopupMenu(view, catalog));
        assertTrue(xml.contains("<catalog") && xml.contains("\n  <scheme alias=\"demogenre\""));

        // The preview of the first concept must be indented on its own and hold only that concept,
        // with no conceptSet wrapper and no other concept's names.
        xml = preview(new ConceptPopupMenu(view, scheme.getDoc().getElementsByTagName("concept").item(0)));
        assertTrue(xml.contains("demotopic:01000000") && xml.contains("\n  <name xml:lang=\"de\">Kunst</name>"));
        assertFalse(xml.contains("Malerei") || xml.contains("conceptSet"));
    }

    /** Approves the save chooser with a new file and returns it once the dialog closed. */
    private File export() throws Exception {
        File file = new File(tmp.getRoot(), "export.out");
        choose(file);
        waitFor(() -> !dialog.isDisplayable());
        // The status line must name the written file.
        assertTrue(view.getStatusMessageLabel().getText().contains(file.getPath()));
        return file;
    }

    private void okLater() {
        // Queued so the test thread can go on to handle the chooser or message the click opens.
        SwingUtilities.invokeLater(find(dialog.getContentPane(), "btnOkay", JButton.class)::doClick);
    }

    /** Clicks View XML of the menu, reads the preview that opens and closes it. */
    private static String preview(MenuElement menu) throws Exception {
        clickLater(menu, "View XML");
        SourcePreviewDialog preview = showing(SourcePreviewDialog.class);
        return call(() -> {
            JTextArea text = find(preview.getContentPane(), "txtSource", JTextArea.class);
            // The preview must be read-only; its Close button is clicked before the text is
            // returned.
            assertFalse(text.isEditable());
            find(preview.getContentPane(), "btnClose", JButton.class).doClick();
            return text.getText();
        });
    }
}
