/*
 * Button for one month cell of a YearRowPanel; its text shows the month's status and it opens a
 * StatusMenuAction menu with the close and reopen actions. refreshStatus rereads the status from
 * the shared DTO, refreshes both actions' enabled state and shows any status other than "Abierto"
 * in red.
 */
package com.belnovio.cofac.Con.cobros;

import java.awt.Color;

import javax.swing.JButton;

final class MonthButton extends JButton {
	YearRowPanel yearRow;
	int month;
	CerrarPeriodoAction closeAction;
	ReopenPeriodAction reopenAction;
	final BloqueoMesesPanel panel;

	MonthButton(BloqueoMesesPanel panel, YearRowPanel row, int month, CerrarPeriodoAction closeAction, ReopenPeriodAction reopenAction) {
		super(new StatusMenuAction(panel, closeAction, reopenAction));
		this.panel = panel;
		this.yearRow = row;
		this.month = month;
		this.closeAction = closeAction;
		this.reopenAction = reopenAction;
		// Called here so the text, the colour and the actions' enabled states are correct as soon
		// as the button is created.
		refreshStatus();
	}

	public void refreshStatus() {
		String status = panel.getMonthStatus(yearRow, month);
		setText(status);
		closeAction.refreshEnabled();
		reopenAction.refreshEnabled();
		if ("Abierto".equals(status)) {
			setForeground(Color.black);
		} else {
			// Any other value, including null for a month without a status, is shown in red.
			setForeground(Color.red);
		}
	}
}
