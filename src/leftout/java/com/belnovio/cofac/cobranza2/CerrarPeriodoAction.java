/*
 * Action that closes one month of a year panel through MonthClosing.closePeriod; EjercicioPanel
 * creates one for each mes from 1 to 12. It is enabled only when the owner reports that month as
 * "Abierto", and MesButton.refreshText calls refreshEnabled to keep it current.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.update.LicenseInfo;

import java.awt.event.ActionEvent;

final class CerrarPeriodoAction extends BaseAction {

	final MonthClosing owner;
	EjercicioPanel panel;
	int mes;

	CerrarPeriodoAction(MonthClosing owner, EjercicioPanel panel, int mes, LicenseInfo license) {
		super(license, false);
		this.owner = owner;
		this.panel = panel;
		this.mes = mes;
		init();
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Cerrar Periodo");
	}

	@Override
 	protected void doAction(ActionEvent e) {
		owner.closePeriod(panel, mes);
	}
	
	@Override
	protected boolean checkEnabled() {
		return "Abierto".equals(this.owner.getMonthStatus(panel, mes));		
	}
	
	public void refreshEnabled() {
		setEnabled(checkEnabled());		
	}
}
