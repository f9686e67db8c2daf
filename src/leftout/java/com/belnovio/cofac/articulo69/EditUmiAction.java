/*
 * Action that edits the selected UMI value through UmaUmiTables and stays enabled only while
 * exactly one row of the owner's UMI table is selected.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class EditUmiAction extends DefaultAction {

	final UmaUmiTables owner;

	protected EditUmiAction(UmaUmiTables owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Modificar");
		putValue(Action.SHORT_DESCRIPTION, "Modificar el valor UMI seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		// Sets the starting state before any selection event arrives. The listener then skips
		// events that are still adjusting, such as those fired mid-drag.
		setEnabled(checkEnabled());
		owner.umiTable.getSelectionModel().addListSelectionListener((e) -> {
			if (!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// Zero selected rows and two selected rows both give false.
		return this.owner.umiTable.getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.editUmi();
	}
}
