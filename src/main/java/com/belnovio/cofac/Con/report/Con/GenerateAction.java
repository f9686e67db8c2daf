/*
 * Wraps the panel's report generation in a Swing action whose enabled flag follows the panel's
 * access control. init must be called after construction: it sets the enabled state, then
 * registers with the panel, so each later notification reruns checkEnabled through update. Firing
 * the action passes the event on to the panel's generateReport.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Starts the sales-profit report. As an observer of its panel it is enabled only while the panel's
 * access control is available.
 */
@SuppressWarnings("serial")
final class GenerateAction extends DefaultAction implements Observer {
    final SalesProfitReportPanel owner;

    GenerateAction(final SalesProfitReportPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        // The state is computed before registering, so it is correct even if no notification ever
        // arrives.
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Generar");
        this.putValue(Action.SHORT_DESCRIPTION, "Generar Reporte");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
    }

    protected void doAction(final ActionEvent actionEvent) {
        this.owner.generateReport(actionEvent);
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getAccessControl().isAvailable();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
