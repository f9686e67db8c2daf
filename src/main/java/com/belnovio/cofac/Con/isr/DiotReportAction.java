/*
 * Generate button for the DIOT report in DiotReportPanel. The license comes from the owner's
 * context, so that context must exist when the action is constructed. initialize sets the enabled
 * state, registers the action with the owner and sets its label, tooltip and icon. perform calls
 * generate, and each Observer update recomputes the enabled state.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DiotReportAction extends LicensedAction implements Observer {
	
	final DiotReportPanel owner;
	DiotReportAction(final DiotReportPanel owner) {
		super(owner.getContext().getLicense());
		this.owner = owner;
	}

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		this.owner.registerAction(this);
		putValue(Action.NAME, "Generar");
		putValue(Action.SHORT_DESCRIPTION,
				"Generar reporte de DIOT");
		putValue(Action.SMALL_ICON,
				ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));


	}

	@Override
	protected void perform(ActionEvent ev) {
		owner.generate();
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// True only once the owner's calculation model reports calculated.
		return this.owner.getCalculoModel().isCalculated();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}

}
