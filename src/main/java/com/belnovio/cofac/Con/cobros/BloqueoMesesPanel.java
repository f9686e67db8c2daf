/*
 * Lets a user close or reopen whole fiscal years and single months, so that new income and expense
 * records are blocked in closed periods. createFormContent builds a header row and a combo for how
 * many years to list. A change in that combo, or a call to reloadData, runs buildYearRows, which
 * asks the record service for that many year statuses and adds one YearRowPanel per year. Each
 * row's actions call back into closeYear, reopenYear, closeMonth and reopenMonth. These call the
 * service and then update the row's shared StatusEjercicioDto through applyStatus or
 * applyMonthStatus, while getMonthStatus and setMonthStatus map month numbers 1 to 12 onto that
 * DTO's per-month fields.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.GuiUtils;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class BloqueoMesesPanel extends AbstractFormPanel {
	/**
	 * Holds the Integer items 1 to 15, the number of years to list.
	 */
	ActionEventDisableableComboBox yearCombo;
	JPanel monthsPanel;

	@Override
	public String getTitle() {
		return "Bancos » Bloqueo de Meses";
	}

	@Override
	public String getDescription() {
		return "Bloquea la creación de ingresos/egresos para los meses indicados";
	}

	@Override
	protected JComponent createFormContent() {
		yearCombo = new ActionEventDisableableComboBox(false);
		for (int i = 1; i <= 15; i++) {
			yearCombo.addItem(i);
		}
		// Index 3 preselects 4 years; the listener is only attached further down, so this
		// selection does not build any rows yet.
		yearCombo.setSelectedIndex(3);
		monthsPanel = new JPanel();

		// These column widths must match the layout in YearRowPanel so the headers line up: 30 px
		// id, 60 px status, two 28 px buttons, a 15 px gap, then twelve 60 px month columns.
		JPanel commands = new JPanel(new MigLayout("insets 0", "[30!][60!][28!][28!]15[60!][60!][60!][60!][60!][60!][60!][60!][60!][60!][60!][60!]"));
		commands.add(GuiUtils.createSimpleLabel());
		commands.add(GuiUtils.createBoldLabel("Ejercicio"), "align center");
		// The blank label spans both button columns so that the month headers start in the fifth
		// column.
		commands.add(GuiUtils.createSimpleLabel(), "span 2");
		commands.add(GuiUtils.createBoldLabel("ENE"), "align center");
		commands.add(GuiUtils.createBoldLabel("FEB"), "align center");
		commands.add(GuiUtils.createBoldLabel("MAR"), "align center");
		commands.add(GuiUtils.createBoldLabel("ABR"), "align center");
		commands.add(GuiUtils.createBoldLabel("MAY"), "align center");
		commands.add(GuiUtils.createBoldLabel("JUN"), "align center");
		commands.add(GuiUtils.createBoldLabel("JUL"), "align center");
		commands.add(GuiUtils.createBoldLabel("AGO"), "align center");
		commands.add(GuiUtils.createBoldLabel("SEP"), "align center");
		commands.add(GuiUtils.createBoldLabel("OCT"), "align center");
		commands.add(GuiUtils.createBoldLabel("NOV"), "align center");
		commands.add(GuiUtils.createBoldLabel("DIC"), "align center");

		JPanel panel = new JPanel(new MigLayout("insets 10"));
		panel.add(GuiUtils.createSimpleLabel("Número de años a mostrar a partir de este año: "));
		panel.add(yearCombo, "gapleft 10, width 40!, wrap");
		panel.add(commands, "span, align left");
		panel.add(monthsPanel, "span, width 100%, height 100%, grow");

		// Each new selection discards and rebuilds all year rows.
		yearCombo.addActionListener(e -> {
			buildYearRows();
		});
		yearCombo.setEventEnabled(true);

		return panel;
	}

	// Rebuilds one row per fiscal year for the selected number of years.
	private void buildYearRows() {
		// Rows are removed first, so when no context is available the panel is left empty rather
		// than stale.
		monthsPanel.removeAll();
		if (getContext().isAvailable()) {
			Number year = (Number) yearCombo.getSelectedItem();
			LicenciaDto licencia = getSession().getLicencia();
			// For example, with 4 selected this requests 4 year statuses starting from
			// PayrollReport.currentYear, and one row is then added per returned item.
			List<StatusEjercicioDto> ejercicios = getRecordService().listStatusEjercicio(PayrollReport.currentYear, year.intValue());
			monthsPanel.setLayout(new MigLayout("insets 0"));
			for (StatusEjercicioDto row : ejercicios) {
				YearRowPanel panel = new YearRowPanel(this, row, licencia);
				monthsPanel.add(panel, "align left, wrap");
			}
		}
		// Forces the rebuilt children to be laid out and repainted.
		monthsPanel.updateUI();
	}

	@Override
	protected void reloadData() {
		// Disables the combo when no context is available; buildYearRows then leaves the grid
		// empty.
		yearCombo.setEnabled(getContext().isAvailable());
		buildYearRows();
	}

	/**
	 * Asks for confirmation first; Cancel or closing the dialog leaves both the service and the
	 * row untouched. On OK it calls cancelStatusPeriodo with the year id and then
	 * applyStatus("Cerrado"), which disables the month buttons and flips the year buttons.
	 */
	void closeYear(YearRowPanel row) {
		if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea cerrar y bloquear el año indicado?", "Confirmar", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		getRecordService().cancelStatusPeriodo(row.ejercicio.getId());
		row.applyStatus("Cerrado");
	}

	/**
	 * Same confirm-then-apply flow as closeYear: it calls findCodigoEjercicio with the year id and
	 * then marks the row "Abierto", which re-enables its month buttons.
	 */
	void reopenYear(YearRowPanel row) {
		if (JOptionPane.showConfirmDialog(getWindow(), "Al reabrir el año se permitirán las modificaciones al mismo, ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		getRecordService().findCodigoEjercicio(row.ejercicio.getId());
		row.applyStatus("Abierto");
	}

	/**
	 * No confirmation is asked for a single month; the service call comes first and then the month
	 * button's text and actions are refreshed.
	 */
	void closeMonth(YearRowPanel row, int month) {
		getRecordService().findNombreEjercicio(row.ejercicio.getId(), month);
		row.applyMonthStatus(month, "Cerrado");
	}

	/**
	 * Mirrors closeMonth, passing the id and month to findDescripcionEjercicio and then marking
	 * the month "Abierto".
	 */
	void reopenMonth(YearRowPanel row, int month) {
		getRecordService().findDescripcionEjercicio(row.ejercicio.getId(), month);
		row.applyMonthStatus(month, "Abierto");
	}

	/**
	 * Returns null for a month outside 1 to 12; callers compare the result with "Abierto", so
	 * CerrarPeriodoAction stays disabled in that case.
	 */
	String getMonthStatus(YearRowPanel row, int month) {
		switch (month) {
		case 1:
			return row.ejercicio.getEne();
		case 2:
			return row.ejercicio.getFeb();
		case 3:
			return row.ejercicio.getMar();
		case 4:
			return row.ejercicio.getAbr();
		case 5:
			return row.ejercicio.getMay();
		case 6:
			return row.ejercicio.getJun();
		case 7:
			return row.ejercicio.getJul();
		case 8:
			return row.ejercicio.getAgo();
		case 9:
			return row.ejercicio.getSep();
		case 10:
			return row.ejercicio.getOct();
		case 11:
			return row.ejercicio.getNov();
		case 12:
			return row.ejercicio.getDic();
		default:
			return null;
		}
	}

	/**
	 * A month outside 1 to 12 matches no case and is ignored without changing the DTO.
	 */
	void setMonthStatus(YearRowPanel row, int month, String status) {
		switch (month) {
		case 1:
			row.ejercicio.setEne(status);
			break;
		case 2:
			row.ejercicio.setFeb(status);
			break;
		case 3:
			row.ejercicio.setMar(status);
			break;
		case 4:
			row.ejercicio.setAbr(status);
			break;
		case 5:
			row.ejercicio.setMay(status);
			break;
		case 6:
			row.ejercicio.setJun(status);
			break;
		case 7:
			row.ejercicio.setJul(status);
			break;
		case 8:
			row.ejercicio.setAgo(status);
			break;
		case 9:
			row.ejercicio.setSep(status);
			break;
		case 10:
			row.ejercicio.setOct(status);
			break;
		case 11:
			row.ejercicio.setNov(status);
			break;
		case 12:
			row.ejercicio.setDic(status);
			break;
		}
	}
}
