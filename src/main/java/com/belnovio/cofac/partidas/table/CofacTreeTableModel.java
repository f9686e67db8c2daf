/*
 * Adapts a tree of CofacTreeNode objects to the SwingX TreeTableModel, with one PojoColumn per
 * table column reading and writing values on each node. The model owns a private RootTreeNode as
 * its root. A node counts as part of the model only when walking its parent chain reaches that
 * root, and most query and update methods reject other nodes with IllegalArgumentException.
 * Structural changes go through addNode, insertNode, removeNode or valueForPathChanged, which edit
 * the nodes and then report the change through the shared TreeModelSupport so listening views
 * refresh; editing nodes directly skips those events.
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.cofac.dto.tree.CofacTreeNode;
import com.belnovio.swing.table.model.PojoColumn;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.tree.TreeModelSupport;
import org.jdesktop.swingx.treetable.TreeTableModel;

public class CofacTreeTableModel implements TreeTableModel {

    /**
     * Bean class passed to each column to resolve its value type in getColumnClass.
     */
    Class beanClass;
    List<PojoColumn> columns;
    CofacTreeNode root;
    /**
     * Holds the registered listeners and sends them the tree events fired after each change.
     */
    TreeModelSupport modelSupport;

    public CofacTreeTableModel(Class beanClass, List<PojoColumn> columns) {
        super();
        this.beanClass = beanClass;
        this.columns = columns;
        this.root = new RootTreeNode(this);
        this.modelSupport = new TreeModelSupport(this);
    }

    /**
     * Walks up from the object through its parents and gives true only when the root is met.
     * Detached nodes, nodes of another tree and non-CofacTreeNode objects all give false, and the
     * cost grows with the node's depth.
     */
    private boolean isManaged(Object object) {
        boolean contained = false;
        if (object instanceof CofacTreeNode) {
            CofacTreeNode parent = (CofacTreeNode) object;
            while (contained == false && parent != null) {
                contained = parent == root;
                parent = parent.getParent();
            }
        }
        return contained;
    }

    private void checkColumn(int column) {
        if (column < 0 || column >= getColumnCount()) {
            throw new IllegalArgumentException("column must be a valid index");
        }
    }

    public List<PojoColumn> getColumns() {
        return columns;
    }

    public CofacTreeNode getRootNode() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (!isManaged(parent)) {
            throw new IllegalArgumentException("parent must be a CofacTreeNode managed by this model");
        }
        return ((CofacTreeNode) parent).getChildAt(index);
    }

    @Override
    public int getChildCount(Object parent) {
        if (!isManaged(parent)) {
            throw new IllegalArgumentException("parent must be a CofacTreeNode managed by this model");
        }
        return ((CofacTreeNode) parent).getChildCount();
    }

    @Override
    public boolean isLeaf(Object node) {
        if (!isManaged(node)) {
            throw new IllegalArgumentException("node must be a CofacTreeNode managed by this model");
        }
        return ((CofacTreeNode) node).isLeaf();
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
        // The path must start at this model's root and end below it.
        if (path.getPathComponent(0) != root) {
            throw new IllegalArgumentException("invalid path");
        }
        if (path.getLastPathComponent() == root) {
            throw new IllegalArgumentException("Root cant be changed");
        }
        // The replacement must already hang under this model's root.
        if (!isManaged(newValue)) {
            throw new IllegalArgumentException("new node must be a CofacTreeNode managed by this model");
        }
        final CofacTreeNode newnode = (CofacTreeNode) newValue;
        final CofacTreeNode oldnode = (CofacTreeNode) path.getLastPathComponent();
        final CofacTreeNode parentnode = oldnode.getParent();
        // The old node's index is read first so the replacement lands in the same slot among its
        // siblings.
        final int index = parentnode.getIndex(oldnode);
        parentnode.remove(index);
        parentnode.insert(newnode, index);
        // The path is built after insertion, so it leads to the new node.
        modelSupport.firePathChanged(getPathTo(newnode));
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Returns -1 for objects outside the tree rather than throwing, as the TreeModel contract
        // asks for unknown children.
        if (!isManaged(parent) || !isManaged(child)) {
            return -1;
        }

        return ((CofacTreeNode) parent).getIndex((CofacTreeNode) child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        modelSupport.addTreeModelListener(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        modelSupport.removeTreeModelListener(l);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        checkColumn(column);
        // The column resolves its value type against beanClass, not against any node.
        return columns.get(column).getPropertyClass(beanClass);
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        return columns.get(column).getName();
    }

    @Override
    public int getHierarchicalColumn() {
        // Column 0 draws the tree handles and indentation.
        return 0;
    }

    @Override
    public Object getValueAt(Object node, int column) {
        if (!isManaged(node)) {
            throw new IllegalArgumentException("node must be a valid node managed by this model");
        }
        if (column < 0 || column >= getColumnCount()) {
            throw new IllegalArgumentException("column must be a valid index");
        }
        // The root row yields null in every column, since the root carries no bean data.
        return node == root ? null : columns.get(column).getValue(node);
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
        if (!isManaged(node)) {
            throw new IllegalArgumentException("node must be a valid node managed by this model");
        }
        if (column < 0 || column >= getColumnCount()) {
            throw new IllegalArgumentException("column must be a valid index");
        }
        // Writes through the column, then fires a change for the node's path so the view repaints
        // that row.
        columns.get(column).setValue(node, value);
        modelSupport.firePathChanged(getPathTo((CofacTreeNode) node));
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        if (!isManaged(node)) {
            throw new IllegalArgumentException("node must be a valid node managed by this model");
        }
        if (column < 0 || column >= getColumnCount()) {
            throw new IllegalArgumentException("column must be a valid index");
        }
        return columns.get(column).isEditable(node);
    }

    /**
     * Builds the path by walking up from the node and prepending each parent, so the result runs
     * root first. Example: for root, A, B the path is [root, A, B]; for the root itself it is
     * [root].
     */
    public TreePath getPathTo(CofacTreeNode node) {
        final List pathElements = new ArrayList();
        CofacTreeNode cur = node;
        while (cur != root) {
            pathElements.add(0, cur);
            cur = cur.getParent();
        }
        if (cur == root) {
            pathElements.add(0, cur);
        }
        return new TreePath(pathElements.toArray(new CofacTreeNode[pathElements.size()]));
    }

    public void addNode(CofacTreeNode node, CofacTreeNode parentNode) {
        // Appends the node, because the insert index equals the current child count.
        insertNode(node, parentNode, parentNode.getChildCount());
    }

    public void insertNode(CofacTreeNode node, CofacTreeNode parentNode, int index) {
        parentNode.insert(node, index);
        // The event carries the parent's path and the new child's index, which the view uses to
        // place the row.
        modelSupport.fireChildAdded(getPathTo(parentNode), index, node);
    }

    public void firePath(TreePath path) {
        modelSupport.firePathChanged(path);
    }

    public void removeNode(CofacTreeNode node) {
        final CofacTreeNode parentNode = node.getParent();
        if (parentNode == null) {
            throw new IllegalArgumentException("node does not have a parent.");
        }
        // The index is read before removal, because afterwards the parent no longer finds the
        // node; the removal event needs the old index.
        final int index = parentNode.getIndex(node);
        node.removeFromParent();
        modelSupport.fireChildRemoved(getPathTo(parentNode), index, node);
    }

    @Override
    public Object getRoot() {
        return getRootNode();
    }

}
