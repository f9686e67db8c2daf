/*
 * Icon-only action that asks the depreciation dialog to run the update calculation for one row. It
 * is enabled only while the row has a fiscal depreciation and no update factor yet. It re-checks
 * this when the row reports a "factor" change.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class UpdateCalculationAction extends DefaultAction {
    DepreciacionRow view;

    final ActivoFijoDepreciacionDialog controller;

    UpdateCalculationAction(ActivoFijoDepreciacionDialog controller, DepreciacionRow view) {
        super(false);
        this.controller = controller;
        this.view = view;
        init();
    }

    protected void init() {
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Realizar el c\u00e1lculo de actualizaci\u00f3n del ejercicio en este mes");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tab_go.png"));
        setEnabled(checkEnabled());
        view.addPropertyChangeListener("factor", evt -> setEnabled(checkEnabled()));
    }

    public void doAction(ActionEvent e) {
        controller.calculateActualizacion(view);
    }

    @Override
    protected boolean checkEnabled() {
        // For example, a fiscal depreciation with a null factor enables the action. Once a factor
        // is set, the action is disabled whatever the depreciation holds.
        return view.depreciacion.getDepreciacionFiscal() != null && view.depreciacion.getFactorActualizacion() == null;
    }
}
