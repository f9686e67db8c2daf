/*
 * Menu action that starts a carta porte income CFDI by passing each trigger to the owning
 * CfdiCreateAction.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddCartaPorteIngresoAction extends DefaultAction {

    final CfdiCreateAction panel;

    protected AddCartaPorteIngresoAction(final CfdiCreateAction panel) {
        this.panel = panel;
    }

    /**
     * The constructor sets only the panel, so callers invoke this to give the action its enabled
     * state, name and tooltip.
     */
    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Agregar Carta Porte (Ingreso)");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de carta porte como ingreso");
    }

    protected void doAction(final ActionEvent event) {
        panel.startCartaPorteIngreso();
    }
}
