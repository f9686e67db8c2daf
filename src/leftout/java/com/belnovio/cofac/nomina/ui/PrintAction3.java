/*
 * Action that prints all CFDIs of the payroll through the owning panel. It is enabled only when
 * the context is active, a table exists and at least one row is selected. Both observer
 * notifications and TABLE_ROW_SELECTION events recompute that state.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PrintAction3 extends DefaultAction implements Observer {
	final ExcelReportAction panel;
	PrintAction3(ExcelReportAction parent) {
		panel = parent;
		super();
	}
    protected void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir todos los CFDI's de la nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
        // The extra listener makes row selection changes toggle the action too, not just the
        // panel's observer notifications.
        panel.registerListener("TABLE_ROW_SELECTION", new ActionStateListener(this));
    }
    @Override
    protected boolean checkEnabled() {
        // The checks short-circuit: the table is null-checked before its selected row count is
        // read. With no table or no selected row the action stays disabled.
        return panel.getContext().isActive() && panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0;
    }
    protected void doAction(ActionEvent event) {
        panel.imprimirCfdis();
    }
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
