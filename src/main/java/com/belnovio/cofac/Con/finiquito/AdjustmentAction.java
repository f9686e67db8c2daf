/*
 * Builds the "Realizar Ajuste" drop-down that groups five ISR adjustment actions for the annual
 * payroll calculation panel. It stays enabled only while the selected employees can still be
 * adjusted. init must be called after construction: it sets the first enabled state, registers
 * this action as an observer of the panel and adds a selection listener, so panel notifications
 * and selection changes both re-run checkEnabled.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AdjustmentAction extends ShowDropDownMenuAction implements Observer {

    final AnnualPayrollCalculationPanel controller;

    public AdjustmentAction(AnnualPayrollCalculationPanel ux) {
        // The null entry splits the first two sub-actions from the last three.
        super(new Action[]{
                new DescontarIsrCargoSiguienteAction(ux),
                new DescontarIsrCargoMismoAction(ux),
                null,
                new RefundIsrAction(ux),
                new ReintegrarIsrFavorAction(ux),
                new CompensarIsrFavorAction(ux)  });
        controller = ux;
    }

    public void init() {
        setEnabled(checkEnabled());
        controller.registerObserver(this);
        putValue(NAME, "Realizar Ajuste");
        putValue(SHORT_DESCRIPTION, "Aplicar el ajuste anual según la situación de cada empleado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
        controller.getTable().getSelectionModel().addListSelectionListener(new AdjustmentEnabledListener(this));
    }

    /**
     * Returns false for a session that is not ready or an empty selection. Otherwise one selected
     * employee that already has an adjustment, or whose ISR charge and ISR favor are both zero,
     * disables the whole menu, even if the other selected employees qualify.
     */
    protected boolean checkEnabled() {
        if(controller.getSession().isReady() && controller.getTable().getSelectedRowCount() > 0) {
            // each selected employee needs no prior adjustment and some ISR to charge or return
            for (CalculoAnualNominaDto u : controller.getSelectedDtos()) {
                if(u.getAjuste() != null)
                    return false;
                if(NumericUtils.eqZero(u.getIsrCargo()) && NumericUtils.eqZero(u.getIsrFavor()))
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

}
