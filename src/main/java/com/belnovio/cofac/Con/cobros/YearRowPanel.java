/*
 * One row of the month-locking grid for a single fiscal year, made of an id label, a read-only
 * status field, close and reopen year buttons and twelve MonthButtons. All of them read and write
 * the same StatusEjercicioDto. BloqueoMesesPanel updates the service, then calls applyStatus or
 * applyMonthStatus here to change that DTO and refresh the controls.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.util.GuiUtils;

import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

final class YearRowPanel extends JPanel {
	/**
	 * Mutated in place by applyStatus and by BloqueoMesesPanel.setMonthStatus, so every action and
	 * button sees the same status.
	 */
	StatusEjercicioDto ejercicio;

	JTextField statusField;
	MonthButton[] monthButtons;

	CerrarAnioAction closeButton;
	ReopenYearAction reopenButton;
	final BloqueoMesesPanel panel;

	YearRowPanel(BloqueoMesesPanel p, StatusEjercicioDto row, LicenciaDto licencia) {
		this.panel = p;
		this.ejercicio = row;
		this.statusField = GuiUtils.createTextField();
		this.monthButtons = new MonthButton[12];
		// Must match the header column spec in BloqueoMesesPanel so each cell sits under its
		// label.
		setLayout(new MigLayout("insets 0", "[30!][60!][28!][28!]15[60!][60!][60!][60!][60!][60!][60!][60!][60!][60!][60!][60!]"));
		add(GuiUtils.createSimpleLabel(Integer.toString(row.getId())), "align left");
		add(GuiUtils.setReadOnly(statusField), "grow");
		// The fields are assigned inside the add calls, so both year actions exist before
		// applyStatus calls refreshEnabled on them.
		add(GuiUtils.createButton(closeButton = new CerrarAnioAction(p, this, licencia)));
		add(GuiUtils.createButton(reopenButton = new ReopenYearAction(p, this, licencia)));

		// The loop counts months from 1 for the actions, while the array index is i - 1; for
		// example, month 12 is stored in slot 11.
		for (int i = 1; i <= 12; i++) {
			monthButtons[i - 1] = new MonthButton(p, this, i, new CerrarPeriodoAction(p, this, i, licencia), new ReopenPeriodAction(p, this, i, licencia));
			add(monthButtons[i - 1], "width 60!");
		}
		// Runs last because it needs every MonthButton and both year actions to exist.
		applyStatus(row.getStatus());
	}

	void applyStatus(String status) {
		ejercicio.setStatus(status);
		statusField.setText(status);
		// A closed year disables all twelve month buttons, whatever each month's own status is.
		boolean abierto = "Abierto".equals(status);
		for (MonthButton b : monthButtons) {
			b.setEnabled(abierto);
		}
		closeButton.refreshEnabled();
		reopenButton.refreshEnabled();
	}

	/**
	 * The month must be 1 to 12: setMonthStatus ignores other values, but monthButtons[month - 1]
	 * would then throw ArrayIndexOutOfBoundsException.
	 */
	void applyMonthStatus(int month, String status) {
		panel.setMonthStatus(this, month, status);
		monthButtons[month - 1].refreshStatus();
	}
}
