/*
 * Builds a drop-down action holding two calculation actions, both given the same panel, and keeps
 * its enabled state tied to whether a company is selected in the panel's calculation model. Call
 * init after construction: it sets the first enabled state, registers this action with the panel
 * as an observer, and sets the label, tooltip and icon.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Drop-down with the two ways of running the annual ISR calculation: full annual tariff or
 * proportional to the last payroll pay date.
 */
final class CalculateIsrMenuAction extends ShowDropDownMenuAction implements Observer {

    final AnnualPayrollCalculationPanel panel;

    CalculateIsrMenuAction(AnnualPayrollCalculationPanel panel) {
        super(new Action[]{
                new FullCalculationAction(panel),
                new ProportionalCalcAction(panel)});
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(NAME, "Calcular");
        putValue(SHORT_DESCRIPTION, "Realizar el cálculo anual de ISR");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
    }

    protected boolean checkEnabled() {
        return panel.getCalculoModel().isEmpresaSelected();
    }

    /**
     * Each panel notification re-reads the model, so the drop-down turns on or off as the company
     * selection changes.
     */
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
