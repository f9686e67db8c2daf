/*
 * A table column bound to one property of a pojo: it reads and writes that value, decides per pojo
 * whether the cell is editable, can be enabled or disabled, and supplies its own renderer and
 * comparator.
 */
package com.belnovio.swing.table.model;

import javax.swing.table.TableCellRenderer;

public interface PojoColumn {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isEditable(Object pojo);

    String getProperty();

    String getName();

    String getDescription();

    String getSize();

    Class getPropertyClass(Class pojoClass);

    Object getValue(Object pojo);

    void setValue(Object pojo, Object value);

    TableCellRenderer getRenderer();
    ColumnComparator getComparator();



}
