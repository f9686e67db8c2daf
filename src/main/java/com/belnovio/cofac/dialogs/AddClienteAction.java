/*
 * Toolbar action in the quotation dialog that passes a click on to
 * CotizacionDialog.agregarCliente.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Add Cliente
 */
class AddClienteAction extends DefaultAction {

    final CotizacionDialog dialog;

    AddClienteAction(CotizacionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        // An empty name leaves a button showing only the icon, so the tooltip is the only text.
        putValue(NAME, "");
        putValue(SHORT_DESCRIPTION, "Agregar nuevo cliente");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.agregarCliente();
    }
}
