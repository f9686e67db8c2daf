/*
 * Swing action that asks its InventoryMovementsReport to generate the inventory report with the
 * kind "Salida". init must run first: it sets the enabled state, registers as the owner's
 * observer, and sets the name, tooltip and icon. Later updates keep it enabled only while
 * connected.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerateOutflowsAction extends DefaultAction implements Observer {

	final InventoryMovementsReport owner;
	
	GenerateOutflowsAction(InventoryMovementsReport owner) {
		this.owner = owner;
	}
	
	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Generar Salidas");
		putValue(Action.SHORT_DESCRIPTION, "Generar reporte para salidas de inventario");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/package_delete.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.generateReport(e, "Salida");
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().isConnected();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
