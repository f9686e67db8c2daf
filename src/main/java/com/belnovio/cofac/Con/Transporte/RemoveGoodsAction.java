/*
 * Action that asks the owning panel to delete the selected mercancías. It starts disabled and
 * becomes enabled while at least one row is selected in the mercancías table.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Action usada para Eliminar una Mercancía desde la tabla de Mercancías
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class RemoveGoodsAction extends DefaultAction {
	final CartaPorteMercanciasPanel owner;

	@Override
	public void init() {
		this.putValue(NAME, "Quitar Mercancía");
		this.putValue(SHORT_DESCRIPTION, "Quitar la mercancía seleccionada");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/brick_delete.png"));
		this.setEnabled(false);

		// Interim events from a selection still in progress are skipped, and the state is set once
		// it is final.
		owner.mercanciasTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
			if (!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// One or more selected rows enable it, whereas the edit and customs-document actions
		// require exactly one.
		return owner.mercanciasTable.getSelectedRowCount() > 0;
	}

	@Override
	protected void doAction(final ActionEvent arg0) {
		owner.deleteMercancia();
	}
}
