/*
 * Swing action that calls SatTrialBalancePanel.generateReport with its event. It observes the
 * panel and re-evaluates its enabled state on every notification, so it stays enabled only while a
 * company is selected.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class BalanzaGenerarAction extends DefaultAction implements Observer {

    final SatTrialBalancePanel report;

    BalanzaGenerarAction(SatTrialBalancePanel report) {
        this.report = report;
    }

    /**
     * Sets the enabled state before registering, so it is right even before the first
     * notification.
     */
    public void init() {
        setEnabled(checkEnabled());
        this.report.registerObserver(this);
        putValue(NAME, "Generar");
        putValue(SHORT_DESCRIPTION, "Generar Reporte");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
    }

    protected void doAction(ActionEvent event) {
        this.report.generateReport(event);
    }

    @Override
    protected boolean checkEnabled() {
        return this.report.getContext().isEmpresaSelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
