/*
 * Provides the print button for one MonthIsrAction of a SimplificadoMoralPanel. perform asks the
 * panel to show that month's detail through mostrarDetalle. initialize must run before the action
 * is used: it registers the action as an observer of the panel and sets its label, tooltip and
 * icon.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Print button for one month of SimplificadoMoralPanel; it opens the month's tax report.
 */
final class PrintPeriodAction extends LicensedAction implements Observer {
    MonthIsrAction panel;
    final SimplificadoMoralPanel dialog;

    PrintPeriodAction(final SimplificadoMoralPanel dialog, final MonthIsrAction panel) {
        super(dialog.getLicenseContext().getLicense());
        this.dialog = dialog;
        this.panel = panel;
    }

    @Override
    public void initialize() {
        // The license is checked here and again on every observer update, so a change in licensing
        // reaches the button without recreating it.
        this.setEnabled(this.isEnabledAfterAction());
        this.dialog.registerObserver(this);
        this.putValue("Name", "Imprimir");
        this.putValue("ShortDescription", "Imprimir el cálculo para el periodo");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    @Override
    protected void perform(final ActionEvent actionEvent) {
        this.dialog.mostrarDetalle(this.panel);
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return this.dialog.getLicenseContext().isLicensed();
    }

    @Override
    public void update(final Observable observable, final Object o) {
        this.setEnabled(this.isEnabledAfterAction());
    }
}
