/*
 * Opens the cash register for sales on the CounterSales panel. Its enabled state depends only on
 * the panel's permission grant, set in init and recomputed on each observer notification. It
 * follows no table selection events, so selection changes alone never toggle it.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class OpenCashAction extends BaseAction implements Observer {

	final CounterSales panel;

	OpenCashAction(final CounterSales view) {
		this.panel = view;
		super(view.getModule().getContext());
	}

	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue(Action.NAME, "Abrir Caja");
		this.putValue(Action.SHORT_DESCRIPTION, "Abre la caja para venta");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/utilities-terminal.png"));
	}

	@Override
	protected void doAction(ActionEvent actionEvent) {
		this.panel.openCashRegister();
	}

	@Override
	protected boolean checkEnabled() {
		return this.panel.getPermissions().isGranted();
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
