/*
 * Export button of MoralCoefficientPanel. It uses the license from the owner's context, so the
 * context is needed at construction. initialize sets the enabled state, registers with the owner
 * and sets the label, tooltip and spreadsheet icon. perform passes the triggering event to
 * exportExcel, and every Observer update re-reads whether the model is calculated.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportAllAction extends LicensedAction implements Observer {
	
	final MoralCoefficientPanel owner;
	
	ExportAllAction(final MoralCoefficientPanel owner) {
		super(owner.getContext().getLicense());
		this.owner = owner;
	}

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		this.owner.registerAction(this);
		putValue(Action.NAME, "Exportar");
		putValue(Action.SHORT_DESCRIPTION,
				"Exportar la cofiguración de todos los meses a excel");
		putValue(Action.SMALL_ICON,
				ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));

	}

	@Override
	protected void perform(ActionEvent ev) {
		// The ActionEvent is forwarded as is to the owner's export.
		owner.exportExcel(ev);
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return this.owner.getCalculoModel().isCalculated();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}

}
