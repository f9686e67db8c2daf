/*
 * Toolbar action that lets the user capture annual-calculation amounts by hand for a single
 * employee, forwarding clicks to the panel's capturarManual. It registers as a panel observer, so
 * each update call recomputes whether it is enabled.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class ManualAction extends BaseAction
    implements Observer {
    final AnnualPayrollPanel panel;

    ManualAction(AnnualPayrollPanel panel) {
        this.panel = panel;
        super(panel.getApplication().getLicenseInfo());
    }

    @Override
    protected void initialize() {
        setEnabled(computeEnabled());
        // Registering with the panel lets update refresh the enabled flag later; the setEnabled
        // call just above covers the state before any notification arrives.
        panel.registerObserver(this);
        putValue(NAME, "Manual");
        putValue(SHORT_DESCRIPTION,
            "Capturar las cantidades manualmente (solo se reflejarán en el cálculo y no en los detalles)");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
        panel.getTable().getSelectionModel().addListSelectionListener(new ManualSelectionListener(ManualAction.this));
    }

    @Override
    protected boolean computeEnabled() {
        // Enabled only with an active session, exactly one selected row, and that row's
        // calculation marked isCalcular; with two rows selected it stays disabled even if both
        // rows qualify.
        return panel.getSession().isActive() &&
            panel.getTable().getSelectedRowCount() == 1 &&
            ((CalculoAnualNominaDto) panel.getSelectedCalculo()).isCalcular();
    }

    @Override
    protected void performAction(ActionEvent ae) {
        panel.capturarManual();
    }

    @Override
    public void update(Observable observable, Object arg) {
        setEnabled(computeEnabled());
    }
}
