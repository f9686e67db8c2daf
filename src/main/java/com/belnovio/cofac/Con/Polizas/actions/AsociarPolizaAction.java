/*
 * Per-row action that hands a depreciation row to the dialog's selectPoliza(), to link its
 * accounting poliza with one made by hand. It is enabled only while the row has no poliza id. It
 * re-checks that on each "poliza" property change of the row.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class AsociarPolizaAction extends DefaultAction {

    DepreciacionRow poliza;

    final ActivoFijoDepreciacionDialog listPanel;

    AsociarPolizaAction(ActivoFijoDepreciacionDialog listPanel, DepreciacionRow poliza) {
        super(false);
        this.listPanel = listPanel;
        this.poliza = poliza;
        // init() is called here, after both fields are set, because it reads and listens to
        // poliza.
        init();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Asocia la póliza contable con una realizada manualmente");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_link.png"));
        setEnabled(checkEnabled());
        poliza.addPropertyChangeListener("poliza", event -> setEnabled(checkEnabled()));
    }

    @Override
    public void doAction(ActionEvent e) {
        this.listPanel.selectPoliza(poliza);
    }

    @Override
    protected boolean checkEnabled() {
        return poliza.depreciacion.getPolizaId() == 0;
    }

}
