/*
 * Drop-down toolbar action whose menu offers two email actions, one for employees and one for the
 * company. The menu button is enabled with an active session and at least one selected row. It
 * checks this again on panel notifications and on row-selection changes.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EnviarMenuAction extends ShowDropDownMenuAction implements Observer {
    final PayrollCalculationPanel controller;

    protected EnviarMenuAction(PayrollCalculationPanel controller) {
        this.controller = controller;
        super(new Action[]{
                new EnviarEmpleadosAction(controller),
                new SendToCompanyAction5(controller)
        });
    }

    protected void init() {
        setEnabled(checkEnabled());

        controller.registerObserver(this);

        putValue(Action.NAME, "Enviar");
        putValue(Action.SHORT_DESCRIPTION, "Enviar por correo los CFDI's seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));

        controller.addListener("TABLE_ROW_SELECTION", new CheckEnabledListener2(this));
    }

    protected boolean checkEnabled() {
        // Any selection of one or more rows enables the menu, so two selected rows are enough
        // here, unlike the export menu's one-row rule.
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() > 0);
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
