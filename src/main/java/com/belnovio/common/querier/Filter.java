package com.belnovio.common.querier;

import java.io.Serializable;

/**
 * One condition, or an AND/OR node holding child filters. What value holds depends on operator.
 */
public class Filter implements Serializable {

    /**
     * The not* variants reuse these codes with inverted set, except that NULL and NOT_NULL have
     * their own codes.
     */
    public static final int EQUALS = 0;
    public static final int GREATHER_THAN = 1;
    public static final int GREATHER_EQUALS_THAN = 2;
    public static final int LESS_THAN = 3;
    public static final int LESS_EQUALS_THAN = 4;
    public static final int STARTS_WITH = 5;
    public static final int ENDS_WITH = 6;
    public static final int CONTAINS = 7;
    public static final int IN = 8;
    public static final int BETWEEN = 9;
    public static final int NULL = 10;
    public static final int NOT_NULL = 11;
    /**
     * Any value from list is equal to a value
     */
    public static final int ANY_EQ = 12;
    /**
     * Any value from list is greather than a value
     */
    public static final int ANY_GT = 13;
    /**
     * Any value from list is greather or equal than a value
     */
    public static final int ANY_GE = 14;
    /**
     * Any value from list is less than a value
     */
    public static final int ANY_LT = 15;
    /**
     * Any value from list is less or equals than a value
     */
    public static final int ANY_LE = 16;
    
    /**
     * For these codes the value is the name of the other property, not a literal.
     */
    public static final int EQUALS_OTHER_PROPERTY = 20;
    public static final int GREATHER_THAN_OTHER_PROPERTY = 21;
    public static final int GREATHER_EQUALS_THAN_OTHER_PROPERTY = 22;
    public static final int LESS_THAN_OTHER_PROPERTY = 23;
    public static final int LESS_EQUALS_THAN_OTHER_PROPERTY = 24;
    
    public static final int BETWEEN_PROPERTIES = 24;

    /**
     * For OR and AND the property is null and the value is a List of child Filters.
     */
    public static final int OR = 100;
    public static final int AND = 101;

    String property;
    int operator;
    /**
     * When true, the operator's result is negated, e.g. EQUALS with inverted means not equal.
     */
    boolean inverted;
    Object value;

    /**
     * No-arg constructor and setters allow building an instance field by field.
     */
    public Filter() {

    }
    
    public Filter(String property, int operator, Object value) {
        this(property,operator,false, value);
    }

    public Filter(String property, int operator, boolean inverted, Object value) {
        this.property = property;
        this.operator = operator;
        this.inverted = inverted;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
