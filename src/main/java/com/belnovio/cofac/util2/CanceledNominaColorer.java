/*
 * Colors unselected cells of a table of canceled payroll CFDIs: black text, with the canceled
 * color when the row's income status is "Cancelado" and the default color otherwise. The picker
 * reference is stored but not read here.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class CanceledNominaColorer implements PojoTableCellColorer {

    final PojoTable table;
    final Color canceledColor;
    final Color defaultColor;
    final CancelledCfdiPicker owner;

    CanceledNominaColorer(CancelledCfdiPicker owner, PojoTable table, Color canceledColor, Color defaultColor) {
        this.owner = owner;
        this.table = table;
        this.canceledColor = canceledColor;
        this.defaultColor = defaultColor;
    }

    @Override
    public void colorIt(final Component component, final boolean selected, final int row, final int column) {
        // Selected cells are left alone so they keep the table's selection colors.
        if (selected)
            return;
        final CfdiCanceladoNominaDto pojo = (CfdiCanceladoNominaDto) table.getPojoModel().getPojo(row);
        component.setForeground(Color.black);
        component.setBackground("Cancelado".equals(pojo.getIngresoStatus()) ? canceledColor : defaultColor);
    }
}
