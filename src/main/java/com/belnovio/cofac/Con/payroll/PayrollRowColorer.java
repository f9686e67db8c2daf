/*
 * Colors unselected cells of the vigentes table by stamping state, reading each row's
 * CfdiNominaDto through the owning dialog and painting it with one of two colors set at
 * construction.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PayrollRowColorer implements PojoTableCellColorer {
    final Color unstampedColor;
    final Color stampedColor;
    final PayrollCfdiDialog owner;

    PayrollRowColorer(PayrollCfdiDialog owner, Color unstampedColor, Color stampedColor) {
        this.owner = owner;
        this.unstampedColor = unstampedColor;
        this.stampedColor = stampedColor;
    }

    /**
     * Selected cells keep the table's selection colors. An ingresoXmlId of 0 gives unstampedColor;
     * any other value gives stampedColor.
     */
    public void colorIt(Component comp, boolean selected, int row, int column) {
        if (selected) {
            return;
        }
        // The row index goes straight to the vigentes table's pojo model, so the colorer fits only
        // that table.
        final CfdiNominaDto dto = owner.vigentesTable.getPojoModel().getPojo(row);
        // Black text is set on every unselected cell, whichever background is chosen.
        comp.setForeground(Color.black);
        comp.setBackground(dto.getIngresoXmlId() == 0 ? unstampedColor : stampedColor);
    }
}
