/*
 * Swing action with an icon and an "add destination account" tooltip that, when fired, asks the
 * owning BulkPaymentCaptureDialog to add a taxpayer account.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddCuentaDestinoAction extends DefaultAction{

	final BulkPaymentCaptureDialog owner;

	protected AddCuentaDestinoAction(final BulkPaymentCaptureDialog owner){
		super();
		this.owner=owner;
	}

	/**
	 * No NAME is put here, so a button built from this action shows just the icon, with the
	 * tooltip as its text.
	 */
	public void init() {
		putValue(Action.SHORT_DESCRIPTION, "Agregar cuenta destino");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
	}

	protected void doAction(final ActionEvent e) {
		owner.agregarCuentaContribuyente();
	}
}
