package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Clears every mark in the owning cheque dialog; it has no selection-dependent enabled state.
 */
public class UnmarkAllAction extends DefaultAction {

	final ChequePaymentDialog owner;

	protected UnmarkAllAction(ChequePaymentDialog owner) {
		super();
		this.owner = owner;
	}

	/**
	 * init() only sets display values, so it does not depend on owner.
	 */
	protected void init() {
		putValue("Name", "Desmarcar Todo");
		putValue("ShortDescription", "Desmarcar todos los CFDI's");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/thumb_down.png"));
	}

	protected void doAction(ActionEvent evt) {
		owner.deselectAll();
	}
}
