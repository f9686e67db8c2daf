/*
 * Toolbar action that moves the single selected attribute row of ElementDialog one place down
 * through SwingHelper.moveRowDown. init sets an icon-only button with a tooltip and recomputes the
 * enabled state each time the table selection settles, so the action turns off on the last row.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class MoveDownAction extends DefaultAction {

	final ElementDialog dialog;

	MoveDownAction(final ElementDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		// An empty name leaves only the icon on the button.
		putValue(NAME, "");
		putValue(SHORT_DESCRIPTION, "Mueve una posición hacia abajo los atributos seleccionados");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
		dialog.attributesTable.getSelectionModel().addListSelectionListener(event -> {
			if (event.getValueIsAdjusting() == false) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// Enabled only for a single selected row that is not already last.
		return (dialog.attributesTable.getSelectedRowCount() == 1 && dialog.attributesTable.getSelectedRow() < dialog.attributesTable.getRowCount() - 1);
	}

	@Override
	protected void doAction(ActionEvent evt) {
		SwingHelper.moveRowDown(dialog.attributesTable);
	}
}
