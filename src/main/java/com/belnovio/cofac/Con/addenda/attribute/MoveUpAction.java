/*
 * Action that moves the single selected row of ElementDialog's attributesTable up one place
 * through SwingHelper.moveRowUp. It recomputes its enabled state each time that table's selection
 * settles.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class MoveUpAction extends DefaultAction {

	final ElementDialog dialog;

	MoveUpAction(final ElementDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "");
		putValue(SHORT_DESCRIPTION, "Mueve una posición hacia arriba los atributos seleccionados");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_up.png"));
		dialog.attributesTable.getSelectionModel().addListSelectionListener(event -> {
			// Events fired while the selection is still changing are ignored, and only the final
			// event re-evaluates the enabled state.
			if (event.getValueIsAdjusting() == false) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// Needs exactly one selected row that is not the first. With row 0 selected there is
		// nowhere to move it, and a multiple selection also keeps the action disabled.
		return (dialog.attributesTable.getSelectedRowCount() == 1 && dialog.attributesTable.getSelectedRow() > 0);
	}

	@Override
	protected void doAction(ActionEvent evt) {
		SwingHelper.moveRowUp(dialog.attributesTable);
	}
}
