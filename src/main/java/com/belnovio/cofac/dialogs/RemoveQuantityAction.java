/*
 * A Swing action labelled "Quitar" that deletes rows from the customs documents table. It is
 * enabled while at least one row is selected, and it calls deleteDocumento on the owning dialog.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveQuantityAction extends DefaultAction {
	final CustomsDocumentsDialog owner;

	RemoveQuantityAction(CustomsDocumentsDialog owner) {
		this.owner = owner;
	}

		public void init() {
			putValue(Action.NAME, "Quitar");
			putValue(Action.SHORT_DESCRIPTION, "Quitar las cantidades seleccionadas");
			putValue(Action.SMALL_ICON, ResourceUtils
					.getImage("com/famfamfam/silk/table_delete.png"));
			// Disabled until the first settled selection change on documentosTable re-evaluates
			// checkEnabled.
			setEnabled(false);
			owner.documentosTable.getSelectionModel().addListSelectionListener(ev -> {
				if (! ev.getValueIsAdjusting()) {
					setEnabled(checkEnabled());
				}
			});
		}

		@Override
		protected boolean checkEnabled() {
			// Unlike editing, removal accepts a selection of several rows, so any count above zero
			// enables it.
			return (owner.documentosTable.getSelectedRowCount() > 0);
		}

		protected void doAction(ActionEvent ev) {
			owner.deleteDocumento();
		}
}
