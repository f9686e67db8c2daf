/*
 * Colours each unselected cell of an ISR adjustment dialog's period table by whether that row's
 * period has been calculated, using the two colours passed in by the creator.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.PeriodoNominaAjusteDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PayrollPeriodCellColorer implements PojoTableCellColorer {

    final Color calculatedColor;
    final Color pendingColor;
    final IsrAdjustmentDialog owner;

    PayrollPeriodCellColorer(IsrAdjustmentDialog owner, Color calculatedColor, Color pendingColor) {
        this.owner = owner;
        this.calculatedColor = calculatedColor;
        this.pendingColor = pendingColor;
    }

    @Override
    public void colorIt(Component component, boolean isSelected, int row, int column) {
        // Selected cells return untouched so the table's own selection colours stay visible.
        if (isSelected) return;

        PeriodoNominaAjusteDto periodoNominaDto = owner.periodTable.getPojoModel().getPojo(row);

        // The foreground is reset to black on every unselected cell, so the text stays readable
        // over either background.
        component.setForeground(Color.black);
        component.setBackground(periodoNominaDto.isCalculado() ? calculatedColor : pendingColor);
    }
}
