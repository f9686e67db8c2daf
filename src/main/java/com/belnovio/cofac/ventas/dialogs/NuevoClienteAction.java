/*
 * Builds an icon-only action for adding a client. Running it calls agregarCliente on the owning
 * OrdenServicioForm.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class NuevoClienteAction extends DefaultAction {

    final OrdenServicioForm owner;

    NuevoClienteAction(OrdenServicioForm owner) {
        this.owner = owner;
    }

    protected void init() {
        // An empty name keeps a button built from this action from showing text, leaving the
        // table_add icon and the tooltip.
        putValue(NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo cliente");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.agregarCliente();
    }
}
