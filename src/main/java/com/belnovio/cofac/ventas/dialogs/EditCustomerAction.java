/*
 * Customer-edit command for ClienteDialog that follows the clientes table selection and calls
 * editarCliente when triggered.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EditCustomerAction extends DefaultAction {

	final ClienteDialog owner;

	EditCustomerAction(final ClienteDialog owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void init() {
		this.putValue(Action.NAME, "Modificar Cliente");
		this.putValue(Action.SHORT_DESCRIPTION, "Modificar la información del cliente seleccionado");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_edit.png"));
		// Starts disabled. The selection listener below enables it only when a settled selection
		// holds exactly one row, so zero or several selected customers keep it off.
		this.setEnabled(false);
		this.owner.clientesTable.getSelectionModel().addListSelectionListener(event -> {
			// Events that fire while the selection is still adjusting are skipped.
			if (!event.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}
	
	@Override
	protected boolean checkEnabled() {
		return this.owner.clientesTable.getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		this.owner.editarCliente();
	}

}
