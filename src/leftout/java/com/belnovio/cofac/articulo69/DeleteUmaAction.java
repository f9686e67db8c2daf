/*
 * Action that deletes the selected UMA value through UmaUmiTables and stays enabled only while
 * exactly one row of the owner's UMA table is selected.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DeleteUmaAction extends DefaultAction {

	final UmaUmiTables owner;

	protected DeleteUmaAction(UmaUmiTables owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Eliminar el valor UMA seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		// Sets the starting state before any selection event arrives. The listener then skips
		// events that are still adjusting, such as those fired mid-drag.
		setEnabled(checkEnabled());
		owner.umaTable.getSelectionModel().addListSelectionListener((e) -> {
			if (!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// Zero selected rows and two selected rows both give false.
		return this.owner.umaTable.getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.deleteUma();
	}
}
