/*
 * Action that calls setDomicilioPredeterminado on the employee form to mark an address as the
 * default, enabled only while exactly one row of the form's address table is selected.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SetDefaultAddressAction2 extends DefaultAction {

	final EmpleadoNominaForm target;

	protected SetDefaultAddressAction2(EmpleadoNominaForm target) {
		super();
		this.target = target;
	}

	protected void init() {
		putValue(Action.NAME, "Predetermido");
		putValue(Action.SHORT_DESCRIPTION, "Marcar como predeterminado el domicilio");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));

		// The initial state is taken from the current selection before the PreCalculoHost listener
		// is attached to the table's selection model.
		setEnabled(checkEnabled());
		target.getDomiciliosTable().getSelectionModel().addListSelectionListener(new PreCalculoHost(this));
	}

	@Override
	protected boolean checkEnabled() {
		// With no rows or several rows selected the count is not 1, so the action is disabled.
		return target.getDomiciliosTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(ActionEvent ev) {
		target.setDomicilioPredeterminado();
	}

} // SetDefaultAddressAction2
