/*
 * Licensed action that removes the link between a bank movement and its accounting policy through
 * the panel's removePoliza. Enablement is rechecked from two sources: panel observer updates and
 * settled table selection changes via AdjustingAwareEnableListenerI. initialize registers both.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class RemovePolicyAction extends LicensedAction implements Observer {

	final BankMovementPanel owner;

	RemovePolicyAction(BankMovementPanel owner) {
		super(owner.getContext().getLicense());
		this.owner = owner;
	}

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		owner.registerObserver(this);
		putValue(NAME, "Quitar Póliza");
		putValue(SHORT_DESCRIPTION, "Quitar la asociación del movimiento bancario con la póliza contable");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_left.png"));
		owner.getTable().getSelectionModel().addListSelectionListener(new AdjustingAwareEnableListenerI(this));
	}

	@Override
	protected void perform(ActionEvent e) {
		owner.removePoliza();
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// A null table yields disabled instead of a NullPointerException. Only exactly one
		// selected row whose policy id is positive enables the action, so two rows or a movement
		// with id 0 disable it.
		if (owner.getSession().isActive() && owner.getTable() != null) {
			if (owner.getTable().getSelectedRowCount() == 1) {
				return (owner.getSelectedDto()).getPolizaId() > 0;
			}
		}
		return false;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
