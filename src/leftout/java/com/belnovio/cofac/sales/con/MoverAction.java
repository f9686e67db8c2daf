/*
 * Asks the RestaurantSales panel to move the in-progress sale to another table. It defines no
 * enablement check and registers no observer or listener, so nothing here ever changes its enabled
 * state.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MoverAction extends BaseAction {

	final RestaurantSales panel;

	MoverAction(RestaurantSales panel) {
		this.panel = panel;
		super(panel.getModule().getContext());
	}

	@Override
	public void init() {
		this.putValue(Action.NAME, "Mover");
		this.putValue(Action.SHORT_DESCRIPTION, "Mueve la venta en proceso de mesa");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_branch.png"));
	}

	@Override
	protected void doAction(ActionEvent actionEvent) {
		this.panel.moveSale();
	}

}
