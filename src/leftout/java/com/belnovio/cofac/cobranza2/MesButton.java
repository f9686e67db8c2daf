/*
 * Month button of a year row; clicking it opens a drop-down with the month's close and reopen
 * actions. refreshText reads the month status from MonthClosing, shows it as the label, refreshes
 * both actions, and paints the text black for "Abierto" and red for any other status.
 */
package com.belnovio.cofac.cobranza2;

import java.awt.Color;

import javax.swing.JButton;

final class MesButton extends JButton {
	
	final MonthClosing owner;
	EjercicioPanel panel;
	int mes;
	CerrarPeriodoAction cerrarPeriodo;
	ReabrirPeriodoAction reabrirPeriodo;
	
	MesButton(MonthClosing owner, EjercicioPanel panel, int mes, CerrarPeriodoAction cerrarPeriodo,
			ReabrirPeriodoAction reabrirPeriodo) {
		super(new MesDropDownAction(owner, cerrarPeriodo, reabrirPeriodo));
		this.owner = owner;
		this.panel = panel;
		this.mes = mes;
		this.cerrarPeriodo = cerrarPeriodo;
		this.reabrirPeriodo = reabrirPeriodo;
		// Called during construction so the label and actions match the current status from the
		// start.
		refreshText();
	}
	
	public void refreshText() {
		final String status = owner.getMonthStatus(this.panel, this.mes);
		setText(status);
		this.cerrarPeriodo.refreshEnabled();
		this.reabrirPeriodo.refreshEnabled();
		if ("Abierto".equals(status)) {
			setForeground(Color.black);
		} else {
			setForeground(Color.red);
		}
	}
}
