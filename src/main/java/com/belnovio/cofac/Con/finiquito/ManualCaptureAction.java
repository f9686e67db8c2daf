/*
 * Action that opens manual capture of amounts for one employee in the annual payroll calculation.
 * initialize registers the action as an observer of the panel and listens to table selection, so
 * panel notifications and selection changes both re-evaluate the enabled rule. perform delegates
 * to captureAmounts.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class ManualCaptureAction extends LicensedAction implements Observer {

    final AnnualPayrollCalculationPanel controller;

    ManualCaptureAction(AnnualPayrollCalculationPanel ux) {
        super(ux.getSession().getLicense());
        controller = ux;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "Manual");
        putValue(SHORT_DESCRIPTION, "Capturar las cantidades manualmente (solo se reflejarán en el cálculo y no en los detalles)");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
        controller.getTable().getSelectionModel().addListSelectionListener(new ManualCaptureEnabledListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return  controller.getSession().isReady() &&
                controller.getTable().getSelectedRowCount() == 1 &&
                controller.getSelectedDto().isCalcular();
    }

    @Override
    protected void perform(ActionEvent e) {
        controller.captureAmounts();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

}
