/*
 * Builds an ordered tree in which each node holds its children, a link to its parent and a
 * selection index into its children, which next, previous and setIndex move and getCurrent reads.
 */
package lib;

import java.util.Vector;

/**
 * Tree of nodes.
 */
public final class TreeNode {

    private int id;
    private Object data;
    private Vector children = new Vector();
    private TreeNode parent;
    private int index;

    public TreeNode(int id, Object data) {
        this.id = id;
        this.data = data;
    }

    public final void addChild(TreeNode node) {
        children.addElement(node);
        node.parent = this;
    }

    /**
     * Selects the first/next item.
     */
    public final void next(boolean isCyclic) {
        // At the last child, cyclic mode wraps to 0 and non-cyclic mode stays put; with 3
        // children, index 2 becomes 0 or stays 2.
        index = (index + 1 == children.size()) ? (isCyclic ? 0 : index) : index + 1;
    }

    /**
     * Selects the last/previous item.
     */
    public final void previous(boolean isCyclic) {
        // At index 0, cyclic mode wraps to the last child and non-cyclic mode stays at 0.
        index = (index - 1 == -1) ? (isCyclic ? children.size() - 1 : index) : index - 1;
    }

    /**
     * Returns the currently selected item.
     */
    public final TreeNode getCurrent() {
        return (TreeNode) children.elementAt(index);
    }

    public final int getIndex() {
        return index;
    }

    public final Object getData() {
        return data;
    }

    public final int getId() {
        return id;
    }

    public final Vector getChildren() {
        return children;
    }

    public final TreeNode getParent() {
        return parent;
    }

    public final void setIndex(int index) {
        this.index = index;
    }
}
