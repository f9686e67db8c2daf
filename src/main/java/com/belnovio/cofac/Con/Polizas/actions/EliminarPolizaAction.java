/*
 * Per-row action that deletes a depreciation row's accounting poliza through the dialog's
 * deletePoliza(). It pairs with the link action: it is enabled only when the row's poliza id is
 * positive. It re-evaluates that on each "poliza" property change of the row.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class EliminarPolizaAction extends DefaultAction {

    DepreciacionRow poliza;

    final ActivoFijoDepreciacionDialog listPanel;

    EliminarPolizaAction(ActivoFijoDepreciacionDialog listPanel, DepreciacionRow poliza) {
        super(false);
        this.listPanel = listPanel;
        this.poliza = poliza;
        // init() runs here, after poliza is assigned, since it reads it and registers a listener
        // on it.
        init();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar póliza contable");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_delete.png"));
        setEnabled(checkEnabled());
        poliza.addPropertyChangeListener("poliza", event -> setEnabled(checkEnabled()));
    }

    @Override
    public void doAction(ActionEvent e) {
        this.listPanel.deletePoliza(poliza);
    }

    @Override
    protected boolean checkEnabled() {
        return poliza.depreciacion.getPolizaId() > 0;
    }

}
