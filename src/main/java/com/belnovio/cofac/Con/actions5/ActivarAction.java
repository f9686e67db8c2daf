/*
 * Toolbar action for the donataria catalog that marks the selected row active through
 * DonatariaCatalog.activateSelected. Its enabled state is recomputed at init, whenever the catalog
 * notifies its observers, and on every table selection change. The result is that it stays on only
 * for a user with write permission and exactly one row selected.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ActivarAction extends DefaultAction implements Observer {
	final DonatariaCatalog owner;

	ActivarAction(DonatariaCatalog owner) {
		this.owner = owner;
	}

	protected void init() {
		setEnabled(checkEnabled());
		this.owner.registerObserver(this);
		putValue(NAME, "Activar");
		putValue(SHORT_DESCRIPTION, "Marcar como activa la donataria");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tick.png"));
		this.owner.getTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		return this.owner.getPermissions().canWrite() && this.owner.getTable().getSelectedRowCount() == 1;
	}

	protected void doAction(ActionEvent e) {
		this.owner.activateSelected();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
