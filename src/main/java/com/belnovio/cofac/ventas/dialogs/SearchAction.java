/*
 * Icon-only action, with a tooltip but no name, that asks its PaymentDialog to pick a client
 * through selectClient.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class SearchAction extends DefaultAction{
	final PaymentDialog owner;	
	
	SearchAction(PaymentDialog owner){
		this.owner=owner;
		super();
	}
	@Override
	protected void init() {
		putValue(SHORT_DESCRIPTION, "Buscar cliente");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/find.png"));
	}
	
	@Override
	protected void doAction(ActionEvent e) {				
		owner.selectClient();
	}
}
