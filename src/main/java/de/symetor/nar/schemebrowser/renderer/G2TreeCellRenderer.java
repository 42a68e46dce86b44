/*
 * Tree cell renderer that hands drawing to one shared default renderer and only adds a tooltip.
 * Scheme nodes get the scheme text plus its CV URL, catalog nodes get the catalog URL, and any
 * other non-null value gets its string form.
 */
package de.symetor.nar.schemebrowser.renderer;

import de.symetor.nar.schemebrowser.domain.G2Catalog;
import de.symetor.nar.schemebrowser.domain.G2MutableTreeNode;
import de.symetor.nar.schemebrowser.domain.G2Scheme;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class G2TreeCellRenderer implements TreeCellRenderer {

	/**
	 * This single instance is reused for every cell, so each call overwrites the tooltip left by
	 * the previous cell.
	 */
	DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		renderer.getTreeCellRendererComponent(tree, value, selected,
				expanded, leaf, row, hasFocus);
		String tooltip="";
		if (value!=null) {
			if (value instanceof G2MutableTreeNode) {
				// A failure, such as a null URL, leaves the tooltip as built so far: empty for a
				// catalog, or the name plus spaces for a scheme.
				try{
					G2MutableTreeNode node=(G2MutableTreeNode) value;
					if (node.isG2Scheme()){
						G2Scheme g2Scheme=(G2Scheme) node.getUserObject();
						tooltip+=g2Scheme.toString();
						tooltip+="   ";
						tooltip+=g2Scheme.getCvUrl().toString();
					} else if (node.isG2Catalog()){
						G2Catalog g2Catalog=(G2Catalog) node.getUserObject();
						tooltip=g2Catalog.getCatalogURL().toString();
					}
				} catch (Exception ex) {
					// do not show tooltip
				}
			} else {
				tooltip=value.toString();
			}
			renderer.setToolTipText(tooltip);
		}
		return renderer;
	}
	
}
