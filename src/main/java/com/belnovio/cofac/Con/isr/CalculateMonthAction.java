/*
 * Calculate action for MoralFlowTaxPanel, tied to one IsrMonthAction row and the license given to
 * LicensedAction. initialize sets the enabled state from the owner's model, registers the action
 * with the owner and sets its label, tooltip and icon. perform hands the row to calculateMonth,
 * and each Observer update recomputes the enabled state.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CalculateMonthAction extends LicensedAction implements Observer {

	final MoralFlowTaxPanel owner;

	/**
	 * Row handed to the owner's calculateMonth when performed.
	 */
	IsrMonthAction model;

	CalculateMonthAction(final MoralFlowTaxPanel owner, final IsrMonthAction model, final LicenciaDto license) {
		super(license);
		this.owner = owner;
		this.model = model;
	}

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		owner.registerAction(this);
		putValue(Action.NAME, "Calcular");
		putValue(Action.SHORT_DESCRIPTION, "Realizar el cálculo para el periodo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator.png"));

	}

	@Override
	protected void perform(ActionEvent ev) {
		owner.calculateMonth(model);
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return this.owner.getCalculoModel().isCalculated();
	}

	@Override
	public void update(Observable observable, Object arg) {
		setEnabled(isEnabledAfterAction());

	}

}
