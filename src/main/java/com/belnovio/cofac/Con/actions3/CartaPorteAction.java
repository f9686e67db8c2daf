/*
 * Menu action for adding a Carta Porte income CFDI. init sets the enabled state from checkEnabled
 * plus the label and tooltip, and doAction delegates to the factory's addCartaPorteIncome.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

public final class CartaPorteAction extends DefaultAction {
    final CfdiActionFactory controller;

    protected CartaPorteAction(CfdiActionFactory controller) {
        this.controller = controller;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Agregar Carta Porte 3.1 (Ingreso)");
        putValue(SHORT_DESCRIPTION, "Agregar nuevo CFDI de carta porte como ingreso");
    }

    protected void doAction(ActionEvent event) {
        controller.addCartaPorteIncome();
    }
}
