/*
 * Icon-only action that asks the dialog to create an accounting poliza for one depreciation row,
 * offered only while that row has no poliza id.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CreatePolizaAction extends DefaultAction {

    DepreciationRowPanel form;
    final DepreciacionActivoDialog panel;

    CreatePolizaAction(DepreciacionActivoDialog panel, DepreciationRowPanel form) {
        super(false);
        this.panel = panel;
        this.form = form;
        // init() is called here, after both fields are set, because it reads form and attaches a
        // listener to it.
        init();
    }

    @Override
    protected void init() {

        this.putValue(Action.NAME, "");
        this.putValue(Action.SHORT_DESCRIPTION, "Crear póliza contable");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        this.setEnabled(this.checkEnabled());
        form.addPropertyChangeListener("poliza", event -> setEnabled(checkEnabled()));
    }

    public void doAction(ActionEvent e) {
        panel.createPoliza(form);
    }

    @Override
    protected boolean checkEnabled() {
        // An id of 0 means no poliza yet. DeletePolizaAction needs > 0, so a negative id disables
        // both actions.
        return form.depreciation.getPolizaId() == 0;
    }
}
