/*
 * Toolbar action labelled 'Agregar' with a table-add icon and the tooltip 'Agregar nuevo cobro';
 * triggering it calls agregarCobro on the CapturaCobrosDialog it was built with.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class AddPaymentAction2 extends DefaultAction {

	final CapturaCobrosDialog dialog;

	AddPaymentAction2(CapturaCobrosDialog capturacobrosdialog) {
		super();
		dialog = capturacobrosdialog;
	}

	/**
	 * init sets the standard Swing Action keys for the label, tooltip and small icon.
	 */
	protected void init() {
		putValue("Name", "Agregar");
		putValue("ShortDescription", "Agregar nuevo cobro");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	public void doAction(ActionEvent e) {
		dialog.agregarCobro();
	}
}
