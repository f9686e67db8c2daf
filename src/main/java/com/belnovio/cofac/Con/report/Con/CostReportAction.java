/*
 * A Swing action that asks its InventoryCostReport owner to generate the cost report and passes
 * the triggering event along. It is enabled only while the owner's session is active, and it
 * re-checks this whenever the owner notifies its observers.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Generates the inventory cost report.
 */
final class CostReportAction extends DefaultAction implements Observer {

    final InventoryCostReport owner;

    CostReportAction(final InventoryCostReport owner) {
        this.owner = owner;
    }

    public void init() {

        // The enabled state is set before registering as an observer, so the button is right even
        // before any notification arrives.
        setEnabled(checkEnabled());
        owner.registerObserver(this);

        putValue(Action.NAME, "Generar");
        putValue(Action.SHORT_DESCRIPTION, "Generar Reporte");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
    }

    protected void doAction(ActionEvent actionEvent) {
        owner.generateReport(actionEvent);
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
