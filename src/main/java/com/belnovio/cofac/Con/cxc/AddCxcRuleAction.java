/*
 * Plain Swing action, not tied to a license, labelled "Agregar para CxC". When triggered it asks
 * the owning ReglasContabilidadPanel to add a new accounts-receivable accounting rule through
 * agregarReglaCuentaPorCobrar.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddCxcRuleAction extends DefaultAction {
    
    final ReglasContabilidadPanel panel;

    AddCxcRuleAction(ReglasContabilidadPanel panel) {
        super();
        this.panel = panel;
    }
    
    @Override
    public void init() {
        putValue(Action.NAME, "Agregar para CxC");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva regla para cuentas por cobrar");
    }

    @Override
    protected void doAction(ActionEvent ae) {
        panel.agregarReglaCuentaPorCobrar();
    }
}
