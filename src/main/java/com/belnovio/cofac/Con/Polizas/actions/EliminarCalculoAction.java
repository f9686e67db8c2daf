/*
 * Per-row action of the depreciation dialog that calls clearActualizacion with its
 * DepreciacionRow. It is enabled while the row's record has a non-null factor. The state is
 * recomputed each time the row fires a "factor" property change.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Removes the month's actualización; enabled only once it was calculated.
 */
class EliminarCalculoAction extends DefaultAction {
    DepreciacionRow view;

    final ActivoFijoDepreciacionDialog controller;

    EliminarCalculoAction(ActivoFijoDepreciacionDialog controller, DepreciacionRow view) {
        // init is called explicitly, after the fields are assigned, because it reads view.
        super(false);
        this.controller = controller;
        this.view = view;
        init();
    }

    protected void init() {
        // The empty name leaves only the icon on the button.
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar el c\u00e1lculo de actualizaci\u00f3n del ejercicio en este mes");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tab_delete.png"));
        setEnabled(checkEnabled());
        // The row announces a change of the factor under this name, so the state follows a
        // calculation being made or removed.
        view.addPropertyChangeListener("factor", evt -> setEnabled(checkEnabled()));
    }

    public void doAction(ActionEvent e) {
        controller.clearActualizacion(view);
    }

    @Override
    protected boolean checkEnabled() {
        return view.depreciacion.getFactorActualizacion() != null;
    }
}
