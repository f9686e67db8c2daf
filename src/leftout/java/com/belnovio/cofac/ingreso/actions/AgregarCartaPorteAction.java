/*
 * Swing action that sets its label and tooltip for adding a carta porte traslado CFDI, and on each
 * trigger hands all the work to the owning CfdiCreateAction through startCartaPorteTraslado.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AgregarCartaPorteAction extends DefaultAction {

    final CfdiCreateAction owner;

    protected AgregarCartaPorteAction(CfdiCreateAction owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        // The enabled state is taken once, here, from the inherited checkEnabled; nothing in this
        // class re-evaluates it later.
        this.setEnabled(this.checkEnabled());
        this.putValue(Action.NAME, "Agregar Carta Porte (Traslado)");
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de carta porte como traslado");
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.owner.startCartaPorteTraslado();
    }

}
