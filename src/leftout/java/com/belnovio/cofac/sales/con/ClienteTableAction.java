/*
 * Asks the RestaurantSales panel to show the client assigned to the table. It only sets its label,
 * tooltip and icon. It defines no enablement rule and registers no observer or listener, so
 * nothing here changes its enabled state.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ClienteTableAction extends BaseAction {

	final RestaurantSales panel;

	ClienteTableAction(RestaurantSales panel) {
		this.panel = panel;
		super(panel.getModule().getContext());
	}

	@Override
	public void init() {
		this.putValue(Action.NAME, "Cliente");
		this.putValue(Action.SHORT_DESCRIPTION, "Cliente en la mesa");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/vcard.png"));
	}

	@Override
	protected void doAction(ActionEvent arg0) {
		this.panel.showTableClient();
	}
}
