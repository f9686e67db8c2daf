/*
 * Implements the table's cell-coloring hook. For each unselected cell it reads the row's
 * IngresoDto from the panel's pojo table model and picks one of four backgrounds given at
 * construction. The text is always black.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

/**
 * Colors ingreso rows in the duplicates table by status, with alternating stripes otherwise.
 */
class IngresoRowColorer implements PojoTableCellColorer {
    final Color colorPendiente;
    final Color colorCancelado;
    final Color colorPar;
    final Color colorImpar;
    final PayrollDuplicatesPanel panel;

    IngresoRowColorer(PayrollDuplicatesPanel panel, Color colorPendiente, Color colorCancelado, Color colorPar, Color colorImpar) {
        this.panel = panel;
        this.colorPendiente = colorPendiente;
        this.colorCancelado = colorCancelado;
        this.colorPar = colorPar;
        this.colorImpar = colorImpar;
    }

    public void colorIt(Component component, boolean isSelected, int row, int column) {
        // A selected row leaves the component unchanged.
        if (isSelected) {
            return;
        }
        // Every column of a row reads the same pojo and the column argument is ignored, so the
        // whole row shares one color.
        IngresoDto dto = (IngresoDto) panel.pojoTable.getPojoModel().getPojo(row);
        // Pendiente and Cancelado override the even/odd striping.
        if ("Pendiente".equals(dto.getStatus())) {
            component.setForeground(Color.black);
            component.setBackground(colorPendiente);
        } else if ("Cancelado".equals(dto.getStatus())) {
            component.setForeground(Color.black);
            component.setBackground(colorCancelado);
        } else if (row % 2 == 0) {
            component.setForeground(Color.black);
            component.setBackground(colorPar);
        } else {
            component.setForeground(Color.black);
            component.setBackground(colorImpar);
        }
    }
}
