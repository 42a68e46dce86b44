package de.symetor.nar.schemebrowser.renderer;

import de.symetor.nar.schemebrowser.domain.G2RelationTreeNode;
import de.symetor.nar.schemebrowser.utility.G2XmlHelper;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a concept of the scheme's own alias by its title without the scheme; a code of another
 * scheme keeps its full title.
 */
public class G2RelationTreeCellRenderer extends DefaultTreeCellRenderer {

	private String alias;

	public G2RelationTreeCellRenderer(String alias) {
		this.alias = alias;
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof G2RelationTreeNode) {
			G2RelationTreeNode node = (G2RelationTreeNode) value;
			String qcode = node.getQcode();
			if (qcode != null && qcode.indexOf(":") > 0 && G2XmlHelper.splitQcode(qcode, true).equals(alias)) {
				setText(node.getTitleWithoutScheme());
			}
		}
		return this;
	}
}
