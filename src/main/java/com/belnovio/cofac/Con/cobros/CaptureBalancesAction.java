/*
 * Toolbar action that opens the panel's CFDI payment dialog, enabled only while the panel's
 * session is active. No table selection is involved. Enablement changes only through observer
 * notifications from the panel.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CaptureBalancesAction extends DefaultAction implements Observer {

	final EgresosRealizadosPanel owner;

	CaptureBalancesAction(EgresosRealizadosPanel owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		setEnabled(checkEnabled());
		// Observer registration happens in init, so the enabled state follows later session
		// changes only after init has run.
		owner.registerObserver(this);
		putValue(NAME, "Capturar Saldos");
		putValue(SHORT_DESCRIPTION, "Capturar la información de depósitos y retiros mensuales para las cuentas de banco");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.openCfdiPagoDialog();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().isActive();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
