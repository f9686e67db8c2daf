/*
 * Toolbar action for the póliza form that hands editing of the referencia to
 * PolizaFormPanel.editReferencia. It is enabled while at least one row of movimientosTable is
 * selected, and init registers a listener on that table's selection model so later selection
 * changes can update the state.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Changes the referencia of the selected movements through the form panel.
 */
final class ReferenciaAction extends DefaultAction {
	final PolizaFormPanel owner;

	ReferenciaAction(PolizaFormPanel owner) {
		this.owner=owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Referencia");
		putValue(Action.SHORT_DESCRIPTION, "Modificar la referencia de los movimientos seleccionados");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tag_blue.png"));
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new EnableOnSelectionListenerImportar(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.movimientosTable.getSelectedRowCount()>0;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.editReferencia();
	}
}
