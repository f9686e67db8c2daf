/*
 * Read-only Boolean column that reports whether a JSON text held in an object property contains a
 * given key. The accessor, which by default uses reflection on the property name, fetches the
 * text, and getValue parses it again on every call. The setters for enabled, editable and value do
 * nothing, so the column stays enabled and non-editable; it supplies no formatter and no
 * comparator.
 */
package com.belnovio.cofac.con.table;

import com.belnovio.swing.table.ReflectionPojoAccesor;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.PojoAccesor;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.ValueFormatter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class JsonKeyColumn implements PojoColumn {

    String property;
    String name;
    String description;
    String jsonKey;
    PojoAccesor accessor;
    ColumnComparator comparator;

    public JsonKeyColumn(String property, String name, String description, String jsonKey) {
        this(property, name, description, jsonKey, new ReflectionPojoAccesor(property));
    }

    public JsonKeyColumn(String property, String name, String description, String jsonKey, PojoAccesor accessor) {
        this.property = property;
        this.name = name;
        this.description = description;
        this.jsonKey = jsonKey;
        this.accessor = accessor;
    }

    public boolean isEnabled() {
        return true;
    }

    public void setEnabled(boolean b) {
    }

    public boolean isEditable(Object object) {
        return false;
    }

    public void setEditable(boolean b) {
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String propertyName) {
        this.property = propertyName;
    }

    public String getName() {
        return name;
    }

    public void setName(String columnName) {
        this.name = columnName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSize() {
        throw new RuntimeException("Not implemented");
    }

    public String getJsonKey() {
        return jsonKey;
    }

    public Class getPropertyClass(Class aClass) {
        return Boolean.class;
    }

    public Object getValue(Object object) {
        // The property value is cast to String, so the accessor must return text or null.
        String json = (String) accessor.getPropertyValue(object);
        // Null, empty or whitespace-only text gives null rather than false. Otherwise the text is
        // parsed and checked for the key: with jsonKey "a", the text {"a":1} gives true and
        // {"b":1} gives false.
        if (StringUtils.isNotBlank(json)) {
            return new JSONObject(json).has(jsonKey);
        }
        return null;
    }

    public void setValue(Object o, Object o1) {
    }

    public ValueFormatter getFormatter() {
        return null;
    }

    public ColumnComparator getComparator() {
        return null;
    }
}
