package de.symetor.nar.schemebrowser.domain;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class G2MutableTreeNode extends DefaultMutableTreeNode {

    /**
     * Creates a tree node that has no parent.
     *
     */
    public G2MutableTreeNode() {
        this(null);
    }

    /**
     * Creates a tree node with no parent. Allows children by default.
     * 
     * @param userObject
     *            Object represented by this tree node
     */
    public G2MutableTreeNode(Object userObject) {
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
    public G2MutableTreeNode(Object userObject, boolean allowsChildren) {
        // The fields are set directly here rather than through the superclass constructor, giving
        // the same result: no parent, the given user object and child rule.
        parent = null;
        this.userObject = userObject;
        this.allowsChildren = allowsChildren;
    }

    /**
     * Returns the live child vector, not a copy, so sorting it reorders the node's children in
     * place; it is null until a first child is added.
     */
    public Vector getChildren() {
        return this.children;
    }

    @Override
    public void add(MutableTreeNode newChild) {
        super.add(newChild);

    }

    @Override
    public void insert(MutableTreeNode newChild, int childIndex) {
        super.insert(newChild, childIndex);
    }

    public boolean isG2Catalog() {
        if (getUserObject() instanceof G2Catalog) {
            return true;
        }
        return false;
    }

    public boolean isG2Scheme() {
        if (getUserObject() instanceof G2Scheme) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the user object is not a catalog, so callers must check before use.
     */
    public G2Catalog getG2Catalog() {
        if (getUserObject() instanceof G2Catalog) {
            return (G2Catalog) getUserObject();
        }
        return null;
    }

    /**
     * Returns null when the user object is not a scheme.
     */
    public G2Scheme getG2Scheme() {
        if (getUserObject() instanceof G2Scheme) {
            return (G2Scheme) getUserObject();
        }
        return null;
    }

}
