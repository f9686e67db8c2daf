/*
 * Toolbar action that adds a movement to the poliza form. init() sets its label, tooltip and icon,
 * and each trigger calls the form panel's addMovimiento().
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AgregarMovimientoAction extends DefaultAction {

    final PolizaFormPanel formPanel;

    AgregarMovimientoAction(PolizaFormPanel formPanel) {
        // Se asigna antes de super() porque el constructor base invoca init()
        this.formPanel = formPanel;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo movimiento");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The panel is fixed at construction, so every trigger reaches the same form.
        formPanel.addMovimiento();
    }

}
