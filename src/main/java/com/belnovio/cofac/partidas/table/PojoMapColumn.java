/*
 * Defines a table column whose cell is one entry of a Map-valued bean property: the accessor reads
 * the map and key picks the entry. The many constructors fill in defaults and all chain to the
 * ten-argument one. That constructor hands the shared settings to ColumnBuilder and keeps
 * propertyClass, key and any given comparator here. Sorting uses the given comparator, or a
 * MapValueComparator built on first request.
 */
package com.belnovio.cofac.partidas.table;

import com.belnovio.swing.table.ReflectionPojoAccesor;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.PojoAccesor;

import java.util.Map;

import javax.swing.table.TableCellRenderer;

public class PojoMapColumn extends ColumnBuilder {

    /**
     * Type reported for every cell, since map values carry no static type.
     */
    Class propertyClass;
    /**
     * Map key read and written by this column; the same key drives MapValueComparator.
     */
    Object key ;
    ColumnComparator comparator;

    // Constructores
    public PojoMapColumn(String name, Class propertyClass, String propertyName, Object key) {
        // Uses propertyName as the description too.
        this(name, propertyClass, propertyName, propertyName, key);
    }

    public PojoMapColumn(String name, Class propertyClass, String propertyName, ColumnComparator comparator, Object key) {
        this(name, propertyClass, propertyName, propertyName, comparator, key);
    }

    public PojoMapColumn(String name, Class propertyClass, String propertyName, TableCellRenderer renderer, Object key) {
        this(name, propertyClass, propertyName, propertyName, renderer, key);
    }

    public PojoMapColumn(String name, Class propertyClass, String propertyName, String description, Object key) {
        // The accessor is a ReflectionPojoAccesor built from name, and no renderer is set.
        this(name, propertyClass, propertyName, description, new ReflectionPojoAccesor(name), (TableCellRenderer) null, key);
    }

    public PojoMapColumn(boolean sortable, String name, Class propertyClass, String propertyName, String description, TableCellRenderer renderer, Object key) {
        // The sortable flag comes from the caller; editing is off and no comparator is given, so
        // getComparator builds one.
        this(sortable, false, name, propertyClass, propertyName, description, new ReflectionPojoAccesor(name), renderer, null, key);
    }

    public PojoMapColumn(String name, Class propertyClass, String propertyName, String description, ColumnComparator comparator, Object key) {
        this(name, propertyClass, propertyName, description, new ReflectionPojoAccesor(name), comparator, key);
    }

    public PojoMapColumn(String name, Class propertyClass, String propertyName, String description, TableCellRenderer renderer, Object key) {
        this(name, propertyClass, propertyName, description, new ReflectionPojoAccesor(name), renderer, key);
    }

    public PojoMapColumn(String name, Class propertyClass, String propertyName, String description, PojoAccesor accesor, ColumnComparator comparator, Object key) {
        // Sortable and not editable by default.
        this(true, false, name, propertyClass, propertyName, description, accesor, null, comparator, key);
    }

    public PojoMapColumn(String name, Class propertyClass, String propertyName, String description, PojoAccesor accesor, TableCellRenderer renderer, Object key) {
        this(true, false, name, propertyClass, propertyName, description, accesor, renderer, null, key);
    }

    /**
     * Takes propertyClass before name, unlike the other constructors, and builds the accessor from
     * name.
     */
    public PojoMapColumn(boolean sortable, boolean editable, Class propertyClass, String name, String propertyName, String description, Object key) {
        this(sortable, editable, name, propertyClass, propertyName, description, new ReflectionPojoAccesor(name), null, null, key);
    }

    public PojoMapColumn(boolean sortable, boolean editable, String name, Class propertyClass, String propertyName, String description, PojoAccesor accesor, TableCellRenderer renderer, ColumnComparator comparator, Object key) {
        super(sortable, editable, name, propertyName, description, accesor, renderer, comparator);
        this.propertyClass = propertyClass;
        this.key = key;
        // Kept here as well so getComparator can fill it in lazily.
        this.comparator = comparator;
    }

    public String getSize() {
        throw new RuntimeException("Not implemented");
    }

    public Object getKey() {
        return key;
    }

    /**
     * Ignores the bean class and reports the type given at construction.
     */
    public Class getPropertyClass(Class bean) {
        return this.propertyClass;
    }

    /**
     * Open to MapValueComparator, which reads the row's map through it.
     */
    @Override
    public PojoAccesor getAccesor() {
        return super.getAccesor();
    }

    public Object getValue(Object bean) {
        // A bean whose map is null yields null instead of failing.
        Map value = (Map) getAccesor().getPropertyValue(bean);
        if (value != null) {
            return value.get(this.key);
        }
        return null;
    }

    public void setValue(Object bean, Object value) {
        // The map must be non-null, since a null map makes put throw NullPointerException, unlike
        // getValue; an absent key is added.
        Map map = (Map) getAccesor().getPropertyValue(bean);
        map.put(this.key, value);
    }
    @Override
    public ColumnComparator getComparator() {
        
        // A comparator given to the constructor is returned as is; otherwise this method returns
        // one lazily created MapValueComparator per column. Directions set on it by a data source
        // persist across sorts.
        if (comparator == null){
            comparator = new MapValueComparator(this);
        }
        return comparator;
    }
}
