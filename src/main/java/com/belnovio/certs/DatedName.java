/*
 * Mutable holder pairing a name with a date. Its fields are package-private, so code in the same
 * package can also read and change them directly.
 */
package com.belnovio.certs;

import java.util.Date;

public class DatedName {

    public DatedName(String name, Date date) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    String name;
    java.util.Date date;

}
