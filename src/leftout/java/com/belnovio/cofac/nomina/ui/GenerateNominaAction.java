/*
 * Action that starts the payroll calculation on the owning panel, built with the workspace's
 * action context. Its enabled flag follows whether the panel's context is active. The flag is set
 * once in init and recomputed on each observer notification from the panel.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerateNominaAction extends BaseAction implements Observer {
	final ExcelReportAction panel;
	GenerateNominaAction(ExcelReportAction parent) {
		panel = parent;
		super(parent.getWorkspace().getActionContext());
	}
    @Override
    protected void init() {
        setEnabled(checkEnabled());
        // From here on, every notification from the panel reaches update, which recomputes the
        // enabled flag.
        panel.registerObserver(this);
        putValue(Action.NAME, "Nómina");
        putValue(Action.SHORT_DESCRIPTION, "Realizar el cálculo de nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
    }
    @Override
    protected boolean checkEnabled() {
        return panel.getContext().isActive();
    }
    @Override
    protected void doAction(ActionEvent event) {
        // doAction only forwards to perform, so calcularNomina is the only work this action
        // triggers.
        perform(event);
    }
    protected void perform(ActionEvent event) {
        panel.calcularNomina();
    }
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
