package de.symetor.nar.schemebrowser;

import static org.junit.Assert.assertEquals;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.Test;

public class SBAppTest {

    @Test
    public void startShowsTheFixedNodesOfTheSchemeTree() throws Exception {
        SBView view = GuiTestSupport.mainView();
        JTree tree = view.getSchemeTree();
        TreeModel model = tree.getModel();
        assertEquals("Schemes", model.getRoot().toString());
        assertEquals("All Schemes", model.getChild(model.getRoot(), 0).toString());
        assertEquals("No catalog", model.getChild(model.getRoot(), 1).toString());
    }
}
