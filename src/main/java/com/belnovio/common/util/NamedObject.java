/*
 * Mutable list item whose identity is its int id alone: equals and hashCode both use only the id,
 * while toString shows the name.
 */
package com.belnovio.common.util;

/**
 * An item for combos and lists: an id, the name shown for it and, optionally, the object it
 * stands for. Two items with the same id are equal, so a combo selects an item by a new one
 * with its id.
 */
public class NamedObject<T> {

    /**
     * Changing the id of an item held in a hash set or used as a map key breaks its lookup, since
     * the hash is the id.
     */
    private int id;
    private String name;
    private T object;

    public NamedObject() {
    }

    public NamedObject(int id, String name) {
        this(id, name, null);
    }

    public NamedObject(int id, String name, T object) {
        this.id = id;
        this.name = name;
        this.object = object;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    @Override
    public boolean equals(Object obj) {
        // Name and object are ignored, and so is the type argument, so items with the same id are
        // equal whatever T is.
        return obj instanceof NamedObject && ((NamedObject<?>) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
