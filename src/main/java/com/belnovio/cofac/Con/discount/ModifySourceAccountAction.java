/*
 * Action that calls the owning dialog's modificarCuentaFactor and is enabled only when
 * cuentaFactorCombo has something past its first entry selected. init sets the tooltip and icon,
 * computes the starting state and adds an item listener so the state follows the combo.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class ModifySourceAccountAction extends DefaultAction {

	final CobroFactorajeDialog owner;

	protected ModifySourceAccountAction(CobroFactorajeDialog owner0) {
		owner = owner0;
	}

	public void init() {
		putValue(SHORT_DESCRIPTION, "Modificar la cuenta de origen");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		setEnabled(checkEnabled());
		owner.cuentaFactorCombo.addItemListener(new CheckEnabledItemListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Index 0 and -1 (no selection) both disable the action; index 1 or higher enables it.
		return owner.cuentaFactorCombo.getSelectedIndex() > 0;
	}

	protected void doAction(final ActionEvent event) {
		owner.modificarCuentaFactor();

	}
}
