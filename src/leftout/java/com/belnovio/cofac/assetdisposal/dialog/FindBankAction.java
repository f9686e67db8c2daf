/*
 * Action whose trigger calls selectBancoOrigen on the owning TransferPaymentDialog. Its public
 * init sets the enabled state from checkEnabled and adds the tooltip and find icon, while the
 * constructor only stores the owner.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class FindBankAction extends DefaultAction {

	final TransferPaymentDialog owner;

	FindBankAction(TransferPaymentDialog owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		setEnabled(checkEnabled());
		putValue("ShortDescription", "Seleccionar banco del Cat\u00e1logo del SAT");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/find.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.selectBancoOrigen();
	}
}
