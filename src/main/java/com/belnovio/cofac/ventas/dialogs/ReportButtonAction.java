/*
 * Swing action that moves the selection in OrdenServicioForm's productosTable to the next row
 * through SwingHelper.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import com.belnovio.cofac.util2.SwingHelper;

class ReportButtonAction extends AbstractAction {

    final OrdenServicioForm owner;

    ReportButtonAction(OrdenServicioForm parent) {
        super();
        this.owner = parent;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        SwingHelper.selectNextRow(this.owner.productosTable);
    }
}
