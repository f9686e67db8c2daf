/*
 * Swing action that opens the alias editor for the tax row selected in the owning
 * TaxSettingsPanel's alias table. Its enabled state follows the table selection.
 */
package com.belnovio.cofac.settings.panels;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EditAliasAction extends DefaultAction {

	final TaxSettingsPanel owner;

	protected EditAliasAction(TaxSettingsPanel owner) {
		// set before super() so that init() can already reach the owner
		this.owner = owner;
		super();
	}

	@Override
	protected void init() {
		// Sets the initial state from the current selection, because the listener only reacts to
		// later changes.
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Modificar");
		putValue(Action.SHORT_DESCRIPTION, "Asignar la lista de alias para el impuesto seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		owner.aliasTable.getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// Exactly one row is required because editSelectedAliases() edits the single selected pojo
		// and does not check for null.
		return owner.aliasTable.getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.editSelectedAliases();
	}

}
