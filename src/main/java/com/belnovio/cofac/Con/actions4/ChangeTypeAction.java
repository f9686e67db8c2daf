/*
 * Action that calls the owning panel's changePolizaType(). It is enabled only while the session is
 * connected and exactly one table row is selected. A listener on the table's selection model keeps
 * that state current.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ChangeTypeAction extends DefaultAction {

	final PolizaListPanel owner;

	ChangeTypeAction(final PolizaListPanel panel) {
		this.owner = panel;
	}

	@Override
	protected void init() {
		// The enabled state is computed before the selection listener is added, so it matches
		// whatever is selected when the action is built.
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Cambiar Tipo");
		putValue(Action.SHORT_DESCRIPTION, "Modificar el tipo de póliza");
		owner.getTable().getSelectionModel().addListSelectionListener(new TableSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().isConnected() && owner.getTable() != null
				&& owner.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.changePolizaType();
	}
}
