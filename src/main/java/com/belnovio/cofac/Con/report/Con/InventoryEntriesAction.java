/*
 * Binds the entries variant of InventoryMovementsReport's generator to a Swing action. The action
 * is enabled only while the report's access control is available. init sets that state once and
 * registers the action as an observer. After that, each notification calls update, which checks
 * access again. Firing the action passes the event on to the report's two-argument generateReport.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Generates the inventory entries report. Observing its panel keeps the enabled state in line with
 * access control.
 */
@SuppressWarnings("serial")
final class InventoryEntriesAction extends DefaultAction implements Observer {
    final InventoryMovementsReport owner;

    InventoryEntriesAction(final InventoryMovementsReport owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        // This is set before registration, so the initial state is right even if no notification
        // follows.
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Generar Entradas");
        this.putValue(Action.SHORT_DESCRIPTION, "Generar reporte para entradas de inventario");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/package_add.png"));
    }

    protected void doAction(final ActionEvent actionEvent) {
        // "Entrada" selects the entries variant of the report's generator.
        this.owner.generateReport(actionEvent, "Entrada");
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
