/*
 * Form for the SAT trial balance report: three radio buttons choose a month range, the fiscal year
 * end or the whole fiscal year. The generate action turns the year, the chosen mode, the months,
 * the account level and the movement filter into report parameters. updateEndMonths rebuilds the
 * end-month list from the start month so a range cannot run backwards, and the month combos are
 * enabled only in month-range mode.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.facade.reports.DelegatingReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Panel gráfico para generar reportes.
 */
public class SatTrialBalancePanel extends AbstractFormPanel {
	/**
	 * Groups the three mode radios, so selecting one clears the others.
	 */
	ButtonGroup radioGroup;
	JRadioButton monthRangeRadio, yearEndRadio, fullYearRadio;
	/**
	 * levelCombo ids are sent as aNivel and movementCombo ids as tipoMov; the selected year is
	 * cast to Number.
	 */
	JComboBox yearCombo, startMonthCombo, endMonthCombo, levelCombo, movementCombo;

	@Override
	public String getTitle() {
		return "Reportes \u00bb SAT Balanza de Comprobación";
	}

	@Override
	public String getDescription() {
		return "Generar el reporte de la balanza de comprobación utilizando el código agrupador del SAT";
	}

	@Override
	protected JComponent createFormContent() {
		this.radioGroup = new ButtonGroup();
		this.monthRangeRadio = GuiUtils.createRadioButton("Rango de Meses");
		this.yearEndRadio = GuiUtils.createRadioButton("Fin del Ejercicio");
		this.fullYearRadio = GuiUtils.createRadioButton("Del Ejercicio");

		this.yearCombo = GuiUtils.createAutocompletionComboBox();
		this.startMonthCombo = GuiUtils.createAutocompletionComboBox();
		this.endMonthCombo = GuiUtils.createAutocompletionComboBox();
		this.levelCombo = GuiUtils.createComboBox();
		this.movementCombo = GuiUtils.createComboBox();

		// Inicializar
		final Calendar c = DateUtils.getCalendar();
		c.setTime(new Date());
		// Years run from 2014 through the current calendar year, and the last, newest one is
		// preselected.
		for (int i = 2014, limit = c.get(Calendar.YEAR); i <= limit; i++) {
			this.yearCombo.addItem(i);
		}
		this.yearCombo.setSelectedIndex(this.yearCombo.getItemCount() - 1);
		CatalogConstants.fillMonthComboFixed(this.startMonthCombo);
		this.startMonthCombo.setSelectedIndex(0);

		this.levelCombo.addItem(new NamedObject(1, "Todas"));
		this.levelCombo.addItem(new NamedObject(2, "Cuentas de Mayor"));

		this.movementCombo.addItem(new NamedObject(1, "Todas"));
		this.movementCombo.addItem(new NamedObject(2, "Con movimientos"));
		this.movementCombo.addItem(new NamedObject(3, "Saldo actual no igual a cero"));
		this.movementCombo.addItem(new NamedObject(4, "Movimientos y saldo no cero"));
		this.movementCombo.addItem(new NamedObject(5, "Movimientos o saldo no cero"));
		// Index 4 preselects id 5, "Movimientos o saldo no cero".
		this.movementCombo.setSelectedIndex(4);
		final JPanel form = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
		form.add(
				DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"),
				"span, width 100%, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Ejercicio"), "align right");
		form.add(this.yearCombo, "gapleft 10, growx, wrap");
		form.add(this.monthRangeRadio, "align right");
		form.add(this.startMonthCombo, "gapleft 10, growx");
		form.add(this.endMonthCombo, "growx, wrap");
		form.add(GuiUtils.createSimpleLabel());
		form.add(this.yearEndRadio, "gapleft 10");
		form.add(this.fullYearRadio, "wrap");
		form.add(GuiUtils.createSimpleLabel("Nivel Hasta"), "align right");
		form.add(this.levelCombo, "gapleft 10, span 2, growx, wrap");
		form.add(GuiUtils.createSimpleLabel("Tipo de Movimiento"), "align right");
		form.add(this.movementCombo, "gapleft 10, span 2, growx, wrap 30px");
		form.add(GuiUtils.reporteForm(GuiUtils.createButton(new BalanzaGenerarAction(this))), "span 3, align right");
		final BalanzaRefreshListener refreshListener = new BalanzaRefreshListener(this);
		this.radioGroup.add(this.monthRangeRadio);
		this.radioGroup.add(this.yearEndRadio);
		this.radioGroup.add(this.fullYearRadio);
		// Month range is the starting mode. The selections are made before the listeners are
		// attached, so updateMonthRangeEnabled and updateEndMonths below set the initial state
		// directly. Because the start index is 0, this gives twelve end months.
		this.monthRangeRadio.setSelected(true);
		this.monthRangeRadio.addActionListener(refreshListener);
		this.yearEndRadio.addActionListener(refreshListener);
		this.fullYearRadio.addActionListener(refreshListener);
		this.startMonthCombo.addActionListener(new CompareRadioListener(this));
		this.updateMonthRangeEnabled();
		this.updateEndMonths();
		return form;
	}

	/**
	 * Both month combos are editable only in month-range mode, since year-end and whole-year
	 * reports send months as 0.
	 */
	final void updateMonthRangeEnabled() {
		this.startMonthCombo.setEnabled(this.monthRangeRadio.isSelected());
		this.endMonthCombo.setEnabled(this.monthRangeRadio.isSelected());
	}

	// Llena los meses finales a partir del mes inicial seleccionado
	final void updateEndMonths() {
		this.endMonthCombo.removeAllItems();
		// End entries carry zero-based month indices as ids. For example, a start index of 3
		// yields ids 3 to 11, which is nine items. The first is selected, so the range begins as a
		// single month.
		for (int i = this.startMonthCombo.getSelectedIndex(); i <= 11; i++) {
			this.endMonthCombo.addItem(new NamedObject(i, CatalogConstants.monthNameByIndex(i)));
		}
		this.endMonthCombo.setSelectedIndex(0);
	}

	/**
	 * Applies access availability the same way to every input, radios and month combos included.
	 */
	@Override
	protected void reloadData() {
		this.yearCombo.setEnabled(this.getAccessControl().isAvailable());
		this.monthRangeRadio.setEnabled(this.getAccessControl().isAvailable());
		this.yearEndRadio.setEnabled(this.getAccessControl().isAvailable());
		this.fullYearRadio.setEnabled(this.getAccessControl().isAvailable());
		this.startMonthCombo.setEnabled(this.getAccessControl().isAvailable());
		this.endMonthCombo.setEnabled(this.getAccessControl().isAvailable());
		this.levelCombo.setEnabled(this.getAccessControl().isAvailable());
		this.movementCombo.setEnabled(this.getAccessControl().isAvailable());
	}

	void generateReport(final ActionEvent actionEvent) {
		final int ejercicio = ((Number) this.yearCombo.getSelectedItem()).intValue();
		// tipoPol 1: rango de meses, 2: fin del ejercicio, 3: del ejercicio
		int mesDesde = 0, mesHasta = 0, tipoPol = 0;
		if (this.monthRangeRadio.isSelected()) {
			tipoPol = 1;
			mesDesde = ((NamedObject) this.startMonthCombo.getSelectedItem()).getId();
			mesHasta = ((NamedObject) this.endMonthCombo.getSelectedItem()).getId();
		} else {
			if (this.yearEndRadio.isSelected()) {
				tipoPol = 2;
			} else {
				tipoPol = 3;
			}
		}
		// For example, a month range from the start entry with id 3 to end index 5, with level id
		// 2 and movement id 5, gives tipoPol 1, mesDesde 3, mesHasta 5, aNivel 2 and tipoMov 5,
		// alongside reporte and ejercicio.
		final Map<String, Object> parameters = new HashMap<>();
		parameters.put("reporte", "BalanzaComprobacionSat");
		parameters.put("ejercicio", ejercicio);
		parameters.put("mesDesde", mesDesde);
		parameters.put("mesHasta", mesHasta);
		parameters.put("tipoPol", tipoPol);
		parameters.put("aNivel", ((NamedObject) this.levelCombo.getSelectedItem()).getId());
		parameters.put("tipoMov", ((NamedObject) this.movementCombo.getSelectedItem()).getId());
		this.getBean(JasperReportService.class).showAwt(DelegatingReportData.class, parameters);
	}
}
