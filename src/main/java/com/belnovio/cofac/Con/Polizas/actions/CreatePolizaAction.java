/*
 * Icon-only action that asks the depreciation dialog to create the accounting entry for one row.
 * It is enabled only while that row has no entry id. It re-checks this each time the row reports a
 * change to its "poliza" property.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CreatePolizaAction extends DefaultAction {
    DepreciacionRow view;

    final ActivoFijoDepreciacionDialog controller;

    CreatePolizaAction(ActivoFijoDepreciacionDialog controller, DepreciacionRow view) {
        super(false);
        this.controller = controller;
        this.view = view;
        init();
    }

    protected void init() {
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Crear p\u00f3liza contable");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        setEnabled(checkEnabled());
        // Without this listener the button would keep the enabled state it had at construction
        // after an entry is attached to the row.
        view.addPropertyChangeListener("poliza", evt -> setEnabled(checkEnabled()));
    }

    public void doAction(ActionEvent e) {
        controller.createPoliza(view);
    }

    @Override
    protected boolean checkEnabled() {
        // A poliza id of 0 means the row has no entry yet, so any nonzero id disables the action.
        return view.depreciacion.getPolizaId() == 0;
    }
}
