/*
 * Toolbar action of PolizaFormPanel that is enabled while at least one movement row is selected,
 * and that forwards each press to editConcepto. init sets the first state and adds an
 * EnableOnSelectionListenerTipo, built with this action, to the owner table's selection model.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Changes the concepto of the selected movements through the form panel.
 */
final class ConceptoAction extends DefaultAction {
	final PolizaFormPanel owner;

	ConceptoAction(PolizaFormPanel owner) {
		this.owner=owner;
	}

	@Override
	protected void init() {
		// Sets the state for whatever is selected when the action is created.
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Concepto");
		putValue(Action.SHORT_DESCRIPTION, "Modificar el concepto de los movimientos seleccionados");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/overlays.png"));
		owner.movimientosTable.getSelectionModel().addListSelectionListener(new EnableOnSelectionListenerTipo(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Any number of selected rows above zero enables it.
		return owner.movimientosTable.getSelectedRowCount()>0;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.editConcepto();
	}
}
