/*
 * Deletes the controller's selected table rows, and is enabled only while the session is active
 * and at least one row is selected. Enablement is rechecked at init, on every observer update and
 * through the listener registered for TABLE_ROW_SELECTION events. Label, tooltip and icon come
 * from the controller's delete getters.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

/**
 * Acción sobre las filas seleccionadas de la tabla, habilitada sólo cuando hay alguna seleccionada
 */
public class RowSelectionAction extends DefaultAction implements Observer {
	final PojoPagedPanel controller;

	public RowSelectionAction(PojoPagedPanel controller) {
		this.controller = controller;
		// The controller is assigned before super() so that it is already set if the superclass
		// constructor calls the overridden init().
		super();
	}

	@Override
	protected void init() {
		this.setEnabled(this.checkEnabled());
		controller.registerObserver(this);
		putValue(AbstractAction.NAME, controller.getDeleteText());
		putValue(AbstractAction.SHORT_DESCRIPTION, controller.getDeleteDescription());
		putValue(AbstractAction.SMALL_ICON, controller.getDeleteIcon());
		controller.addListener("TABLE_ROW_SELECTION", new EnabledStateListener2(this));
	}

	@Override
	protected boolean checkEnabled() {
		if (controller.getSession().isActive() == false) {
			return false;
		}
		return controller.getTable() != null
				&& controller.getTable().getSelectedRowCount() > 0;
	}

	@Override
	protected void doAction(ActionEvent e) {
		controller.deleteSelected();
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}

}
