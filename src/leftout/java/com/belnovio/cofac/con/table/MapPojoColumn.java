/*
 * Table column whose cell is one entry of a Map held in an object property: the accessor fetches
 * the Map and the column's key selects the entry. Every constructor fills in defaults and chains
 * down to the last one, which stores all values and wraps any Format in a FormatValueFormatter. If
 * no comparator is given, getComparator creates a MapValueComparator on first use that reads the
 * same Map entry, and returns that same instance on every later call.
 */
package com.belnovio.cofac.con.table;

import com.belnovio.swing.table.ReflectionPojoAccesor;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.FormatValueFormatter;
import com.belnovio.swing.table.model.PojoAccesor;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.ValueFormatter;

import java.text.Format;
import java.util.Map;

public class MapPojoColumn implements PojoColumn {

    boolean enabled;
    boolean editable;
    String property;
    Class propertyClass;
    String name;
    String description;
    Object key;
    ValueFormatter formatter;
    PojoAccesor accessor;
    ColumnComparator comparator;

    public MapPojoColumn(String property, Class propertyClass, String name, Object key) {
        // The description defaults to a copy of the name; through the chained constructors,
        // enabled defaults to true and editable to false.
        this(property, propertyClass, name, new String(name), key);
    }

    public MapPojoColumn(String property, Class propertyClass, String name, ColumnComparator comparator, Object key) {
        this(property, propertyClass, name, new String(name), comparator, key);
    }

    public MapPojoColumn(String property, Class propertyClass, String name, Format format, Object key) {
        this(property, propertyClass, name, new String(name), format, key);
    }

    /**
     * Property Column Bean constructor that takes a description
     */
    public MapPojoColumn(String property, Class propertyClass, String name, String description, Object key) {
        // The (Format) cast selects the Format-taking overload, because a bare null would also
        // match the ColumnComparator overload and the call would be ambiguous.
        this(property, propertyClass, name, description, new ReflectionPojoAccesor(property), (Format) null, key);
    }

    public MapPojoColumn(boolean enabled, String property, Class propertyClass, String name, String description, Format format, Object key) {
        // Unlike most overloads, this one lets the caller set enabled; the column stays
        // non-editable and reads the property by reflection.
        this(enabled, false, property, propertyClass, name, description, new ReflectionPojoAccesor(property), format, null, key);
    }

    public MapPojoColumn(String property, Class propertyClass, String name, String description, ColumnComparator comparator, Object key) {
        this(property, propertyClass, name, description, new ReflectionPojoAccesor(property), comparator, key);
    }

    public MapPojoColumn(String property, Class propertyClass, String name, String description, Format format, Object key) {
        this(property, propertyClass, name, description, new ReflectionPojoAccesor(property), format, key);
    }

    public MapPojoColumn(String property, Class propertyClass, String name, String description, PojoAccesor accessor, ColumnComparator comparator, Object key) {
        this(true, false, property, propertyClass, name, description, accessor, null, comparator, key);
    }

    public MapPojoColumn(String property, Class propertyClass, String name, String description, PojoAccesor accessor, Format format, Object key) {
        this(true, false, property, propertyClass, name, description, accessor, format, null, key);
    }

    /**
     * Takes propertyClass before property, the reverse of the other overloads, and lets the caller
     * set both enabled and editable.
     */
    public MapPojoColumn(boolean enabled, boolean editable, Class propertyClass, String property, String name, String description, Object key) {
        this(enabled, editable, property, propertyClass, name, description, new ReflectionPojoAccesor(property), null, null, key);
    }

    public MapPojoColumn(boolean enabled, boolean editable, String property, Class propertyClass, String name, String description, PojoAccesor accessor, Format format, ColumnComparator comparator, Object key) {
        this.enabled = enabled;
        this.editable = editable;

        this.property = property;
        this.propertyClass = propertyClass;
        this.name = name;
        this.description = description;
        this.key = key;

        this.accessor = accessor;
        // A null format leaves formatter null, so columns built without a Format return null from
        // getFormatter.
        this.formatter = format != null ? new FormatValueFormatter(format) : null;
        this.comparator = comparator;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEditable(Object object) {
        return this.editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String propertyName) {
        this.property = propertyName;
    }

    /**
     * Returns the name of the column
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the column.
     */
    public void setName(String columnName) {
        this.name = columnName;
    }

    /**
     * Returns the description of the column
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the column.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String getSize() {
        throw new RuntimeException("Not implemented");
    }

    public Object getKey() {
        return key;
    }

    /**
     * Ignores the parent class and returns the class given at construction, for example
     * BigDecimal.class for the tax columns built in PartidasTable.
     */
    public Class getPropertyClass(Class parentClass) {
        return propertyClass;
    }

    public Object getValue(Object oObject) {
        // Gives null both when the property holds no Map and when the key is missing from the Map.
        Map map = (Map) accessor.getPropertyValue(oObject);
        if (map != null) {
            return map.get(key);
        }
        return null;
    }

    /**
     * Sets the value of the property in the supplied object
     *
     * @param value   The value to set on the object
     * @param bObject the object to inspect
     */
    public void setValue(Object bObject, Object value) {
        // Precondition: the property must already hold a Map. The value is put under this column's
        // key into the Map that the accessor returns.
        Map map = (Map) accessor.getPropertyValue(bObject);
        map.put(key, value);
    }

    /**
     * Returns the formatter to use for displaying the value for this
     * column
     */
    public ValueFormatter getFormatter() {
        return formatter;
    }


    /**
     * Returns the ColumnComparator to use for this column.
     *
     * @return The ColumnComparator to use for this column.
     */
    public ColumnComparator getComparator() {
        // Built once on first request and then cached, so a sort direction that a data source sets
        // on it stays on the instance between calls.
        if (comparator == null) {
            comparator = new MapValueComparator(this, accessor);
        }
        return comparator;
    }
}
