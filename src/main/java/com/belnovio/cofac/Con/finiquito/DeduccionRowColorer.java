/*
 * Cell colorer for the deductions table. It paints each unselected row by the status of the
 * DeduccionConsultaDto at that row, and falls back to alternating even and odd row colors. The
 * four colors come from the constructor, and the panel is used only to look up each row's object.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class DeduccionRowColorer implements PojoTableCellColorer {
    final Color colorPendiente;
    final Color colorCancelado;
    final Color colorPar;
    final Color colorImpar;
    final DeduccionConsultaPanel panel;

    DeduccionRowColorer(DeduccionConsultaPanel panel, Color colorPendiente, Color colorCancelado, Color colorPar, Color colorImpar) {
        this.panel = panel;
        this.colorPendiente = colorPendiente;
        this.colorCancelado = colorCancelado;
        this.colorPar = colorPar;
        this.colorImpar = colorImpar;
    }

    public void colorIt(Component component, boolean isSelected, int row, int column) {
        // When the row is selected, the component keeps its current colors.
        if (isSelected) {
            return;
        }
        DeduccionConsultaDto consulta = (DeduccionConsultaDto) panel.getTable().getPojoModel().getPojo(row);
        // Status is checked before parity, so a "Pendiente" row always gets colorPendiente
        // whatever its index. A row whose status is neither value gets colorImpar at index 3 and
        // colorPar at index 4, always with black text.
        if ("Pendiente".equals(consulta.getIngresoStatus())) {
            component.setForeground(Color.black);
            component.setBackground(colorPendiente);
        } else if ("Cancelado".equals(consulta.getIngresoStatus())) {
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
