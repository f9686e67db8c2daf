/*
 * Holds one row of a sales summary as a Serializable bean with eight fixed name-and-total slots
 * instead of a list, so a report can bind each slot to its own column. The only writer is set,
 * which routes a position to its pair of fields, and the getters read the slots back one by one.
 */
package com.belnovio.cofac.jasper;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One row of the sales summary: up to eight groups, each a name and its total, filled by position
 * 1 to 8.
 */
public class VentaResumen implements Serializable {
    /**
     * Slots that set never writes stay null, so a summary with fewer than eight groups returns
     * null from the later getters.
     */
    String nombre1;
    BigDecimal total1;
    String nombre2;
    BigDecimal total2;
    String nombre3;
    BigDecimal total3;
    String nombre4;
    BigDecimal total4;
    String nombre5;
    BigDecimal total5;
    String nombre6;
    BigDecimal total6;
    String nombre7;
    BigDecimal total7;
    String nombre8;
    BigDecimal total8;

    /**
     * Sets the name and total of the group at position (1 to 8); other positions are not kept.
     */
    public void set(int posicion, String nombre, BigDecimal total) {
        // Each case writes both the name and the total, so calling set twice for one position
        // overwrites the earlier pair. For example, set(3, "A", 100) followed by set(3, "B", 50)
        // leaves nombre3 = "B" and total3 = 50. With no default branch, a position such as 0 or 9
        // neither throws nor writes.
        switch (posicion) {
            case 1:
                nombre1 = nombre;
                total1 = total;
                break;
            case 2:
                nombre2 = nombre;
                total2 = total;
                break;
            case 3:
                nombre3 = nombre;
                total3 = total;
                break;
            case 4:
                nombre4 = nombre;
                total4 = total;
                break;
            case 5:
                nombre5 = nombre;
                total5 = total;
                break;
            case 6:
                nombre6 = nombre;
                total6 = total;
                break;
            case 7:
                nombre7 = nombre;
                total7 = total;
                break;
            case 8:
                nombre8 = nombre;
                total8 = total;
                break;
        }
    }

    /**
     * Getters come in numbered pairs matching the positions of set; adding a ninth slot needs a
     * new field pair, a new case and two new getters.
     */
    public String getNombre1() {
        return nombre1;
    }

    public BigDecimal getTotal1() {
        return total1;
    }

    public String getNombre2() {
        return nombre2;
    }

    public BigDecimal getTotal2() {
        return total2;
    }

    public String getNombre3() {
        return nombre3;
    }

    public BigDecimal getTotal3() {
        return total3;
    }

    public String getNombre4() {
        return nombre4;
    }

    public BigDecimal getTotal4() {
        return total4;
    }

    public String getNombre5() {
        return nombre5;
    }

    public BigDecimal getTotal5() {
        return total5;
    }

    public String getNombre6() {
        return nombre6;
    }

    public BigDecimal getTotal6() {
        return total6;
    }

    public String getNombre7() {
        return nombre7;
    }

    public BigDecimal getTotal7() {
        return total7;
    }

    public String getNombre8() {
        return nombre8;
    }

    public BigDecimal getTotal8() {
        return total8;
    }
}
