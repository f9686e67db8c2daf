package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Marks every row in the other-payment dialog; there is no checkEnabled override, so selection
 * does not affect it.
 */
public class SelectAllAction2 extends DefaultAction {

	final OtherPaymentDialog owner;

	protected SelectAllAction2(OtherPaymentDialog owner) {
		super();
		this.owner = owner;
	}

	protected void init() {
		putValue("Name", "Marcar Todo");
		putValue("ShortDescription", "Marcar todos los CFDI's");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/thumb_up.png"));
	}

	protected void doAction(ActionEvent evt) {
		owner.selectAll();
	}
}
