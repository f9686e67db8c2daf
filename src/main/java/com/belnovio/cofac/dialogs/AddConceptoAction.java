/*
 * Swing action labelled "Agregar". When triggered, it calls CotizacionDialog.addPartida with null.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddConceptoAction
		extends DefaultAction {
	final CotizacionDialog dialog;

	AddConceptoAction(CotizacionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void init () {
		// The enabled state is computed once, here. Later changes come from outside, through
		// setEnabled.
		setEnabled(checkEnabled());
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar concepto");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	@Override
	protected void doAction (ActionEvent e) {
		this.dialog.addPartida(null);
	}
}
