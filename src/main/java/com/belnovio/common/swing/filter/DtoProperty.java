/*
 * Immutable description of one filterable field, whose caption is shown through toString.
 */
package com.belnovio.common.swing.filter;

/**
 * A property of a DTO that can be filtered on: its field name, the caption shown for it and its
 * type, which chooses the filter editor.
 */
public class DtoProperty {

    private final String property;
    private final String caption;
    private final Class type;

    public DtoProperty(String property, String caption, Class type) {
        this.property = property;
        this.caption = caption;
        this.type = type;
    }

    public String getProperty() {
        return property;
    }

    public Class getType() {
        return type;
    }

    /**
     * Combos render items by toString, which is why the caption, which has no getter, comes out
     * here.
     */
    @Override
    public String toString() {
        return caption;
    }
}
