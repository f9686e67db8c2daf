/*
 * Action that moves the selected location one row down through the owning panel. It is enabled
 * only when a row is selected and that row is not the last one.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.ListSelectionEvent;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Mueve una Ubicación Seleccionada hacia abajo
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
final class MoveDownAction extends DefaultAction {
	final CartaPorteMercanciasPanel owner;

	@Override
	public void init() {
		this.putValue(NAME, "Bajar");
		this.putValue(SHORT_DESCRIPTION, "Bajar la ubicación seleccionada");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
		this.setEnabled(false);

		// Recomputes the state only after the selection stops changing.
		owner.ubicacionesTable.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
			if (!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected boolean checkEnabled() {
		// Worked example for a table with three rows: selected row 0 or 1 enables the action, row
		// 2 (the last) disables it, and -1 (no selection) also disables it.
		return owner.ubicacionesTable.getSelectedRow() >= 0 && owner.ubicacionesTable.getSelectedRow() < owner.ubicacionesTable.getRowCount() - 1;
	}

	@Override
	protected void doAction(final ActionEvent arg0) {
		owner.moveUbicacionDown();
	}
}
