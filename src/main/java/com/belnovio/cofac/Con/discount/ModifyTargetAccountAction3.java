/*
 * Action that calls modificarCuenta on its PaymentCaptureDialog3 owner, with an enabled state tied
 * to the owner's account combo selection.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Acción encargada de modificar la cuenta destino seleccionada.
 */
public final class ModifyTargetAccountAction3 extends DefaultAction{
	
	final PaymentCaptureDialog3 owner;
	protected ModifyTargetAccountAction3(PaymentCaptureDialog3 owner){
		this.owner=owner;
	}

	public void init() {
		putValue(SHORT_DESCRIPTION,"Modificar la cuenta destino");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
		setEnabled(checkEnabled());
		// The listener created with this action is registered on the combo's item events.
		owner.cuentaCombo.addItemListener(new ComboEnabler(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.cuentaCombo.getSelectedIndex() > 0;
	}

	protected void doAction(ActionEvent e) {
		owner.modificarCuenta();
	}
}
