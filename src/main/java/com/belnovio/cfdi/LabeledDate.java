/*
 * Pairs a text label with a Date; the constructor sets both, the setters may replace either, and
 * neither is checked for null.
 */
package com.belnovio.cfdi;

import java.util.Date;

public class LabeledDate {
    
    String label;
    Date date;

    public LabeledDate(String label, Date date) {
        this.label = label;
        this.date = date;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

}
