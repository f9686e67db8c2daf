/*
 * A BigDecimal text field that colours its text by sign, blue for null, zero or positive and red
 * for negative, then passes the value to the superclass.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.components.BigDecimalTextField;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.NumberFormat;

public class BigDecimalField extends BigDecimalTextField {
    public BigDecimalField(int minColumns, int minDecimals, NumberFormat formatter) {
        super(minColumns, minDecimals, false, BigDecimal.class, formatter);
    }

    public BigDecimalField(int minColumns, int minDecimals, NumberFormat formatter, int alignment) {
        // Delegates first so the superclass setup is done before the alignment is applied.
        this(minColumns, minDecimals, formatter);
        this.setHorizontalAlignment(alignment);
    }

    @Override
    public void setValue(Object value) {
        // The colour is set before the value is stored. Null and zero show blue, and negatives
        // show red.
        if (value == null || ((Number) value).doubleValue() >= 0) {
            this.setForeground(Color.BLUE);
        } else {
            this.setForeground(Color.RED);
        }
        super.setValue(value);
    }
}
