/*
 * Action for the collection dialog that adds a destination bank account through the dialog. It
 * sets a tooltip and an icon but no name, so buttons built from it show only the icon.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AgregarCuentaDestinoAction extends DefaultAction {
    final RealizarCobroDialog owner;

    protected AgregarCuentaDestinoAction(RealizarCobroDialog owner) {
        this.owner = owner;
    }

    public void init() {
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar cuenta destino");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }

    protected void doAction(ActionEvent e) {
        this.owner.addCuentaBancaria();
    }
}
