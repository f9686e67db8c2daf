/*
 * Shows the shift's precortes list through the CounterSales panel's showPreCortes. Like
 * OpenCashAction, it depends only on the panel's permission grant, set once in init and refreshed
 * on each observer notification. No selection event affects it.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PreCortesAction extends BaseAction implements Observer {

	final CounterSales panel;

	PreCortesAction(final CounterSales view) {
		this.panel = view;
		super(view.getModule().getContext());
	}

	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue(Action.NAME, "PreCortes");
		this.putValue(Action.SHORT_DESCRIPTION, "Muestra el listado de precortes del turno");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/appointment-new.png"));
	}

	@Override
	protected void doAction(ActionEvent actionEvent) {
		this.panel.showPreCortes();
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
