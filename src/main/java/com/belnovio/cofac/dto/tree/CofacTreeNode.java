package com.belnovio.cofac.dto.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Nodo para estructura de Arbol.<br><br>
 * @param <N> El mismo tipo o uno derivado
 */
public abstract class CofacTreeNode<N extends CofacTreeNode> implements Serializable {

    /**
     * Nodo Parent
     */
    N parent;
    /**
     * Lista de nodos hijos del arbol
     */
    List<N> children = new ArrayList<>();

    /**
     * El Nodo Parent
     * @return the parent
     */
    public N getParent() {
        return parent;
    }

    /**
     * El Nodo Parent
     * @param parent the parent to set
     */
    public void setParent(N parent) {
        this.parent = parent;
    }

    /**
     * Devuelve lista
     * @return the children
     */
    public List<N> children() {
        // Returns the live list, so changes made through it skip the parent linking done by insert
        // and remove.
        return children;
    }

    /**
     * Agregar nodo
     * @param child el nodo
     */
    public void add(N child) {
        // Appends at the end. If child is already present it is moved, not duplicated: with 3
        // children, re-adding the second removes it and inserts at index 2, the new end.
        insert(child, getChildCount());
    }

    /**
     * Insertar nodo en la posicion.
     * @param child Nodo a insertar
     * @param index posicion
     */
    public void insert(N child, int index) {
        if (children.contains(child)) {
            if (children.indexOf(child) < index) {
                index--;
            }
            children.remove(child);
        }
        children.add(index, child);
        if (child.getParent() != this) {
            child.setParent(this);
        }
    }

    /**
     * Reemplaza el nodo child en la posicion index.
     * @param child nodo
     * @param index posición
     */
    public void replace(N child, int index) {
        // Removes first, so index refers to the list without the old node. The replaced node has
        // its parent cleared.
        remove(index);
        insert(child, index);
    }

    /**
     * Remueve el nodo hijo en la posicion index.
     * @param index El nodo en la posicion
     */
    public void remove(int index) {
        // An invalid index throws IndexOutOfBoundsException before any parent is cleared.
        children.remove(index).setParent(null);
    }

    /**
     * Remueve un nodo hijo.
     * @param child el nodo.
     */
    public void remove(N child) {
        children.remove(child);
        child.setParent(null);
    }

    /**
     * Remueve el nodo.
     */
    public void removeFromParent() {
        // Requires parent to be set. On a root node this throws NullPointerException.
        parent.remove(this);
    }

    /**
     * Obtiene nodo hijo.
     * @param index posición
     * @return el nodo hijo
     */
    public N getChildAt(int index) {
        return children.get(index);
    }

    /**
     * Obtiene el indice del nodo child.
     * @param child el nodo
     * @return El indice de la posicion
     */
    public int getIndex(N child) {
        return children.indexOf(child);
    }

    /**
     * Obtiene la cuenta de los nodos hijos.
     * @return El conteo
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Determina si el nodo es un nodo terminal "leaf".
     * @return TRUE = es leaf
     */
    public boolean isLeaf() {
        return (getChildCount() == 0);
    }
    
    
}
