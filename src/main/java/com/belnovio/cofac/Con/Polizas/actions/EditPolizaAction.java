/*
 * Ties an icon-only action to one depreciation row: triggering it passes the row to the dialog's
 * editPoliza, and its enabled state is computed at construction and recomputed whenever the row
 * fires a poliza change.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Enabled only when the view's dto has a poliza id above 0.
 */
class EditPolizaAction extends DefaultAction {
    DepreciacionRow view;

    final ActivoFijoDepreciacionDialog controller;

    EditPolizaAction(ActivoFijoDepreciacionDialog controller, DepreciacionRow view) {
        super(false);
        this.controller = controller;
        this.view = view;
        // Runs only after controller and view are assigned, because init reads view for
        // checkEnabled and for registering the listener.
        init();
    }

    protected void init() {
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Modificar p\u00f3liza contable");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
        setEnabled(checkEnabled());
        // Re-checks the enabled state whenever the view fires a "poliza" change.
        view.addPropertyChangeListener("poliza", evt -> setEnabled(checkEnabled()));
    }

    public void doAction(ActionEvent e) {
        controller.editPoliza(view);
    }

    @Override
    protected boolean checkEnabled() {
        // Reads the dto through the view on each call, so a replaced depreciation object is picked
        // up on the next check.
        return view.depreciacion.getPolizaId() > 0;
    }
}
