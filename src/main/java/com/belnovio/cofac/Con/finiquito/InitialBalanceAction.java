/*
 * A licensed action on a SavingsMovementReport. It acts as an Observer, so its enabled flag copies
 * the session context's isEnabled each time update runs, and firing it passes control to the
 * report's addInitialBalance.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Calls addInitialBalance for the initial balance capture.
 */
class InitialBalanceAction extends LicensedAction implements Observer {
	final SavingsMovementReport panel;

	InitialBalanceAction(final SavingsMovementReport panel) {
		super(panel.getLicenseContext().getLicense());
		this.panel = panel;
	}

	@Override
	protected void initialize() {
		// No enabled state is set here. It changes only when update() is called.
		this.putValue(NAME, "Saldo Inicial");
		this.putValue(SHORT_DESCRIPTION, "Capturar saldo inicial");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
	}

	@Override
	public boolean isEnabledAfterAction() {
		// No row selection is needed, unlike the delete action on the same report. Only the
		// session state decides.
		return this.panel.getSessionContext().isEnabled();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(isEnabledAfterAction());
	}

	@Override
	public void perform(final ActionEvent e) {
		this.panel.addInitialBalance();
	}
}
