/*
 * Edit action tied to the payroll payment dialog's issuer account combo. It is enabled only while
 * the selection is past the first entry, a state re-checked by a listener added in init.
 * Triggering it asks the owner to edit that account.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditSourceAccountAction2 extends DefaultAction { final PayrollPaymentDialog owner;

	protected EditSourceAccountAction2(PayrollPaymentDialog owner) {
		this.owner = owner;
	}

	public void init() {
		putValue("ShortDescription", "Modificar la cuenta de origen");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		// Computed before the listener is attached so the starting state reflects the current
		// selection.
		setEnabled(checkEnabled());
		this.owner.issuerAccountCombo.addItemListener(new EnableOnCheckListener(this));
	}

	/**
	 * An index of -1, meaning no selection, also yields false.
	 */
	@Override
	protected boolean checkEnabled() {
		// the first entry of the combo is not an account
		return this.owner.issuerAccountCombo.getSelectedIndex() > 0;
	}

	protected void doAction(ActionEvent e) {
		this.owner.editIssuerAccount();
	} }
