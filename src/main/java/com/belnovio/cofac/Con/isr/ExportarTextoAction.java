/*
 * Swing action labelled Texto that exports the AnnualSalaryExport data as text for upload to the
 * SAT. Its enabled state follows the panel's license context and is refreshed on each panel
 * notification.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ExportarTextoAction extends LicensedAction implements Observer {
    final AnnualSalaryExport panel;

    ExportarTextoAction(final AnnualSalaryExport panel) {
        // The license is read from the panel's session context, so that context must exist before
        // this action is constructed.
        super(panel.getSessionContext().getLicense());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        // Initial enablement is computed here because updates arrive only after registration.
        this.setEnabled(this.isEnabledAfterAction());
        this.panel.registerObserver(this);
        this.putValue("Name", "Texto");
        this.putValue("ShortDescription", "Exportar en formato texto para cargar en el SAT");
        this.putValue("SmallIcon", ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/text-x-generic.png"));
    }

    @Override
    protected void perform(final ActionEvent actionEvent) {
        this.panel.exportTxt();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The same check serves initial setup and every observer update, so both agree.
        return this.panel.getLicenseContext().isLicensed();
    }

    @Override
    public void update(final Observable observable, final Object o) {
        this.setEnabled(this.isEnabledAfterAction());
    }
}
