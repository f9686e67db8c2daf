/*
 * Licensed action that emails the exported Excel calculation with finiquitos included, by calling
 * sendExcelByEmail(true) on the panel. It does not register as an observer; its enabled state is
 * refreshed only through the row-selection listener added in initialize.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import com.belnovio.cofac.ui.LicensedAction;

class EnviarEmpresaAction2 extends LicensedAction {
    final PayrollCalculationPanel controller;

    EnviarEmpresaAction2(PayrollCalculationPanel controller) {
        this.controller = controller;
        super(controller.getApplication().getLicense());
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Enviar a la Empresa (incluir Finiquitos)");
        putValue(Action.SHORT_DESCRIPTION, "Envia por correo el cálculo exportado en excel incluyendo finiquitos");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));

        controller.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener11(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Needs exactly one selected row whose periodo is below 60: a row with periodo 59 enables
        // it, 60 disables it. Because && stops early, getSelectedPojo runs only after the one-row
        // check passes.
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() == 1) && (controller.getTable().getSelectedPojo().getPeriodo() < 60);
    }

    @Override
    protected void perform(ActionEvent e) {
        controller.sendExcelByEmail(true);
    }
}
