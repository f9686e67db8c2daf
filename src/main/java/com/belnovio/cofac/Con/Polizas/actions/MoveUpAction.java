/*
 * Defines a "Subir" action that calls owner.moveUp on the movements table of a PolizaFormPanel. It
 * is enabled only when the selection is non-empty and does not include row 0. A listener on the
 * selection model is registered in init.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MoveUpAction extends DefaultAction {
	final PolizaFormPanel owner;

	MoveUpAction(PolizaFormPanel owner) {
		this.owner=owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Subir");
		putValue(Action.SHORT_DESCRIPTION, "Subir una fila todos los asientos seleccionados");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_up.png"));
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new EnableOnSelectionListenerCuentas(this));
	}

	@Override
	protected boolean checkEnabled() {
		final int[] selected=owner.movimientosTable.getSelectedRows();
		// The first element is the topmost selected row, so selection {0,2} disables the action
		// and {1,2} enables it.
		return (selected.length>0 && selected[0]>0);
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.moveUp();
	}
}
