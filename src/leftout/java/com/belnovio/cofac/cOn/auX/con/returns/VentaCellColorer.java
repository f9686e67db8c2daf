/*
 * Paints each unselected cell of the sales table with black text on one of three background colors
 * given by the viewer: one for cancelled sales, one for returns and one for the rest.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class VentaCellColorer implements PojoTableCellColorer {

    final VisorVentasDialog visor;
    final Color colorCancelada;
    final Color colorDevolucion;
    final Color colorNormal;

    public void colorIt(Component component, boolean isSelected, int row, int col) {
        // Returning early leaves selected rows with the table's own selection colors.
        if (isSelected) {
            return;
        }
        VentaDto venta = (VentaDto) visor.ventasTable.getPojoModel().getPojo(row);
        // Status is checked before type, so a cancelled return gets the cancelled color, not the
        // return color.
        if ("Cancelada".equals(venta.getStatus())) {
            component.setForeground(Color.BLACK);
            component.setBackground(colorCancelada);
        } else if ("Devoluci\u00f3n".equals(venta.getTipo())) {
            component.setForeground(Color.BLACK);
            component.setBackground(colorDevolucion);
        } else {
            component.setForeground(Color.BLACK);
            component.setBackground(colorNormal);
        }
    }

    VentaCellColorer(VisorVentasDialog dialog, Color colorCancelada, Color colorDevolucion, Color colorNormal) {
        visor = dialog;
        this.colorCancelada = colorCancelada;
        this.colorDevolucion = colorDevolucion;
        this.colorNormal = colorNormal;
    }
}
