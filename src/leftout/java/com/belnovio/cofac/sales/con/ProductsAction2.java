/*
 * Shows the products of the single selected remisión through showProducts. It is enabled only when
 * permission is granted and exactly one row is selected. That state is set in init and refreshed
 * on panel observer notifications and on TABLE_ROW_SELECTION events, through an
 * EnabledOnChangeListener2 built over this action.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ProductsAction2 extends DefaultAction implements Observer {

	final RemisionTicketsPanel panel;

	ProductsAction2(final RemisionTicketsPanel view) {
		this.panel = view;
		super();
	}

	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue(Action.NAME, "Productos");
		this.putValue(Action.SHORT_DESCRIPTION, "Mostrar Productos");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
		this.panel.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener2(this));
	}

	protected void doAction(ActionEvent actionEvent) {
		this.panel.showProducts();
	}

	@Override
	protected boolean checkEnabled() {
		// Selecting two or more rows disables it, and so does a table that is still null.
		return this.panel.getPermissions().isGranted()
				&& this.panel.getTable() != null
				&& this.panel.getTable().getSelectedRowCount() == 1;
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
