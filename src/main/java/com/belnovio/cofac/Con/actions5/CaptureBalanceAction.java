/*
 * Action that opens balance capture on its BankAccountPanel and keeps its enabled state current by
 * re-checking it when the panel notifies observers or the table selection settles.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CaptureBalanceAction extends DefaultAction implements Observer {
	final BankAccountPanel owner;
	
	CaptureBalanceAction(final BankAccountPanel owner) {
		super();
		
		this.owner = owner;
	}
	
	@Override
	public void init() {
		setEnabled(checkEnabled());
		this.owner.registerObserver(this);
		putValue(NAME, "Capturar Saldos");
		putValue(SHORT_DESCRIPTION, "Capturar la información de depósitos y retiros mensuales para las cuentas de banco");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
		this.owner.getTable().getSelectionModel().addListSelectionListener(event -> {
			if(!event.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected void doAction(final ActionEvent event) {
		owner.showBalances();
	}

	@Override
	protected boolean checkEnabled() {
		// Enabled only with write permission and exactly one selected row whose dto has personaId
		// 0; the row-count test runs first, so getSelectedDto is reached only with a single
		// selection.
		return owner.getPermissions().canWrite() && owner.getTable().getSelectedRowCount() == 1
				&& (owner.getSelectedDto().getPersonaId() == 0);
	}
	
	@Override
	public void update(final Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
