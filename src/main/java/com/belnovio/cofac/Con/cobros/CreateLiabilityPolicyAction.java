/*
 * Licensed action that creates one liability policy per selected payable account in bulk by
 * calling generatePolicies(true) on the panel. initialize sets the label and icon and computes the
 * first enabled state. It then attaches an AdjustingAuxListener3 so enablement is recomputed as
 * rows change.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.List;

class CreateLiabilityPolicyAction extends LicensedAction {
	final PayableAccountsPanel owner;

	CreateLiabilityPolicyAction(PayableAccountsPanel owner) {
		super(owner.getContext().getLicense());
		this.owner = owner;
	}

	@Override
	protected void initialize() {
		putValue(NAME, "Crear Pasivo (Una Póliza por CxP Masivamente)");
		putValue(SHORT_DESCRIPTION, "Crear una póliza de pasivo por cada cuenta por pagar seleccionada de manera masiva");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
		setEnabled(isEnabledAfterAction());
		owner.getTable().getSelectionModel().addListSelectionListener(new AdjustingAuxListener3(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Requires two or more selected rows, none of which already has a liability policy.
		// Selections of 0, 0 and 12 disable it, and a single selected row always leaves it
		// disabled.
		if (owner.getTable().getSelectedRowCount() > 1) {
			for (CuentaPorPagarDto item : (List<CuentaPorPagarDto>) (List) owner.getTable().getSelectedPojos()) {
				if (item.getPolizaPasivoId() > 0) return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void perform(ActionEvent e) {
		owner.generatePolicies(true);
	}
}
