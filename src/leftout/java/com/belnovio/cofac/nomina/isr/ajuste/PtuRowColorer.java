/*
 * Colors the cells of PtuCalculoDialog's table row by row. Selected cells are left untouched, and
 * rows whose IdentificacionPtuDto has isRecibe() false get colorNoRecibe. The remaining rows
 * alternate colorPar on even indexes and colorImpar on odd ones, all with black text.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PtuRowColorer implements PojoTableCellColorer {

    final Color colorNoRecibe;
    final Color colorPar;
    final Color colorImpar;
    final PtuCalculoDialog dialog;

    /**
     * Argument order is no-recibe color, even-row color, odd-row color; the first parameter is
     * stored as colorNoRecibe.
     */
    PtuRowColorer(PtuCalculoDialog dlg, Color colorAgotado, Color colorPar, Color colorImpar) {
        dialog = dlg;
        this.colorNoRecibe = colorAgotado;
        this.colorPar = colorPar;
        this.colorImpar = colorImpar;
    }

    @Override
    public void colorIt(Component c, boolean seleccionado, int fila, int columna) {
        // Returning early keeps the component's selection colors as they came in.
        if (seleccionado) {
            return;
        }
        IdentificacionPtuDto isr = (IdentificacionPtuDto) dialog.getTabla().getPojoModel().getPojo(fila);
        // The isRecibe check comes first, so a row that does not receive overrides the even or odd
        // striping.
        if (!isr.isRecibe()) {
            c.setForeground(Color.black);
            c.setBackground(colorNoRecibe);
        } else if (fila % 2 == 0) {
            c.setForeground(Color.black);
            c.setBackground(colorPar);
        } else {
            c.setForeground(Color.black);
            c.setBackground(colorImpar);
        }
    }
}
