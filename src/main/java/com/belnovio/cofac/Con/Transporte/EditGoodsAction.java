/*
 * Action that opens the edit for the selected mercancía through the owning panel. It starts
 * disabled and follows the table selection, enabled only for a single selected row.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class EditGoodsAction extends DefaultAction {
	final CartaPorteMercanciasPanel owner;

	@Override
	public void init() {
		this.putValue(NAME, "Modificar Mercancía");
		this.putValue(SHORT_DESCRIPTION, "Modificar la mercancía seleccionada");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/brick_edit.png"));
		this.setEnabled(false);

		// Skips interim selection events so the state is recomputed only once the selection is
		// final.
		owner.mercanciasTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
			if (!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// Editing acts on one mercancía, so a multi-row selection disables it just as an empty one
		// does.
		return owner.mercanciasTable.getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent arg0) {
		owner.editMercancia();
	}
}
