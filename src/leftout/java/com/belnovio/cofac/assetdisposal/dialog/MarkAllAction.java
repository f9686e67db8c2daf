package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Marks every row through owner.selectAll(); there is no checkEnabled override here.
 */
public class MarkAllAction extends DefaultAction {

	final TransferPaymentDialog owner;

	protected MarkAllAction(TransferPaymentDialog owner) {
		super();
		this.owner = owner;
	}

	/**
	 * init() sets only display values and does not touch owner.
	 */
	protected void init() {
		putValue("Name", "Marcar Todo");
		putValue("ShortDescription", "Marcar todos los CFDI's");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/thumb_up.png"));
	}

	protected void doAction(ActionEvent evt) {
		owner.selectAll();
	}
}
