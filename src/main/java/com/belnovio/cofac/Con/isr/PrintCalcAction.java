/*
 * Print action for SimplificadoPersonaFisicaTab, tied to one IsrMonthAction2 row and built on
 * DefaultAction with no license. init sets the enabled state, registers the action with the owner
 * and sets its label, tooltip and printer icon. doAction passes the row to showReport, and each
 * Observer update re-checks the owner's calculation model.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PrintCalcAction extends DefaultAction implements Observer {

	final SimplificadoPersonaFisicaTab owner;

	IsrMonthAction2 model;

	PrintCalcAction(final SimplificadoPersonaFisicaTab owner, final IsrMonthAction2 model) {

		this.owner = owner;
		this.model = model;
	}

	public void init() {
		setEnabled(checkEnabled());
		this.owner.registerAction(this);
		putValue(Action.NAME, "Imprimir");
		putValue(Action.SHORT_DESCRIPTION, "Imprimir el cálculo para el periodo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));

	}

	protected void doAction(ActionEvent ev) {
		owner.showReport(model);
	}

	@Override
	protected boolean checkEnabled() {
		// Printing is enabled only after the owner's model reports calculated.
		return this.owner.getCalculoModel().isCalculated();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());

	}
}
