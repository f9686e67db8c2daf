/*
 * Wraps a charge-editing command of PaymentCaptureDialog4 as a toolbar or menu action, which is
 * enabled only while exactly one row of the owner's movement table is selected.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * <p>
 * Modificar el importe del cobro.
 * </p>
 *
 */
public final class ModifyChargeAction extends DefaultAction {
	final PaymentCaptureDialog4 owner;

	protected ModifyChargeAction(final PaymentCaptureDialog4 owner) {
		super();
		this.owner = owner;
	}

	/**
	 * The owner's movimientosTable must already exist, since the listener is attached to its
	 * selection model so that the enabled state can follow the selection.
	 */
	public void init() {
		this.putValue(Action.NAME, "Modificar Cobro");
		this.putValue(Action.SHORT_DESCRIPTION, "Modificar el importe cobrado de la cuenta seleccionada");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		setEnabled(this.checkEnabled());
		(owner.movimientosTable).getSelectionModel().addListSelectionListener(new SelectionEnabler(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Zero rows or several selected rows both disable the action, so editSelectedMovimiento is
		// only reached with one row.
		return (owner.movimientosTable).getSelectedRowCount() == 1;
	}

	protected void doAction(final ActionEvent e) {
		owner.editSelectedMovimiento();
	}
}
