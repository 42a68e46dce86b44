/*
 * Shows a one-item right-click menu for a concept; choosing View XML opens SourcePreviewDialog on
 * the DOM node passed to the constructor, placed relative to the main frame.
 */
package de.symetor.nar.schemebrowser.menus;

import de.symetor.nar.schemebrowser.SBView;
import de.symetor.nar.schemebrowser.dialogs.SourcePreviewDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.w3c.dom.Node;

public class ConceptPopupMenu extends JPopupMenu implements ActionListener {

    private SBView sbView;
    /**
     * The DOM node to preview; it is stored as given and only read when the dialog opens.
     */
    private Node node;
    private JMenuItem viewXmlConceptItem = null;

    public ConceptPopupMenu(SBView sbView, Node node) {
        this.sbView = sbView;
        this.node = node;
        createMenus();
    }

    private void createMenus() {
        viewXmlConceptItem = new JMenuItem("View XML");
        viewXmlConceptItem.addActionListener(this);
        add(viewXmlConceptItem);
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        if (e.getSource().equals(viewXmlConceptItem)) {
            SourcePreviewDialog dlg = new SourcePreviewDialog(sbView.getFrame(), true, node);
            dlg.setLocationRelativeTo(sbView.getFrame());
            dlg.setVisible(true);
        }
    }

}
