/*
 * Icon-only action that asks the dialog to delete the accounting poliza of one depreciation row,
 * offered only while the row has a positive poliza id.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class DeletePolizaAction extends DefaultAction {

    DepreciationRowPanel form;
    final DepreciacionActivoDialog panel;

    DeletePolizaAction(DepreciacionActivoDialog panel, DepreciationRowPanel form) {
        super(false);
        this.panel = panel;
        this.form = form;
        this.init();
    }

    @Override
    protected void init() {

        this.putValue(Action.NAME, "");
        this.putValue(Action.SHORT_DESCRIPTION, "Eliminar póliza contable");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_delete.png"));
        this.setEnabled(this.checkEnabled());
        // Every "poliza" property change on the row re-evaluates checkEnabled(), so the button
        // follows the row's current id.
        form.addPropertyChangeListener("poliza", event -> setEnabled(checkEnabled()));
    }

    public void doAction(ActionEvent e) {
        panel.deletePoliza(form);
    }

    @Override
    protected boolean checkEnabled() {
        return form.depreciation.getPolizaId() > 0;
    }
}
