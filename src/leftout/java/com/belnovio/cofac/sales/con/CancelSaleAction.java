/*
 * Cancels a finished sale on the RestaurantSales panel. It is disabled while the panel reports a
 * table move in progress, and that check is repeated on observer notifications and on
 * MOVIENDO_MESA events through a SaleStateListener.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CancelSaleAction extends BaseAction implements Observer {

	final RestaurantSales panel;

	CancelSaleAction(RestaurantSales panel) {
		this.panel = panel;
		super(panel.getModule().getContext());
	}

	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue(Action.NAME, "Cancelar");
		this.putValue(Action.SHORT_DESCRIPTION, "Cancelar una venta terminada");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
		this.panel.addListener("MOVIENDO_MESA", new SaleStateListener(this));
	}

	@Override
	protected void doAction(ActionEvent actionEvent) {
		// cancelSale receives true only when the Ctrl bit is set in the event modifiers, so Ctrl
		// combined with other keys still counts.
		this.panel.cancelSale((actionEvent.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
	}

	@Override
	protected boolean checkEnabled() {
		return !this.panel.isMoving();
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
