/*
 * Action that opens the Excel report including finiquitos by calling openReport(true). Its enabled
 * rule is checked again through a row-selection listener; it does not register as a panel
 * observer.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class MostrarExcelAction extends DefaultAction {
    final PayrollCalculationPanel controller;

    MostrarExcelAction(PayrollCalculationPanel controller) {
        this.controller = controller;
        super();
    }

    protected void init() {
        putValue(Action.NAME, "Mostrar en Excel (incluir Finiquitos)");
        putValue(Action.SHORT_DESCRIPTION, "Muestra el cálculo exportado a excel incluyendo finiquitos");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));

        controller.addListener("TABLE_ROW_SELECTION", new RefreshEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Needs an active session and exactly one selected row whose periodo is under 60, so 59
        // enables it and 60 disables it; the && chain makes getSelectedPojo run only when one row
        // is selected.
        return controller.getSession().isActive() && (controller.getTable() != null)
                && (controller.getTable().getSelectedRowCount() == 1) && (controller.getTable().getSelectedPojo().getPeriodo() < 60);
    }

    @Override
    protected void doAction(ActionEvent e) {
        controller.openReport(true);
    }
}
