/*
 * Colors the cells of the pre-cut table. The cell at column index 9 turns red when its row's
 * difference is negative, blue when it is positive and black otherwise, and unselected rows
 * alternate between the two given background colors. Each row's PreCorteDto is read from the owner
 * panel's table model by its row index.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.AlternateRowColorer;

import java.awt.Color;
import java.awt.Component;

class DifferenceRowColorer extends AlternateRowColorer {

    final Color evenColor;
    final Color oddColor;

    final PreCorteListPanel owner;

    DifferenceRowColorer(PreCorteListPanel owner, Color evenColor, Color oddColor) {
        super();
        this.owner = owner;
        this.evenColor = evenColor;
        this.oddColor = oddColor;
    }

    @Override
    public void colorIt(Component component, boolean isSelected, int row, int column) {
        PreCorteDto detalle = (PreCorteDto) this.owner.preCorteTable.getPojoModel().getPojo(row);

        if ((column == 9) && (NumericUtils.ltZero(detalle.getDiferencia()))) {
            component.setForeground(Color.red);
        } else if ((column == 9) && (NumericUtils.gtZero(detalle.getDiferencia()))) {
            component.setForeground(Color.blue);
        } else {
            component.setForeground(Color.black);
        }

        // Selection overrides the sign color with white text and returns before any background is
        // set, so this method leaves the background of selected cells unchanged.
        if (isSelected) {
            component.setForeground(Color.white);
            return;
        }

        // Row 0 gets evenColor, row 1 oddColor, row 2 evenColor again, and so on.
        if ((row % 2) == 0) {
            component.setBackground(this.evenColor);
        } else {
            component.setBackground(this.oddColor);
        }
    }
}
