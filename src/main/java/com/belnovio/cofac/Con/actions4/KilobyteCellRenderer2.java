/*
 * Table cell renderer that centres its text and shows a numeric byte count as whole kilobytes.
 */
package com.belnovio.cofac.Con.actions4;

import javax.swing.JLabel;
import javax.swing.table.DefaultTableCellRenderer;

final class KilobyteCellRenderer2 extends DefaultTableCellRenderer {
    final ConstanciaPanel owner;

    public KilobyteCellRenderer2(ConstanciaPanel owner) {
        this.owner = owner;
        setHorizontalAlignment(JLabel.CENTER);
    }

    @Override
    public void setValue(Object value) {
        Number number = (Number) value;
        // Integer division truncates: 2048 shows 2, 1500 shows 1, 1023 shows 0.
        setText(Integer.toString(number.intValue() / 1024));
    }
}
