/*
 * Defines a "Bajar" action that calls owner.moveDown on the movements table of a PolizaFormPanel.
 * It is enabled only when the selection is non-empty and the last selected row is above the
 * table's final row. A listener on the selection model is registered in init.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MoveDownAction extends DefaultAction {
	final PolizaFormPanel owner;

	MoveDownAction(final PolizaFormPanel owner) {
		this.owner=owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Bajar");
		putValue(Action.SHORT_DESCRIPTION, "Bajar una fila todos los asientos seleccionados");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new RowSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// JTable returns selected indices in ascending order, so the last element is the lowest
		// selected row. With 5 rows and selection {1,4}, the last element is 4, which equals
		// rowCount-1, so the action is disabled.
		final int[] selected=owner.movimientosTable.getSelectedRows();
		return (selected.length>0 && selected[selected.length-1]<(owner.movimientosTable.getRowCount()-1));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.moveDown();
	}
}
