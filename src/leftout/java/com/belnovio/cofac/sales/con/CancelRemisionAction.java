/*
 * Cancels the selected remisión through RemisionTicketsPanel.cancelRemision. The action is enabled
 * only when permission is granted and exactly one table row is selected. That state is set in init
 * and recomputed on panel observer notifications and on TABLE_ROW_SELECTION events, which reach it
 * through a CancelRemisionSelectionListener.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CancelRemisionAction extends BaseAction implements Observer {

	final RemisionTicketsPanel panel;

	CancelRemisionAction(RemisionTicketsPanel panel) {
		this.panel = panel;
		super(panel.getModule().getContext());
	}

	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		this.putValue(Action.NAME, "Cancelar");
		this.putValue(Action.SHORT_DESCRIPTION, "Realiza la cancelación de la remisión y el ajuste de inventario correspondiente");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
		this.panel.addListener("TABLE_ROW_SELECTION", new CancelRemisionSelectionListener(this));
	}

	@Override
	protected void doAction(ActionEvent actionEvent) {
		this.panel.cancelRemision();
	}

	@Override
	protected boolean checkEnabled() {
		// The table null check runs before the row count, so an action whose panel has no table
		// yet stays disabled rather than failing.
		return this.panel.getPermissions().isGranted()
				&& this.panel.getTable() != null
				&& this.panel.getTable().getSelectedRowCount() == 1;
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
