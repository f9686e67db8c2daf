/*
 * Toolbar action that cancels the selected salary-change rows of a SalaryChangeReport. The same
 * enablement check runs in three places: once in initialize, on every observer update from the
 * report, and on each TABLE_ROW_SELECTION event through CancelEnabledListener. Performing the
 * action hands control to the report's cancelSelectedChanges.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CancelSalaryChangeAction extends LicensedAction implements Observer {
    final SalaryChangeReport report;

    CancelSalaryChangeAction(SalaryChangeReport report) {
        super(report.getLicenseManager().getLicense());
        this.report = report;
    }

    @Override
    protected void initialize() {
        this.setEnabled(this.isEnabledAfterAction());
        this.report.registerObserver(this);
        this.putValue("Name", "Cancelar");
        this.putValue("ShortDescription", "Cancelar cambio de salario");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/calendar_delete.png"));
        this.report.addListener("TABLE_ROW_SELECTION", new CancelEnabledListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Needs a selected company, a table and at least one selected row. The null check comes
        // before getSelectedRowCount, so a missing table gives false instead of an exception.
        return this.report.getCompanyContext().isCompanySelected() && this.report.getTable() != null && this.report.getTable().getSelectedRowCount() > 0;
    }

    @Override
    protected void perform(ActionEvent event) {
        this.report.cancelSelectedChanges();
    }

    @Override
    public void update(Observable observable, Object arg) {
        this.setEnabled(this.isEnabledAfterAction());
    }
}
