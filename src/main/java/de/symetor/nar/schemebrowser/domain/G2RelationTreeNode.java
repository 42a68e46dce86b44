package de.symetor.nar.schemebrowser.domain;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class G2RelationTreeNode extends DefaultMutableTreeNode {

	boolean toplevel = false;

	/**
	 * Creates a tree node that has no parent.
	 *
	 */
	public G2RelationTreeNode() {
		this(null);
	}

	/**
	 * Creates a tree node with no parent. Allows children by default.
	 * 
	 * @param userObject
	 *            Object represented by this tree node
	 */
	public G2RelationTreeNode(Object userObject) {
		this(userObject, true);
	}

	/**
	 * Creates a tree node with no parent.
	 * 
	 * @param userObject
	 *            Object represented by this tree node
	 * @param allowsChildren
	 *            True, if child elements are allowed, false otherwise (leaf)
	 */
	public G2RelationTreeNode(Object userObject, boolean allowsChildren) {
		parent = null;
		this.userObject = userObject;
		this.allowsChildren = allowsChildren;
	}

	public boolean isToplevel() {
		return toplevel;
	}

	public void setToplevel(boolean toplevel) {
		this.toplevel = toplevel;
	}

	@Override
	public void add(MutableTreeNode newChild) {
		super.add(newChild);

	}

	@Override
	public void insert(MutableTreeNode newChild, int childIndex) {
		super.insert(newChild, childIndex);
	}

	/**
	 * Expects the user object to be a String; the qcode is the text before the first space, e.g.
	 * "subj:01000000 arts" gives "subj:01000000".
	 */
	public String getQcode() {
		if (userObject != null) {			
			String title = (String) userObject;
			if (title.contains(" ")) {
				return title.substring(0,title.indexOf(" "));
			}
			return title;	
		}
		return null;		
	}
	
	/**
	 * Drops the scheme prefix before the colon and keeps the title, e.g. "subj:01 arts" gives "01
	 * arts"; a null user object throws here.
	 */
	public String getTitleWithoutScheme() {
		String qcode;
		String title;
		qcode = title = (String) userObject;
		boolean hasTitle = false;
		if (title.contains(" ")) {
			int idx = title.indexOf(" ");
			qcode = title.substring(0,idx);
			title = title.substring(idx,title.length());
			hasTitle = true;
		} 		
		if (qcode != null) {			
			try {
				if (hasTitle) {

					// The kept title still starts with its space, so no separator is added.
					return qcode.split(":")[1]+""+title;
				} else {
					return qcode.split(":")[1];
				}
			} catch (Exception e) {
				return title;
			}			
		}
		return null;		
	}	
}
