/*
 * Action that, when fired, makes the owning service-order form run buscarProducto and ignores the
 * event details.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ValidateSelectedAction extends AbstractAction {

    final OrdenServicioForm owner;

    ValidateSelectedAction(OrdenServicioForm owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.buscarProducto();
    }
}
