/*
 * Mutable code-and-description pair whose display form, chosen once at construction, is what
 * combos and lists show through toString.
 */
package com.belnovio.common.util;

/**
 * A catalog entry: a name (the code) and its description. It shows as "name - description", or
 * as the description alone when built with showName false.
 */
public class NamedDescription {

    private String name;
    private String description;
    /**
     * Final, unlike name and description, so the display form can't switch after construction.
     */
    private final boolean showName;

    public NamedDescription(String name, String description) {
        this(name, description, true);
    }

    public NamedDescription(String name, String description, boolean showName) {
        this.name = name;
        this.description = description;
        this.showName = showName;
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

    @Override
    public String toString() {
        // Example: name "01" and description "CONTADO" show "01 - CONTADO"; a null part prints as
        // the word null.
        return showName ? name + " - " + description : description;
    }
}
