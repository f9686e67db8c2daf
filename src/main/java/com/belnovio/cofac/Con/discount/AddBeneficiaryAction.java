/*
 * Icon-only action that hands its trigger to the owning payment-capture dialog, which adds a new
 * beneficiary.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class AddBeneficiaryAction extends DefaultAction { final PaymentCaptureDialog2 owner;

	AddBeneficiaryAction(PaymentCaptureDialog2 owner) {
		this.owner = owner;
	}

	protected void init() {
		// An empty name leaves buttons built from this action showing just the icon, with the
		// Spanish text as tooltip.
		putValue("Name", "");
		putValue("ShortDescription", "Agregar nuevo beneficiario");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	protected void doAction(ActionEvent e) {
		this.owner.addBeneficiary();
	} }
