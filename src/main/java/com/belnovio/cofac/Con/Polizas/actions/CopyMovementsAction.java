/*
 * Defines a "Copiar" action on the movements table of a PolizaFormPanel that hands the selected
 * rows to owner.copyMovimientos. It is enabled only while rows are selected and the form is not in
 * TipoPoliza.Cierre mode, and init attaches a selection listener to the table's selection model.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

final class CopyMovementsAction extends DefaultAction {
	final PolizaFormPanel owner;

	CopyMovementsAction(final PolizaFormPanel owner) {
		this.owner=owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		// Parsed by KeyStroke.getKeyStroke, "ctrl released T" fires when T is released while Ctrl
		// is held, not when it is pressed.
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl released T"));
		putValue(Action.NAME, "Copiar");
		putValue(Action.SHORT_DESCRIPTION, "Copia los movimientos seleccionados para duplicarse o pegarse en otra póliza");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_multiple.png"));
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new EnableOnSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Both checks must pass: in Cierre mode the action stays off even with rows selected.
		return owner.mode!=TipoPoliza.Cierre && owner.movimientosTable.getSelectedRowCount()>0;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.copyMovimientos();
	}
}
