/*
 * Swing action that runs the panel's cobros report export and is enabled only while the panel's
 * permissions allow editing. Call init after construction: it sets the first enabled state, the
 * name, description and icon, and registers the action as an observer of the panel. After that,
 * update re-checks the permissions each time the panel notifies its observers.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CapturarSaldosAction extends DefaultAction implements Observer {


	CapturarSaldosAction(CobroPanel panel) {
		super();
		this.panel = panel;
	}

	public void init() {
		this.setEnabled(checkEnabled());
		panel.addObserver(this);
		this.putValue(Action.NAME, "Capturar Saldos");
		this.putValue(Action.SHORT_DESCRIPTION,
				"Capturar la información de depósitos y retiros mensuales para las cuentas de banco");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
	}

	final CobroPanel panel;

	@Override
	protected void doAction(ActionEvent ae) {
		panel.exportCobrosReport();
	}

	@Override
	protected boolean checkEnabled() {
		return panel.getPermissions().isEditable();
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(checkEnabled());
	}
}
