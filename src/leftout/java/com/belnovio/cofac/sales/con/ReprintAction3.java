/*
 * Reprints the remisión ticket for the single selected row through the static
 * RemisionTicketsPanel.showReceipt. It is enabled only when permission is granted and exactly one
 * row is selected. That state is refreshed on panel observer notifications and, through
 * ReprintSelectionListener2, on TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ReprintAction3 extends DefaultAction implements Observer {

	final RemisionTicketsPanel panel;

	ReprintAction3(final RemisionTicketsPanel view) {
		this.panel = view;
		super();
	}

	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue(Action.NAME, "Reimprimir");
		this.putValue(Action.SHORT_DESCRIPTION, "Reimprimir ticket de remisión");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
		this.panel.addListener("TABLE_ROW_SELECTION", new ReprintSelectionListener2(this));
	}

	protected void doAction(ActionEvent actionEvent) {
		// The second argument is true only when the Ctrl bit is present in the triggering event's
		// modifiers.
		RemisionTicketsPanel.showReceipt(this.panel,
				(actionEvent.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
	}

	@Override
	protected boolean checkEnabled() {
		return this.panel.getPermissions().isGranted()
				&& this.panel.getTable() != null
				&& this.panel.getTable().getSelectedRowCount() == 1;
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
