/*
 * Connects a button to AccountMovementsReport. doAction passes the event straight to the report's
 * generateReport. update recomputes the enabled state from access control whenever the report
 * notifies its observers. init does the registration and sets the name, tooltip and icon, so it
 * has to run before the action follows the report's state.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Starts the account movements report. Observing its panel keeps the enabled state in line with
 * the panel's access control.
 */
@SuppressWarnings("serial")
final class GenerateCompleteReportAction extends DefaultAction implements Observer {
    final AccountMovementsReport owner;

    GenerateCompleteReportAction(final AccountMovementsReport owner) {
        super();
        this.owner = owner;
    }

    public void init() {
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
