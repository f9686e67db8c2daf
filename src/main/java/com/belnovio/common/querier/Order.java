/*
 * Holds one sort key as a direction code, a property name and a null-placement code. The six
 * static factories cover each pairing of ASC or DESC with no placement, nulls first or nulls last,
 * while the no-argument constructor and setters fill the fields one at a time.
 */
package com.belnovio.common.querier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One sort key. The type is ASC or DESC, and nulls is NULLS_FIRT, NULLS_LAST or 0.
 */
public class Order implements Serializable{

    public static int ASC = 1;
    public static int DESC = 2;

    /**
     * Null-placement codes reuse the values 1 and 2 of the direction codes, so type and nulls must
     * be read as separate fields.
     */
    public static int NULLS_FIRT = 1;
    public static int NULLS_LAST = 2;

    int type;
    String property;
    /**
     * 0 means no explicit null placement, as set by asc() and desc().
     */
    int nulls;

    public Order() {

    }

    /**
     * Private, so only the factories use it, each passing a direction constant.
     */
    private Order(int type, String property, int nulls) {
        this.type = type;
        this.property = property;
        this.nulls = nulls;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public int getNulls() {
        return nulls;
    }

    public void setNulls(int nulls) {
        this.nulls = nulls;
    }

    public static Order asc(String property) {
        return new Order(Order.ASC, property, 0);
    }

    public static Order ascNullsFirst(String property) {
        return new Order(Order.ASC, property, NULLS_FIRT);
    }

    public static Order ascNullsLast(String property) {
        return new Order(Order.ASC, property, NULLS_LAST);
    }

    public static Order desc(String property) {
        return new Order(Order.DESC, property, 0);
    }

    public static Order descNullsFirst(String property) {
        return new Order(Order.DESC, property, NULLS_FIRT);
    }

    public static Order descNullsLast(String property) {
        return new Order(Order.DESC, property, NULLS_LAST);
    }

    /**
     * The orders as a list, first one first.
     */
    public static List<Order> toList(Order... orders) {
        // Copying into an ArrayList lets callers add keys later; Arrays.asList alone is
        // fixed-size.
        return new ArrayList<>(Arrays.asList(orders));
    }
}
