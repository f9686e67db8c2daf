/*
 * Table row colorer for pre-cut rows that alternates two background colors by row index and colors
 * column 9 by the sign of the row's difference value.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.AlternateRowColorer;
import com.belnovio.swing.table.PojoTable;

import java.awt.Color;
import java.awt.Component;

/**
 * Alternate the row colors and change foreground with difference
 */
class PreCorteRowColorer extends AlternateRowColorer {

    final PojoTable table;
    final Color evenRowColor;
    final Color oddRowColor;
    final PaymentsPanel owner;

    /**
     * Constructor
     *
     * @param owner PaymentsPanel
     * @param pojoTable PojoTable
     * @param even Color
     * @param odd Color
     */
    PreCorteRowColorer(PaymentsPanel owner, PojoTable pojoTable, final Color even, final Color odd) {
        super();
        this.owner = owner;
        this.table = pojoTable;
        this.evenRowColor = even;
        this.oddRowColor = odd;
    }

    /**
     * @see com.belnovio.swing.table.AlternateRowColorer#colorIt(java.awt.Component, boolean, int, int)
     */
    @Override
    public void colorIt(final Component c, final boolean selected, final int row, final int column) {
        // The row index goes straight to the pojo model, so it must match the model rows of the
        // table given at construction.
        final PreCorteDto cut = (PreCorteDto)table.getPojoModel().getPojo(row);
        // Column 9 turns red for a negative difference and blue for a positive one; zero and every
        // other column get black, which also resets Swing's reused renderer components.
        if (column == 9 && NumericUtils.ltZero(cut.getDiferencia())) {
            c.setForeground(Color.red);
        } else if (column == 9 && NumericUtils.gtZero(cut.getDiferencia())){
            c.setForeground(Color.blue);
        } else {
            c.setForeground(Color.black);
        }
        // Selected rows keep the selection background but still get the foreground chosen above;
        // otherwise rows 0 and 2 use the even color and rows 1 and 3 the odd one.
        if (selected) {
            return;
        }
        if (row % 2 == 0) {
            c.setBackground(evenRowColor);
        } else {
            c.setBackground(oddRowColor);
        }
    }
}
