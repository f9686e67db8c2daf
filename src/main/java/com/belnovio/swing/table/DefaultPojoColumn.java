/*
 * Describes one table column over a plain object: the property it shows, its header name and
 * description, whether it is visible and editable, and how values are read, written, rendered and
 * compared. The constructors chain down to the eight-argument form; shorter forms default to
 * enabled, not editable, a ReflectionPojoAccesor for the property, and a copy of the name as
 * description. Reading, writing, type lookup and the default comparator all go through the same
 * PojoAccesor.
 */
package com.belnovio.swing.table;

import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.ColumnComparator;
import com.belnovio.swing.table.model.PojoAccesor;
import com.belnovio.swing.table.model.PojoColumn;

import java.security.InvalidParameterException;
import java.text.Format;

import javax.swing.table.TableCellRenderer;

public class DefaultPojoColumn implements PojoColumn {

    boolean              enabled;
    boolean              editable;
    String               property;
    String               name;
    String               description;
    String               size;
    TableCellRenderer    cellRenderer;
    PojoAccesor          accesor;
    ColumnComparator     comparator;

    public DefaultPojoColumn(String property, String name) {
        this(property, name, new String(name));
    }

    public DefaultPojoColumn(String property, String name, ColumnComparator comparator) {
        this(property, name, new String(name), comparator);
    }

    public DefaultPojoColumn(String property, String name, TableCellRenderer cellRenderer) {
        this(property, name, new String(name), cellRenderer);
    }

    public DefaultPojoColumn(String property, String name, String description) {
        this(property, name, description, new ReflectionPojoAccesor(property), (TableCellRenderer) null);
    }

    public DefaultPojoColumn(String property, String name, String description, ColumnComparator comparator) {
        this(property, name, description, new ReflectionPojoAccesor(property), comparator);
    }

    public DefaultPojoColumn(String property, String name, String description, TableCellRenderer cellRenderer) {
        this(property, name, description, new ReflectionPojoAccesor(property), cellRenderer);
    }

    public DefaultPojoColumn(boolean enabled, String property, String name, String description, TableCellRenderer cellRenderer) {
        this(enabled, false, property, name, description, new ReflectionPojoAccesor(property), cellRenderer, null);
    }

    /**
     * The Format forms show the value through CellRendererFactory.of(format).
     */
    public DefaultPojoColumn(String property, String name, Format format) {
        this(property, name, new String(name), CellRendererFactory.of(format));
    }

    public DefaultPojoColumn(String property, String name, String description, Format format) {
        this(property, name, description, CellRendererFactory.of(format));
    }

    public DefaultPojoColumn(boolean enabled, String property, String name, String description, Format format) {
        // Routes through the enabled-with-renderer form, so a column built this way is never
        // editable.
        this(enabled, property, name, description, CellRendererFactory.of(format));
    }

    public DefaultPojoColumn(String property, String name, String description, PojoAccesor accesor, ColumnComparator comparator) {
        this(true, false, property, name, description, accesor, null, comparator);
    }

    public DefaultPojoColumn(String property, String name, String description, PojoAccesor accesor, TableCellRenderer cellRenderer) {
        this(true, false, property, name, description, accesor, cellRenderer, null);
    }

    public DefaultPojoColumn(boolean enabled, String property, String name, String description) {
        this(enabled, false, property, name, description);
    }

    public DefaultPojoColumn(boolean enabled, boolean editable, String property, String name, String description) {
        this(enabled, editable, property, name, description, new ReflectionPojoAccesor(property), null, null);
    }

    /**
     * Stores every argument as given; size is not set here and stays null until setSize is called.
     */
    public DefaultPojoColumn(boolean enabled, boolean editable, String property, String name, String description, PojoAccesor accesor, TableCellRenderer cellRenderer, ColumnComparator comparator) {
        this.enabled = enabled;
        this.editable = editable;
        this.property = property;
        this.name = name;
        this.description = description;
        this.accesor = accesor;
        this.cellRenderer = cellRenderer;
        this.comparator = comparator;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The pojo argument is ignored; every row gets the same answer, which is why the table model
     * can pass null.
     */
    public boolean isEditable(Object pojo) {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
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

    public String getSize() {
        return size;
    }

    /**
     * Accepts a plain integer or an integer followed by "px" or "%", matched case-insensitively:
     * "120", "120PX" and "50%" pass, while "12em" or a bare "px" throw InvalidParameterException.
     * The text is kept exactly as given and the method returns this so calls can be chained.
     */
    public DefaultPojoColumn setSize(String size) {
        this.size = size;
        // Plain numbers pass on this first parse; units are stripped and the remainder checked
        // only after it fails.
        try {
            Integer.parseInt(size);
        } catch (NumberFormatException e) {
            String localSize = size.toLowerCase();
            if (localSize.endsWith("px")) {
                localSize = localSize.substring(0, localSize.length() - 2);
            } else if (localSize.endsWith("%")) {
                localSize = localSize.substring(0, localSize.length() - 1);
            } else {
                throw new InvalidParameterException("Size is invalid: " + size);
            }
            try {
               Integer.parseInt(localSize);
            } catch (NumberFormatException ex) {
               throw new InvalidParameterException("Size is invalid: " + size);
            }
        }
        
        return this;
    }

    /**
     * The type is resolved from the class rather than from an instance, so column classes can be
     * answered with no rows loaded.
     */
    public Class getPropertyClass(Class pojoClass) {
        return accesor.getPropertyType(pojoClass);
    }

    public Object getValue(Object pojo) {
        return accesor.getPropertyValue(pojo);
    }

    public void setValue(Object pojo, Object value) {
        accesor.setPropertyValue(pojo, value);
    }

    public TableCellRenderer getRenderer() {
        return cellRenderer;
    }

    /**
     * Created on first use and cached, so every call returns the same instance; a direction set on
     * it by one caller stays in effect for the next.
     */
    public ColumnComparator getComparator() {
        if (comparator == null) {
            comparator = new PropertyComparator(accesor);
        }
        return comparator;
    }

    /**
     * To permit subclasses retrieve accesor
     */
    protected PojoAccesor getAccesor() {
        return accesor;
    }

    /**
     * Orders rows by the raw property value: null sorts before any non-null value, two nulls are
     * equal, and two Comparable values use their own compareTo.
     */
    private class PropertyComparator extends ColumnComparator {

        private PojoAccesor accesor;

        public PropertyComparator(PojoAccesor accesor) {
            this.accesor = accesor;
        }

        public int doCompare(Object o1, Object o2) {
            Object value1 = accesor.getPropertyValue(o1);
            Object value2 = accesor.getPropertyValue(o2);

            int result = 0;

            // Example: null against "b" gives -1 and "b" against null gives 1; these survive the
            // block below because null is never an instance of Comparable.
            if (value1 == null && value2 != null) {
                result = -1;
            }

            if (value1 != null && value2 == null) {
                result = 1;
            }

            if (value1 == null && value2 == null) {
                result = 0;
            } else {
                // If either value is not Comparable the result stays 0, so such rows are treated
                // as equal.
                if ((value1 instanceof Comparable) && (value2 instanceof Comparable)) {
                    result = ((Comparable) value1).compareTo(value2);
                }
            }

            return result;
        }

    }

}
