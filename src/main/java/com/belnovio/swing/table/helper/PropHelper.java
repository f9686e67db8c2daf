package com.belnovio.swing.table.helper;

public class PropHelper {
    /**
     * Returns the name of the getter of a property.
     *
     * @param property the property name
     * @return String with the name of the getter method for the prop.
     */
    public static String getPropGetMethod(String property) {

        // Only the first character is upper-cased and the rest is kept, e.g. "name" gives
        // "getName". An empty property throws StringIndexOutOfBoundsException.
        String method = property.substring(0, 1);

        method = "get" + method.toUpperCase() + property.substring(1);
        return method;
    }


    /**
     * Returns the name of the boolean getter of a property.
     *
     * @param property the boolean property name
     * @return String with the name of the getter method for the boolean prop.
     */
    public static String getPropBoolMethod(String property) {

        // Same rule with an "is" prefix, e.g. "active" gives "isActive".
        String method = property.substring(0, 1);

        method = "is" + method.toUpperCase() + property.substring(1);
        return method;
    }


    /**
     * Returns the name of the setter of a property.
     *
     * @param property the property name
     * @return String with the name of the setter method for the prop.
     */
    public static String getPropSetMethod(String property) {

        // Same rule with a "set" prefix, e.g. "name" gives "setName".
        String method = property.substring(0, 1);

        method = "set" + method.toUpperCase() + property.substring(1);
        return method;
    }
}
