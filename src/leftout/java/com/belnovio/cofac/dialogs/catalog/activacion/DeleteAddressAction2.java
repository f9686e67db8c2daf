/*
 * Action that deletes an address through DomiciliosForm.deleteDomicilio, enabled only while
 * exactly one row of the form's address table is selected.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DeleteAddressAction2 extends DefaultAction {

	final DomiciliosForm target;

	protected DeleteAddressAction2(DomiciliosForm target) {
		super();
		this.target = target;
	}

	protected void init() {
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Eliminar Domicilio");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_delete.png"));

		// The initial state is taken from the current selection before the CancelTask selection
		// listener is registered, so the action starts in the right state even if the selection
		// never changes afterwards.
		setEnabled(checkEnabled());
		target.getDomiciliosTable().getSelectionModel().addListSelectionListener(new CancelTask(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Zero or several selected rows both disable it; selecting two rows gives a count of 2, so
		// false.
		return target.getDomiciliosTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(ActionEvent ev) {
		target.deleteDomicilio();
	}

} // DeleteAddressAction2
