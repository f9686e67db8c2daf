/*
 * Action labelled "Layout" for CapturaCobrosDialog. init sets its name, tooltip and icon, and
 * triggering it hands off entirely to the dialog's onCancel2.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class LayoutTemplateAction2
		extends DefaultAction {
	final CapturaCobrosDialog dialog;

	LayoutTemplateAction2(CapturaCobrosDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void init () {
		putValue(NAME, "Layout");
		putValue(SHORT_DESCRIPTION, "Genera una plantilla en excel para carga masiva");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
	}

	@Override
	protected void doAction (ActionEvent e) {
		this.dialog.onCancel2();
	}
}
