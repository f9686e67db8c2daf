/*
 * Provides the Ctrl+Enter accept command for InvoiceSalesDialog: it sets its label, icon and
 * accelerator, and hands execution to the owner's confirm method.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

final class AcceptAction3 extends DefaultAction  {
	
	final InvoiceSalesDialog owner;
	
	AcceptAction3(final InvoiceSalesDialog owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public void init() {
		// Enablement is computed once here from the inherited checkEnabled, and no listener
		// re-evaluates it later.
		setEnabled(checkEnabled());
		putValue(NAME, "Ctrl+Enter - Aceptar");
		putValue(SHORT_DESCRIPTION, "Generar el CFDI y realizar las acciones indicadas");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("control pressed ENTER"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.confirm();
	}
	
}
