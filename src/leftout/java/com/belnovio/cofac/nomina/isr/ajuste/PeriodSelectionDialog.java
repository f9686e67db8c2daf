/*
 * Lets the user pick the destination payroll period, within a chosen year, where incidents will be
 * loaded. showFor records the periodicity code, sets the year and fills the period list through
 * reloadPeriods. That reload merges stored or generated periods with the payrolls already
 * calculated, and the year combo's listener is attached in buildPanel for later changes.
 * validateFields accepts only a selected period that has not been calculated, and the getters then
 * give the year and the period id.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accountpicker.PeriodoNominaRenderer;
import com.belnovio.cofac.accountpicker.periodo.PeriodoItem;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.nomina.dialog.BaseDialog;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.report.PeriodoNominaService;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;

import java.awt.Window;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class PeriodSelectionDialog extends BaseDialog {

	PeriodoNominaService service;

	DataService calculoService;

	/**
	 * Periodicity code set by showFor. reloadPeriods filters every query by it, so it must be
	 * assigned before the first reload.
	 */
	String periodicidad;

	JTextField periodoDestinoField;

	ActionEventDisableableComboBox anioComboBox;

	JComboBox periodoComboBox;

	public PeriodSelectionDialog(Window parent, PeriodoNominaService service,
			DataService calculoService) {
		super(parent);
		this.service = service;
		this.calculoService = calculoService;

		setTitle("Seleccionar Periodo");
		setHeader("Seleccionar Periodo");
		setDescription("Indique el periodo a donde se cargarán las incidencias");
	}

	@Override
	protected JComponent buildPanel() {
		periodoDestinoField = GuiUtils.createTextField();

		anioComboBox = new ActionEventDisableableComboBox(false);
		periodoComboBox = GuiUtils.createComboBox();

		// The year list runs from 2014 through the year after AnioConfig.anioActual, inclusive.
		for (int i = 2014; i <= AnioConfig.anioActual + 1; i++) {
			anioComboBox.addItem(i);
		}

		periodoComboBox.setRenderer(new PeriodoNominaRenderer());

		JPanel panel = new JPanel(
				new MigLayout("insets 10", "[150!]10[100!]10[240!]"));
		panel.add(GuiUtils.createSimpleLabel("Periodo Destino"), "wrap");

		panel.add(GuiUtils.setReadOnly(periodoDestinoField), "growx");
		panel.add(anioComboBox, "growx");
		panel.add(periodoComboBox, "growx, wrap 20");

		panel.add(buttonPanel(), "span, align center");

		this.anioComboBox.addActionListener(new ToggleActionListener(this));
		return panel;
	}

	final void reloadPeriods() {
		int anio = (Integer) anioComboBox.getSelectedItem();

		// Periods are taken from storage first, ordered by period number. Generated periods are
		// used only when storage has none for this periodicity and year.
		List<PeriodoNominaDto> periodos = calculoService.findPeriodoNomina(
				FilterFactory.toList(new Filter[] { FilterFactory.eq("e.periodicidad",
						periodicidad), FilterFactory.eq("e.anio", anio) }),
				Order.toList(new Order[] { Order.asc("e.periodo") }), -1, -1);

		if (periodos.size() == 0) {
			periodos = service.generatePeriodos(FilterFactory.toList(new Filter[] {
					FilterFactory.eq("e.periodicidad", periodicidad),
					FilterFactory.eq("e.anio", anio) }),
					Order.toList(new Order[] { Order.asc("e.periodo") }), -1, -1);
		}

		List<CalculoNominaDto> calculados = calculoService.findCalculoNomina(
				FilterFactory.toList(new Filter[] {
						FilterFactory.eq("e.periodicidad", periodicidad),
						FilterFactory.eq("e.anio", anio) }),
				Order.toList(new Order[] { Order.asc("e.periodo") }), -1, -1);

		// Keys calculated payrolls by period number so each period item is paired with its
		// calculation, or with null if it has none. If two share a number, the later one in the
		// list wins.
		Map<Integer, CalculoNominaDto> calculadosMap = new HashMap<Integer, CalculoNominaDto>();
		for (CalculoNominaDto calculado : calculados) {
			calculadosMap.put(calculado.getPeriodo(), calculado);
		}

		periodoComboBox.removeAllItems();

		for (PeriodoNominaDto periodo : periodos) {
			PeriodoItem item = new PeriodoItem(
					calculadosMap.get(periodo.getPeriodo()), periodo);
			periodoComboBox.addItem(item);
		}

		// period 60 is the year-end bonus
		periodoComboBox.addItem(new PeriodoItem(
				calculadosMap.get(60),
				new NamedObject(60, "Aguinaldo"),
				null, null));

		// preselect the period that follows the last calculated one
		int nextCalculo = -1;
		// Starts at the second-to-last item so the appended bonus entry is never the anchor.
		// Example: with regular periods 1 to 24 at indexes 0 to 23 and periods up to 5 calculated,
		// index 4 is found and index 5 (period 6) is selected. With nothing calculated the index
		// stays -1 and no item is selected.
		for (int i = periodoComboBox.getItemCount() - 2; i >= 0; i--) {
			PeriodoItem item = (PeriodoItem) periodoComboBox.getItemAt(i);
			if (item.isCalculado()) {
				nextCalculo = i + 1;
				break;
			}
		}

		periodoComboBox.setSelectedIndex(nextCalculo);
	}

	public boolean showFor(String code, int anio) {
		clearFields();
		this.periodicidad = code;

		periodoDestinoField.setText(code);
		// The year is set with the combo's events switched off, and the list is then reloaded once
		// directly. That reload happens after periodicidad is stored, because the reload reads it.
		anioComboBox.setEventEnabled(false);
		anioComboBox.setSelectedItem(anio);
		reloadPeriods();
		anioComboBox.setEventEnabled(true);

		return accepted();
	}

	public int getAnio() {
		return (Integer) anioComboBox.getSelectedItem();
	}

	public int getSelectedPeriodoId() {
		return ((PeriodoItem) periodoComboBox.getSelectedItem())
				.getPeriodoNomina().getId();
	}

	@Override
	public void validateFields() {
		if (periodoComboBox.getSelectedItem() == null) {
			throw new RuntimeException("Seleccione un periodo válido");
		}

		// A period whose payroll already exists cannot be the destination, even if the user picked
		// it by hand.
		if (((PeriodoItem) periodoComboBox.getSelectedItem()).isCalculado()) {
			throw new RuntimeException("El periodo destino ya fue calculado");
		}
	}

}
