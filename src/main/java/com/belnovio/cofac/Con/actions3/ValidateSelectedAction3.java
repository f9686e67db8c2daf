/*
 * Action that validates the selected CFDIs by calling validarComprobantes with true, enabled while
 * the session is connected and at least one row is selected. Its state is refreshed through a
 * SelectionEnabledListener on the panel's TABLE_ROW_SELECTION event; it registers no Observer, so
 * panel notifications do not refresh it.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ValidateSelectedAction3 extends DefaultAction {
    ValidateSelectedAction3(IngresosEmitidosPanel owner1) {
        super();
        this.owner = owner1;
    }

    @Override
    public void init() {
        this.setEnabled(this.checkEnabled());
        this.putValue(NAME, "Validar solo CFDI's Seleccionados");
        this.putValue(SHORT_DESCRIPTION, "Validar los CFDI's seleccionados");
        this.owner.addListener("TABLE_ROW_SELECTION", new SelectionEnabledListener(this));
    }

    @Override
    protected void doAction(ActionEvent event) {
        this.owner.validarComprobantes(true);
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getSession().isConnected() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount() > 0;
    }

    final IngresosEmitidosPanel owner;
}
