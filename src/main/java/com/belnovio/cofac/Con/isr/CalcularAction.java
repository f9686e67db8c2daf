/*
 * Swing action labelled Calcular that runs the monthly calculation in SimplificadoMoralPanel for
 * the held MonthIsrAction. It stays enabled only while the dialog's license context reports
 * licensed, and it re-checks this whenever the dialog notifies its observers.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CalcularAction extends LicensedAction implements Observer {
    MonthIsrAction panel;
    final SimplificadoMoralPanel dialog;

    CalcularAction(final SimplificadoMoralPanel dialog, final MonthIsrAction panel, final LicenciaDto licenciaDto) {
        super(licenciaDto);
        this.dialog = dialog;
        this.panel = panel;
    }

    @Override
    public void initialize() {
        // The enabled state is set before observer registration, so the action is correct from the
        // start even if the dialog never sends a notification.
        this.setEnabled(this.isEnabledAfterAction());
        this.dialog.registerObserver(this);
        // The keys are the standard Swing Action keys for the label, the tooltip and the small
        // icon.
        this.putValue("Name", "Calcular");
        this.putValue("ShortDescription", "Realizar el cálculo para el periodo");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));
    }

    @Override
    protected void perform(final ActionEvent actionEvent) {
        // The dialog does the calculation; the action only supplies which MonthIsrAction to
        // compute.
        this.dialog.calcularMes(this.panel);
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return this.dialog.getLicenseContext().isLicensed();
    }

    @Override
    public void update(final Observable observable, final Object o) {
        // The notification's source and payload are ignored; any change only re-runs the license
        // check.
        this.setEnabled(this.isEnabledAfterAction());
    }
}
