/*
 * Paints the cells of the annual payroll calculation panel's table by row state. Each unselected
 * cell gets black text and one of two background colors, chosen by whether that row's record is
 * flagged for calculation.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class CalculatedRowColorer implements PojoTableCellColorer {
    CalculatedRowColorer(AnnualPayrollCalculationPanel panel, Color calculatedColor, Color notCalculatedColor) {
        this.panel = panel;
        this.calculatedColor = calculatedColor;
        this.notCalculatedColor = notCalculatedColor;
    }

    public void colorIt(Component component, boolean isSelected, int row, int col) {
        // Selected cells keep the table's own selection colors.
        if(isSelected)
            return;
        // The row index passed in is used as-is to look up the record in the table's pojo model.
        CalculoAnualNominaDto pojo = panel.getTable().getPojoModel().getPojo(row);
        component.setForeground(Color.black);
        component.setBackground(pojo.isCalcular() ? calculatedColor : notCalculatedColor);
    }
    
    final AnnualPayrollCalculationPanel panel;
    final Color calculatedColor;
    final Color notCalculatedColor;
}
