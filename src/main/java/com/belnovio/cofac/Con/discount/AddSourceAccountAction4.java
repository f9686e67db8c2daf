/*
 * Action that, when run, calls addCuenta on its PaymentCaptureDialog owner; it keeps no state
 * beyond that owner.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Acción encargada de iniciar la captura de una nueva cuenta de origen.
 */
public final class AddSourceAccountAction4 extends DefaultAction{
	
	final PaymentCaptureDialog owner;
	protected AddSourceAccountAction4(PaymentCaptureDialog owner){
		this.owner=owner;
	}

	public void init() {
		// Only a tooltip and icon are set, with no NAME, so a button built from this action shows
		// just the icon.
		putValue(SHORT_DESCRIPTION,"Agregar cuenta de origen");		
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.addCuenta();
	}
}
