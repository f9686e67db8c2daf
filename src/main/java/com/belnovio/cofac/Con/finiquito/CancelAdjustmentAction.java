/*
 * Action that cancels the adjustment for the selected employees. It is enabled only when a company
 * is selected, a table exists with at least one selected row, and every selected record has a
 * non-null adjustment. The state is recomputed on panel notifications and on table selection
 * changes, and performing the action delegates to the panel.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Cancels the adjustment applied to the selected employees; enabled while every selected row has
 * an adjustment.
 */
final class CancelAdjustmentAction extends LicensedAction implements Observer {
    final AnnualPayrollCalculationPanel panel;

    CancelAdjustmentAction(AnnualPayrollCalculationPanel panel) {
        this.panel = panel;
        super(panel.getLicenseHolder().getLicense());
    }

    @Override
    protected void initialize() {
        // The state is set before any listener is attached, so the action starts correct without
        // waiting for a first event.
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(Action.NAME, "Cancelar Ajuste");
        putValue(Action.SHORT_DESCRIPTION,"Cancelar el ajuste aplicado a los empleados seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_delete.png"));
        // This listener is added only after the panel is registered with, so both selection
        // changes and model notifications re-run the check.
        panel.getTable().getSelectionModel().addListSelectionListener(new CancelAdjustmentEnabledListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The null test comes before the row count, so a missing table yields false without
        // calling it.
        if (!panel.getCalculoModel().isEmpresaSelected() || panel.getTable() == null || panel.getTable().getSelectedRowCount() == 0) {
            return false;
        }
        // Example: with three selected rows where the second has no adjustment, the loop returns
        // false on that row.
        for (CalculoAnualNominaDto dto : panel.getSelectedDtos()) {
            if (dto.getAjuste() == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void perform(ActionEvent evt) {
        panel.cancelIsrAdjustment();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
