/*
 * Reads and writes one property of a pojo and reports its type.
 */
package com.belnovio.swing.table.model;

public interface PojoAccesor {
    Class getPropertyType(Class pojoClass);
    void setPropertyValue(Object pojo, Object value);
    Object getPropertyValue(Object pojo);

}
