/*
 * A plain mutable bean for one row of the simple table examples, read and changed only through its
 * getters and setters.
 */
package com.belnovio.swing.table.examples.pojo;

/**
 * Row of the simple examples: an id, a name, a description and a disabled flag.
 */
public class SimplePojo {

    private int id;
    private String name;
    private String description;
    /**
     * The getter is isDisabled rather than getDisabled, which is the boolean getter form that
     * JavaBeans introspection expects.
     */
    private boolean disabled;

    /**
     * The four values are stored as given, and name and description may be null.
     */
    public SimplePojo(int id, String name, String description, boolean disabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.disabled = disabled;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
