/*
 * Colors unselected cells of the AnnualPayrollPanel table by the row's CalculoAnualNominaDto,
 * always with black text: calculatedColor when isCalcular is true, notCalculatedColor otherwise.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PayrollRowColorer implements PojoTableCellColorer
{
    final Color calculatedColor, notCalculatedColor;
    final AnnualPayrollPanel owner;

    PayrollRowColorer(AnnualPayrollPanel owner, Color calculatedColor, Color notCalculatedColor)
    {
        this.owner = owner;
        this.calculatedColor = calculatedColor;
        this.notCalculatedColor = notCalculatedColor;
    }

    @Override
    public void colorIt(Component cmpnt, boolean selected, int row, int column)
    {
        // Selected cells are left untouched so the table's own selection colors show.
        if (selected) {
            return;
        }
        // The cast assumes every row of the pojo model holds a CalculoAnualNominaDto.
        CalculoAnualNominaDto cal = (CalculoAnualNominaDto) owner.getTable().getPojoModel().getPojo(row);
        cmpnt.setForeground(Color.black);
        cmpnt.setBackground(cal.isCalcular() ? calculatedColor : notCalculatedColor);
    }
}
