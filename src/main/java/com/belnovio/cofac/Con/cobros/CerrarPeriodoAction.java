/*
 * Menu entry that closes one month of one year row through BloqueoMesesPanel.closeMonth. It is
 * enabled only while getMonthStatus reports "Abierto" for that month, and
 * MonthButton.refreshStatus re-evaluates this.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

final class CerrarPeriodoAction extends LicensedAction {
	final BloqueoMesesPanel panel;
	YearRowPanel yearRow;
	/**
	 * Month number 1 to 12, as passed by the loop in YearRowPanel.
	 */
	int month;

	CerrarPeriodoAction(BloqueoMesesPanel panel, YearRowPanel row, int month, LicenciaDto licencia) {
		super(licencia, false);
		this.panel = panel;
		this.yearRow = row;
		this.month = month;
		// Runs after panel, yearRow and month are assigned, since the enabled check uses all
		// three.
		initialize();
	}

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		putValue(NAME, "Cerrar Periodo");
	}

	@Override
	protected void perform(ActionEvent e) {
		panel.closeMonth(yearRow, month);
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return "Abierto".equals(panel.getMonthStatus(yearRow, month));
	}

	public void refreshEnabled() {
		setEnabled(isEnabledAfterAction());
	}
}
