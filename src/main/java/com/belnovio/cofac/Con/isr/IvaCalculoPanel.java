/*
 * Shows and computes a company's monthly IVA worksheet for a chosen year, with one column per
 * month and a totals column. The year combo box drives buildTable, which loads the stored monthly
 * results, builds one MonthlyTaxRow per month and lays their fields out as a grid split across
 * three scroll panes that move together. calculateMonth pulls the month's CFDI figures from the
 * catalog DAO and derives the creditable and payable IVA. It then writes them into the row, stores
 * the row as JSON and refreshes the totals column through recalcTotals. The Excel export, the
 * per-month report and the save of user-entered amounts read the same rows, so monthRows and
 * totalRow are the state every action shares.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;
import java.time.Month;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONObject;

import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.facade.reports.MonthlyTaxReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;

/**
 * Extends AbstractFormPanel, which calls the title, description, form content and reload hooks
 * overridden here, and whose inherited getters supply the DAO, services and window used
 * throughout.
 */
public class IvaCalculoPanel extends AbstractFormPanel{

	/**
	 * Holds Integer years. Every method that needs the year casts the selected item to Number, so
	 * only numeric items may be added.
	 */
	JComboBox yearCombo;
	JPanel monthsPanel;
	/**
	 * topScroll and leftScroll hide both scroll bars and are moved only by syncTopScroll and
	 * syncLeftScroll, which follow dataScroll's viewport. buildTable replaces all three each time
	 * it runs.
	 */
	JScrollPane topScroll,leftScroll,dataScroll;
	/**
	 * One entry per Month, refilled by buildTable on every rebuild and cleared by reloadData.
	 * calculateMonth also reads the previous month's entry to check whether that month was ever
	 * calculated.
	 */
	Map<Month, MonthlyTaxRow> monthRows = new HashMap<>();
	/**
	 * Column of annual sums. It is built with no month, no closed-month map, status 0 and no
	 * stored values, and only recalcTotals writes its amount fields.
	 */
	MonthlyTaxRow totalRow;
	
	
	@Override
	public String getTitle() {
		return "Impuestos » Cálculo de IVA";
	}

	@Override
	public String getDescription() {
		return "Cálculo directo de los CFDI's de IVA (Impuesto al Valor Agregado)";
	}

	@Override
	protected JComponent createFormContent() {
		yearCombo = GuiUtils.createAutocompletionComboBox();
		YearMonth current = YearMonth.now();
		// Offers every year from 2014 through the current year, newest first; range excludes its
		// upper bound, hence the +1.
		IntStream.range(2014, current.getYear()+1).boxed().sorted(Comparator.reverseOrder()).forEach(i->yearCombo.addItem(i));
		// The list runs current year, then current minus one, and so on, so in January index 1
		// selects the previous year and in any other month index 0 selects the current one. This
		// selection happens before the listener below is attached, so it does not build the grid;
		// reloadData does that.
		yearCombo.setSelectedIndex(current.getMonth()==Month.JANUARY?1:0);
		
		// Three columns hold the year combo, the export button and the note that takes the
		// remaining width. The second row holds monthsPanel spanning all columns.
		var root = new JPanel(new MigLayout("insets 0","[]15[]15[fill,grow]","[]10[fill,grow]"));
		root.add(yearCombo);
		// ExportAnnualSheetAction is given this panel, from which it can reach exportExcel.
		var bt = GuiUtils.reporteForm(GuiUtils.createButton(new ExportAnnualSheetAction(this)));
		root.add(bt);
		root.add(GuiUtils.createBoldLabel("NOTA*: para guardar el impuesto efectivamente pagado, capture la cantidad y presione ENTER"),"wrap");
		monthsPanel = new JPanel(new BorderLayout());
		root.add(monthsPanel, "span, grow");
		// JComboBox fires a DESELECTED event for the old year and a SELECTED one for the new year.
		// Only SELECTED rebuilds; without this check the grid would be built twice per change.
		yearCombo.addItemListener(e->{
			if(e.getStateChange() == ItemEvent.SELECTED) {
				try {
					// The whole grid is replaced rather than updated, so each year change creates
					// new MonthlyTaxRow objects, a new totals row and new scroll panes.
					monthsPanel.removeAll();
					monthsPanel.setLayout(new BorderLayout());
					monthsPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
					monthsPanel.updateUI();
				}catch (Exception ex) {
					ex.printStackTrace();
					JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		return root;
	}

	@Override
	protected void reloadData() {
		// Without a selected company the combo is disabled and buildContentOrMessage is not
		// called, leaving the panel empty.
		yearCombo.setEnabled(getEmpresaContext().hasCompanySelected());
		// Clearing here drops the rows of a previous company before any rebuild. The year listener
		// does not clear, but buildTable overwrites all twelve entries anyway.
		monthRows.clear();
		monthsPanel.removeAll();;
		monthsPanel.setLayout(new BorderLayout());
		if(getEmpresaContext().hasCompanySelected())
			monthsPanel.add(buildContentOrMessage(), BorderLayout.CENTER);
		// updateUI is called after swapping children so the panel lays out and repaints the new
		// content.
		monthsPanel.updateUI();
	}

	/**
	 * Chooses between the grid and a configuration warning by checking whether fourteen catalog
	 * keys exist. Nothing else is read, so the choice depends only on catalog configuration, not
	 * on the selected year.
	 */
	private JPanel buildContentOrMessage(){
		boolean ventas = getCatalogoDao().existePorClave("__322__");
		boolean ventas13 = getCatalogoDao().existePorClave("__321__");
		boolean ventas10 = getCatalogoDao().existePorClave("__320__");
		boolean ventasexe = getCatalogoDao().existePorClave("__325__");
		boolean ventasreem = getCatalogoDao().existePorClave("__331__");
		boolean ventasNeto = getCatalogoDao().existePorClave("__347__");
		boolean comprasAfecSa = getCatalogoDao().existePorClave("__335__");
		boolean comprasAfecAdm = getCatalogoDao().existePorClave("__350__");
		boolean comprasAfecGastos = getCatalogoDao().existePorClave("__333__");
		boolean comprasNoAfec = getCatalogoDao().existePorClave("__348__");
		boolean comprasDed = getCatalogoDao().existePorClave("__336__");
		boolean comprasInv = getCatalogoDao().existePorClave("__352__");
		boolean comprasAfecSubs = getCatalogoDao().existePorClave("__334__");
		boolean comprasAfecSubsIva = getCatalogoDao().existePorClave("__351__");

		// needs a configured income activity whose IVA is not marked for use in ISR
		if((ventas || ventas13 || ventas10 || ventasexe) &&
				!((!ventasreem || ventasNeto) &&
				(!comprasAfecSa || comprasAfecAdm) &&
				(!comprasAfecGastos || comprasNoAfec) &&
				(!comprasDed || comprasInv) &&
				(!comprasAfecSubs || comprasAfecSubsIva))) {
			// Reached when at least one of the first four keys exists and at least one of the five
			// pairs has its first key present without its second. For example, ventasreem true
			// with ventasNeto false breaks that pair, so the negated conjunction is true. If every
			// pair holds, the warning is shown even when income keys exist.
			return buildTable();
		}else {
			// Built fresh on each call. Its four labels state what must be configured before the
			// grid can appear.
			var warning = new JPanel(new MigLayout());
			warning.add(GuiUtils.createBoldSizedLabel("El impuesto de IVA no está configurado", 24), "gapleft 50, gaptop 50, wrap");
			warning.add(GuiUtils.createBoldSizedLabel("Calcular directo de los CFDIs", 24), "gapleft 50, gaptop 50, wrap");
			warning.add(GuiUtils.createBoldSizedLabel("Debe tener ingresos por act empresarial, servicios profesionales, arrendamiento o persona moral directo de CFDI's", 24), "gapleft 50, gaptop 10, wrap");
			warning.add(GuiUtils.createBoldSizedLabel("El IVA por éstas actividades no debe estar marcado para utilizarse en ISR", 24), "gapleft 50, gaptop 10");
			return warning;
		}
	}
	
	/**
	 * Builds the year grid into three panels that must keep the same line order. months holds the
	 * calculate buttons, print buttons and status labels; descr holds a label and sign per line;
	 * vals holds thirteen amount fields per line. It then wraps them in scroll panes and fills the
	 * totals column.
	 */
	private JPanel buildTable() {
		// The year is read here at build time. calculateMonth, showMonthReport and exportExcel
		// read the combo again later, which matches because every year change rebuilds the grid.
		int year = ((Number)yearCombo.getSelectedItem()).intValue();
		// Only the first returned record is used to derive each month's closed state. An empty
		// result makes get(0) throw, which the year listener turns into an error dialog.
		var listExercises = getRecordService().listStatusEjercicio(year,1);
		// Maps each month to whether it carries the status Cerrado. The map goes to every row and
		// later chooses the export's status colours.
		Map<Month, Boolean> blockedByMonth = CfdiReportUtils.monthStatusByMonth(listExercises.get(0), "Cerrado");
		// Both flags are read once per build and passed to every row, including the totals row.
		boolean useRep = getCatalogoDao().existePorClave("__326__");
		boolean useBalanceCat = getCatalogoDao().existePorClave("__321__");
		// The license is fetched once and shared by all twelve calculate actions.
		LicenciaDto licencia = getLicenseService().getLicencia();
		List<CalculoImpuestosDto> list = getCatalogoDao().calcularImpuestos(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.aplicapara", "IVA"), FilterFactory.eq("e.anio", year)}));
		// Keyed by period name so each month finds its record through
		// CatalogConstants.monthNameByMonth. If two records share a period, the later one in the
		// list wins.
		Map<String, CalculoImpuestosDto> parsed = new HashMap<>();
		for(CalculoImpuestosDto it:list)
			parsed.put(it.getPeriodicidad(), it);
	
		// Thirteen 85-pixel columns, for twelve months and the total, are separated by 15-pixel
		// gaps, plus a 30-pixel tail column. vals repeats the same thirteen widths so header cells
		// sit above their data columns.
		var months = new JPanel(new MigLayout("insets 0 5 0 0","[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!][30!]"));
		// Each line has two columns: a 190-pixel label and a 20-pixel sign field. wrap 2 starts a
		// new line after each pair, so every label and sign pair matches one vals line.
		var descr = new JPanel(new MigLayout("insets 5, wrap 2","[190!]0[20!]"));
		var vals = new JPanel(new MigLayout("insets 5","[85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!] 15 [85!]"));
		
		for(Month month:Month.values()) {
			CalculoImpuestosDto item = parsed.get(CatalogConstants.monthNameByMonth(month));
			// calcStatus is the stored record's id, or 0 when the month has no record. Later
			// methods treat 0 as not calculated and use any other value as the record to update.
			int calcStatus = item != null ? item.getId() : 0;
			// With no record, null is passed to parseJsonOrEmpty, so the row is built from
			// whatever that helper returns for a missing note.
			JSONObject values = VentaJsonUtils.parseJsonOrEmpty(item != null ? item.getValores() : null);
			MonthlyTaxRow row = new MonthlyTaxRow(this, month, blockedByMonth, calcStatus, values, useRep, useBalanceCat);
			// CalculateAction2 is bound to this row, so each button acts on exactly its own month.
			var bt = GuiUtils.createButton(new CalculateAction2(this, row, licencia));
			// December's cell ends the header line, so the next loop starts the print-button line.
			months.add(bt,"align c" + (month == Month.DECEMBER ? ", wrap" : ""));
			monthRows.put(month, row);
		}

		// Created after the month rows and before recalcTotals, which writes into it. Its null
		// month keeps it out of monthRows.
		totalRow = new MonthlyTaxRow(this, null, null, 0, null,useRep,useBalanceCat);
		for(Month month:Month.values()) {
			// Second header line: one print action per month row, again wrapping after December.
			// The totals column gets no print button.
			months.add(GuiUtils.createButton(new PeriodPrintAction(this, monthRows.get(month))), "align c" + (month == Month.DECEMBER ? ", wrap" : ""));
		}
		
		// Third header line: each month's status label, then the total's label, which closes the
		// line.
		for(Month month:Month.values())
			months.add(monthRows.get(month).statusLabel, "align c");
		months.add(totalRow.statusLabel, "align c, wrap");
		
		// Each block adds one label and sign to descr and thirteen fields to vals: twelve months,
		// then the total with wrap. Adding or removing a block must touch both panels, or labels
		// shift against their values.
		descr.add(GuiUtils.createSimpleLabel("Ingresos Tasa 16%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).incomeGeneralRate),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.incomeGeneralRate),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Ingresos Tasa 8%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).incomeRate8),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.incomeRate8),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Ingresos Tasa 0%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).incomeZeroRate),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.incomeZeroRate),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Ingresos Exentos"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).incomeExempt),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.incomeExempt),"growx, wrap");

		descr.add(GuiUtils.createSimpleLabel("Ingresos No Objeto"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).incomeNonTaxable),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.incomeNonTaxable),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Devoluciones/Ingresos Tasa 16%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).incomeReturnedGeneral),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.incomeReturnedGeneral),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Devoluciones/Ingresos Tasa 8%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).incomeReturnedRate8),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.incomeReturnedRate8),"growx, wrap");

		// Bold labels mark result lines built from the lines above them, and their sign field
		// shows =.
		descr.add(GuiUtils.createBoldLabel("Ingresos Total"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).incomeTotal),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.incomeTotal),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("IVA Cobrado"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaCollected),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaCollected),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("IVA Devuelto/Cobrado"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaCollectedReturned),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaCollectedReturned),"growx, wrap");
		
		descr.add(GuiUtils.createBoldLabel("IVA Cobrado Total"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaCollectedTotal),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaCollectedTotal),"growx, wrap");

		// Expense lines repeat the layout of the income lines, one block per line.
		descr.add(GuiUtils.createSimpleLabel("Egresos Tasa 16%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).expenseGeneralRate),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.expenseGeneralRate),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Egresos Tasa 8%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).expenseRate8),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.expenseRate8),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Egresos Tasa 0%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).expenseZeroRate),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.expenseZeroRate),"growx, wrap");

		descr.add(GuiUtils.createSimpleLabel("Egresos Exentos"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).expenseExempt),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.expenseExempt),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Egresos No Objeto"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).expenseNonTaxable),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.expenseNonTaxable),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Devoluciones/Egresos Tasa 16%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).expenseReturnedGeneral),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.expenseReturnedGeneral),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("Devoluciones/Egresos Tasa 8%"));	descr.add(createReadOnlyField("+"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).expenseReturnedRate8),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.expenseReturnedRate8),"growx, wrap");
		
		descr.add(GuiUtils.createBoldLabel("Egresos Total"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).expenseTotal),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.expenseTotal),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("IVA Pagado"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaPaid),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaPaid),"growx, wrap");
		
		descr.add(GuiUtils.createSimpleLabel("IVA Devuelto/Pagado"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaPaidReturned),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaPaidReturned),"growx, wrap");
		
		descr.add(GuiUtils.createBoldLabel("IVA Pagado Total"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaPaidTotal),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaPaidTotal),"growx, wrap");
		
		// This line shows the ratio computed by calculateMonth, which is 1 for a month with no
		// exempt or non-object income.
		descr.add(GuiUtils.createSimpleLabel("Proporción IVA (Art 5 LIVA)"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaProportion),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaProportion),"growx, wrap");
		
		descr.add(GuiUtils.createBoldLabel("IVA Acreditable"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaCreditable),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaCreditable),"growx, wrap");
		
		// IVA Retenido is the only line shown with a minus sign in the grid.
		descr.add(GuiUtils.createSimpleLabel("IVA Retenido"));	descr.add(createReadOnlyField("-"),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaWithheld),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaWithheld),"growx, wrap");
		
		descr.add(GuiUtils.createBoldLabel("IVA Determinado"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaDetermined),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaDetermined),"growx, wrap");
		
		// Unlike the computed lines, the month fields here are not made read-only. Values typed
		// into them are read back by calculateMonth when it works out the month's balance, while
		// the total stays read-only.
		descr.add(GuiUtils.createSimpleLabel("Acreditar con IVA a Favor"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(monthRows.get(month).ivaRefundRequested,"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaRefundRequested),"growx, wrap");
		
		// Also editable per month, and also read by calculateMonth together with the refund amount
		// in the balance step.
		descr.add(GuiUtils.createSimpleLabel("Otros Impuestos a Favor"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(monthRows.get(month).otherTaxesCompensated,"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.otherTaxesCompensated),"growx, wrap");
		
		descr.add(GuiUtils.createBoldLabel("IVA a Favor"));	descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaInFavor),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaInFavor),"growx, wrap");
		
		descr.add(GuiUtils.createBoldLabel("IVA a Cargo"));		descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaDue),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaDue),"growx, wrap");
		
		// Editable per month. calculateMonth never writes this field, so it keeps what the row
		// loaded or what the user typed, and saveMonth stores the row's JSON as it stands.
		descr.add(GuiUtils.createSimpleLabel("IVA Efectivamente Pagado"));		descr.add(createReadOnlyField("="),"w 15!");
		for(Month month:Month.values()) {
			vals.add(monthRows.get(month).taxPaid,"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.taxPaid),"growx, wrap");

		descr.add(GuiUtils.createSimpleLabel("IVA Que Retuve"));		descr.add(createReadOnlyField("="),"w 15!, wrap 47");
		for(Month month:Month.values()) {
			vals.add(GuiUtils.setReadOnly(monthRows.get(month).ivaWithheldByMe),"growx");
		}
		vals.add(GuiUtils.setReadOnly(totalRow.ivaWithheldByMe),"growx, wrap");
		
		// Empty borders keep header and data columns at the same offsets so they line up.
		months.setBorder(BorderFactory.createEmptyBorder());
		vals.setBorder(BorderFactory.createEmptyBorder());
		
		// The header and label panes show no scroll bars; they move only through syncTopScroll and
		// syncLeftScroll.
		topScroll = GuiUtils.createNoBorderScroll(months);
		topScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		topScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

		leftScroll = GuiUtils.createNoBorderScroll(descr);
		leftScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		leftScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		
		dataScroll = GuiUtils.createNoBorderScroll(vals);
		// Scrolls 16 pixels per wheel notch or arrow click instead of the scroll bar's default
		// step.
		dataScroll.getVerticalScrollBar().setUnitIncrement(16);
		
		// The 190-pixel first column matches descr's label column, so the title sits above the
		// labels. The second row takes the remaining height for the grid.
		var root = new JPanel(new MigLayout("insets 0","[190!][fill,grow]","[][fill,grow]"));
		root.add(GuiUtils.createBoldSizedLabel("IVA", 24));
		root.add(topScroll, "h 73!, wrap");
		root.add(leftScroll, "top");
		root.add(dataScroll, "top, grow");
		// Both listeners are given this panel, whose package-level sync methods move the header
		// and label panes.
		dataScroll.getHorizontalScrollBar().addAdjustmentListener(new ReportScrollListener(this));
		dataScroll.getVerticalScrollBar().addAdjustmentListener(new ScrollTotalsListener(this));
		// Fills the totals column from the loaded month values. It must follow the month loops
		// because it reads every monthRows entry.
		recalcTotals();
		
		return root;
	}
	
	/**
	 * Builds the narrow sign cell (+, - or =) beside each label. It is not focusable, so tabbing
	 * skips it.
	 */
	private JComponent createReadOnlyField(String text) {
		var textField = GuiUtils.createTextField();
		textField.setText(text);
		// One column keeps the field narrow; the w 15! constraint at each add fixes its width to
		// 15 pixels.
		textField.setColumns(1);
		GuiUtils.setNotFocusable(textField);
		return GuiUtils.setReadOnly(textField);
	}
	
	/**
	 * Copies dataScroll's horizontal offset into the header pane and pins its vertical offset at
	 * 0, so buttons and status labels stay above their month's values while the grid scrolls
	 * sideways. Example: a data view at x 300 puts the header view at (300, 0).
	 */
	final void syncTopScroll() {
		Point dataPos = dataScroll.getViewport().getViewPosition();
		Point newPos = new Point(dataPos.x, 0);
		topScroll.getViewport().setViewPosition(newPos);
	}
	
	/**
	 * The vertical counterpart of syncTopScroll: labels follow dataScroll's y offset while staying
	 * at x 0.
	 */
	final void syncLeftScroll() {
		Point dataPos = dataScroll.getViewport().getViewPosition();
		Point newPos = new Point(0, dataPos.y);
		leftScroll.getViewport().setViewPosition(newPos);
	}
	
	/**
	 * Sums each field across the twelve month rows and writes each sum into the matching totalRow
	 * field. It reads through getValue, so it reflects what the rows show at call time, including
	 * values typed into editable fields. It needs every month present in monthRows.
	 */
	private void recalcTotals() {
		// Each accumulator starts at NumericUtils.ZERO and maps one-to-one onto a totalRow field
		// below.
		BigDecimal ingresos16=NumericUtils.ZERO,ingresos8=NumericUtils.ZERO,ingresos0=NumericUtils.ZERO,ingresosEx=NumericUtils.ZERO,ingresosNoObj=NumericUtils.ZERO,
			ingresosDev16=NumericUtils.ZERO,ingresosDev8=NumericUtils.ZERO,totalIngresos=NumericUtils.ZERO,
			ivaCobrado16=NumericUtils.ZERO,ivaDevuelto16=NumericUtils.ZERO,
			ivaTotalCobrado=NumericUtils.ZERO,
			gastos16=NumericUtils.ZERO,gastos8=NumericUtils.ZERO,gastos0=NumericUtils.ZERO,gastosEx=NumericUtils.ZERO,gastosNoObj=NumericUtils.ZERO,
			gastosDev16=NumericUtils.ZERO,gastosDev8=NumericUtils.ZERO,totalGastos=NumericUtils.ZERO,
			ivaPagado16=NumericUtils.ZERO,ivaDevPagado16=NumericUtils.ZERO,
			ivaTotalPagado=NumericUtils.ZERO,ivaProporcion=NumericUtils.ZERO,ivaAcreditable=NumericUtils.ZERO,
			ivaRetenido=NumericUtils.ZERO,ivaDeterminado=NumericUtils.ZERO,solicitadoDevolucion=NumericUtils.ZERO,
			otrosImptosFavor=NumericUtils.ZERO,ivaFavor=NumericUtils.ZERO,ivaPagar=NumericUtils.ZERO,ivaEfectivamentePagado=NumericUtils.ZERO,
			ivaQueMeRetuvieron=NumericUtils.ZERO;
		// Month.values() runs January to December. On each pass sumAmounts gets the running total
		// and the field's current value.
		for(Month month:Month.values()) {
			var row = monthRows.get(month);
			ingresos16 = CfdiReportUtils.sumAmounts(ingresos16, row.incomeGeneralRate.getValue());
			ingresos8 = CfdiReportUtils.sumAmounts(ingresos8, row.incomeRate8.getValue());
			ingresos0 = CfdiReportUtils.sumAmounts(ingresos0, row.incomeZeroRate.getValue());
			ingresosEx = CfdiReportUtils.sumAmounts(ingresosEx, row.incomeExempt.getValue());
			ingresosNoObj = CfdiReportUtils.sumAmounts(ingresosNoObj, row.incomeNonTaxable.getValue());
			ingresosDev16 = CfdiReportUtils.sumAmounts(ingresosDev16, row.incomeReturnedGeneral.getValue());
			ingresosDev8 = CfdiReportUtils.sumAmounts(ingresosDev8, row.incomeReturnedRate8.getValue());
			totalIngresos = CfdiReportUtils.sumAmounts(totalIngresos, row.incomeTotal.getValue());
			ivaCobrado16 = CfdiReportUtils.sumAmounts(ivaCobrado16, row.ivaCollected.getValue());
			ivaDevuelto16 = CfdiReportUtils.sumAmounts(ivaDevuelto16, row.ivaCollectedReturned.getValue());
			ivaTotalCobrado = CfdiReportUtils.sumAmounts(ivaTotalCobrado, row.ivaCollectedTotal.getValue());
			gastos16 = CfdiReportUtils.sumAmounts(gastos16, row.expenseGeneralRate.getValue());
			gastos8 = CfdiReportUtils.sumAmounts(gastos8, row.expenseRate8.getValue());
			gastos0 = CfdiReportUtils.sumAmounts(gastos0, row.expenseZeroRate.getValue());
			gastosEx = CfdiReportUtils.sumAmounts(gastosEx, row.expenseExempt.getValue());
			gastosNoObj = CfdiReportUtils.sumAmounts(gastosNoObj, row.expenseNonTaxable.getValue());
			gastosDev16 = CfdiReportUtils.sumAmounts(gastosDev16, row.expenseReturnedGeneral.getValue());
			gastosDev8 = CfdiReportUtils.sumAmounts(gastosDev8, row.expenseReturnedRate8.getValue());
			totalGastos = CfdiReportUtils.sumAmounts(totalGastos, row.expenseTotal.getValue());
			ivaPagado16 = CfdiReportUtils.sumAmounts(ivaPagado16, row.ivaPaid.getValue());
			ivaDevPagado16 = CfdiReportUtils.sumAmounts(ivaDevPagado16, row.ivaPaidReturned.getValue());
			ivaTotalPagado = CfdiReportUtils.sumAmounts(ivaTotalPagado, row.ivaPaidTotal.getValue());
			ivaProporcion = CfdiReportUtils.sumAmounts(ivaProporcion, row.ivaProportion.getValue());
			ivaAcreditable = CfdiReportUtils.sumAmounts(ivaAcreditable, row.ivaCreditable.getValue());
			ivaRetenido = CfdiReportUtils.sumAmounts(ivaRetenido, row.ivaWithheld.getValue());
			ivaDeterminado = CfdiReportUtils.sumAmounts(ivaDeterminado, row.ivaDetermined.getValue());
			solicitadoDevolucion = CfdiReportUtils.sumAmounts(solicitadoDevolucion, row.ivaRefundRequested.getValue());
			otrosImptosFavor = CfdiReportUtils.sumAmounts(otrosImptosFavor, row.otherTaxesCompensated.getValue());
			ivaFavor = CfdiReportUtils.sumAmounts(ivaFavor, row.ivaInFavor.getValue());
			ivaPagar = CfdiReportUtils.sumAmounts(ivaPagar, row.ivaDue.getValue());
			ivaEfectivamentePagado = CfdiReportUtils.sumAmounts(ivaEfectivamentePagado, row.taxPaid.getValue());
			ivaQueMeRetuvieron = CfdiReportUtils.sumAmounts(ivaQueMeRetuvieron, row.ivaWithheldByMe.getValue());
		}
		// The totals are written only after all twelve months have been read, so a failure on any
		// month leaves the previous totals in place.
		totalRow.incomeGeneralRate.setValue(ingresos16);
		totalRow.incomeRate8.setValue(ingresos8);
		totalRow.incomeZeroRate.setValue(ingresos0);
		totalRow.incomeExempt.setValue(ingresosEx);
		totalRow.incomeNonTaxable.setValue(ingresosNoObj);
		totalRow.incomeReturnedGeneral.setValue(ingresosDev16);
		totalRow.incomeReturnedRate8.setValue(ingresosDev8);
		totalRow.incomeTotal.setValue(totalIngresos);
		totalRow.ivaCollected.setValue(ivaCobrado16);
		totalRow.ivaCollectedReturned.setValue(ivaDevuelto16);
		totalRow.ivaCollectedTotal.setValue(ivaTotalCobrado);
		totalRow.expenseGeneralRate.setValue(gastos16);
		totalRow.expenseRate8.setValue(gastos8);
		totalRow.expenseZeroRate.setValue(gastos0);
		totalRow.expenseExempt.setValue(gastosEx);
		totalRow.expenseNonTaxable.setValue(gastosNoObj);
		totalRow.expenseReturnedGeneral.setValue(gastosDev16);
		totalRow.expenseReturnedRate8.setValue(gastosDev8);
		totalRow.expenseTotal.setValue(totalGastos);
		totalRow.ivaPaid.setValue(ivaPagado16);
		totalRow.ivaPaidReturned.setValue(ivaDevPagado16);
		totalRow.ivaPaidTotal.setValue(ivaTotalPagado);
		totalRow.ivaProportion.setValue(ivaProporcion);
		totalRow.ivaCreditable.setValue(ivaAcreditable);
		totalRow.ivaWithheld.setValue(ivaRetenido);
		totalRow.ivaDetermined.setValue(ivaDeterminado);
		totalRow.ivaRefundRequested.setValue(solicitadoDevolucion);
		totalRow.otherTaxesCompensated.setValue(otrosImptosFavor);
		totalRow.ivaInFavor.setValue(ivaFavor);
		totalRow.ivaDue.setValue(ivaPagar);
		totalRow.taxPaid.setValue(ivaEfectivamentePagado);
		totalRow.ivaWithheldByMe.setValue(ivaQueMeRetuvieron);
	}
	
	/**
	 * Writes the grid as shown into a new XLSX workbook and opens it. The single sheet has a
	 * company header, a status row, then one row per grid line with label, sign, twelve month
	 * amounts and the total. Amounts come from the Swing fields through readFieldAmount, so
	 * unsaved edits appear too.
	 */
	final void exportExcel() {
		// The year appears only in the subtitle; the amounts come from the rows currently
		// displayed.
		int year = ((Number)yearCombo.getSelectedItem()).intValue();
		EmpresaDto company = getCompanyService().findEmpresa(getEmpresaContext().getEmpresaId());
		Workbook wb = ExcelHelper.createXlsxWorkbook();
		// All seven fonts are Arial 10 and differ only in weight and colour. Each style below
		// pairs one of them with an alignment or the currency format.
		var mainFont = ExcelHelper.createFont(wb, "Arial", 10, true, false);
		var mainFont2 = ExcelHelper.createFont(wb, "Arial", 10, false, false);
		var mainFont3 = ExcelHelper.createFont(wb, "Arial", 10, true, false);
		mainFont3.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
		var mainFont4 = ExcelHelper.createFont(wb, "Arial", 10, false, false);
		mainFont4.setColor(HSSFColor.HSSFColorPredefined.BLUE.getIndex());
		var mainFont7 = ExcelHelper.createFont(wb, "Arial", 10, true, false);
		mainFont7.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
		var mainFont5 = ExcelHelper.createFont(wb, "Arial", 10, true, false);
		mainFont5.setColor(HSSFColor.HSSFColorPredefined.GREEN.getIndex());
		var mainFont6 = ExcelHelper.createFont(wb, "Arial", 10, true, false);
		mainFont6.setColor(HSSFColor.HSSFColorPredefined.DARK_YELLOW.getIndex());
		// The left-aligned bold style is for result-line labels; the center-aligned styles are for
		// sign and status cells.
		var mainStyle = wb.createCellStyle(); mainStyle.setFont(mainFont); mainStyle.setAlignment(HorizontalAlignment.LEFT);
		var styleTotalG = wb.createCellStyle(); styleTotalG.setFont(mainFont); styleTotalG.setAlignment(HorizontalAlignment.CENTER);
		var styleTotalR = wb.createCellStyle(); styleTotalR.setFont(mainFont7); styleTotalR.setAlignment(HorizontalAlignment.CENTER);
		var styleTotalRg = wb.createCellStyle(); styleTotalRg.setFont(mainFont5); styleTotalRg.setAlignment(HorizontalAlignment.CENTER);
		var styleTotalRy = wb.createCellStyle(); styleTotalRy.setFont(mainFont6); styleTotalRy.setAlignment(HorizontalAlignment.CENTER);
		var styleCourier = wb.createCellStyle(); styleCourier.setFont(mainFont2); 
		var styleCourierTotal = wb.createCellStyle(); styleCourierTotal.setFont(mainFont2); styleCourierTotal.setAlignment(HorizontalAlignment.CENTER);
		// data format 7 is a built-in currency format
		var styleNumber = wb.createCellStyle(); styleNumber.setDataFormat((short) 7); styleNumber.setFont(mainFont2);
		var styleNumberBold = wb.createCellStyle(); styleNumberBold.setDataFormat((short) 7); styleNumberBold.setFont(mainFont);
		// styleTotal pairs the currency format with the blue plain font and is used for
		// result-line amounts.
		var styleTotal = wb.createCellStyle(); styleTotal.setDataFormat((short) 7); styleTotal.setFont(mainFont4);
		var styleSubTotal = wb.createCellStyle(); styleSubTotal.setDataFormat((short) 7); styleSubTotal.setFont(mainFont3);
		var sheet = ExcelHelper.createSheet(wb, "IVA");
		int col = 0, row = 0;
		// Column widths are in 1/256 of a character: 30 characters for labels, 2 for the sign, and
		// 12 for each of the thirteen amount columns.
		sheet.setColumnWidth(col++, 256*30);
		sheet.setColumnWidth(col++, 256*2);
		for(int i=0; i<13; i++)
			sheet.setColumnWidth(col++, 256*12);
		// The status row below is written at row index 6, after this header.
		ExcelHelper.writeReportHeader(wb, sheet, company, "Impuesto al Valor Agregado", "Cálculo del Impuesto para el año " + year);
		
		//Status
		col = 2;
		row = 6;
		Row rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		for(Month month:Month.values()) {
			var monthRow = monthRows.get(month);
			// The cell is green when the month is calculated and closed, dark yellow when
			// calculated but open, and red when not calculated. Example: calcStatus 5 with
			// blockedByMonth true gives green. The map is consulted only when calcStatus is above
			// 0, because the outer ternary picks red first.
			var style = monthRow.calcStatus > 0 ? (monthRow.blockedByMonth.get(month) ? styleTotalRg : styleTotalRy) : styleTotalR;
			ExcelHelper.setCellStringStyled(rowData, col++, monthRow.statusLabel.getText(), style);
		}
		// The total column's status cell always uses the bold centered style, with no colour.
		ExcelHelper.setCellStringStyled(rowData, col++, totalRow.statusLabel.getText(), styleTotalG);
		
		// Every data block resets col to 0 and takes the next row, then writes label, sign, twelve
		// month amounts and the total. Rows come out in the same order as the grid lines.
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Ingresos Tasa 16%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).incomeGeneralRate), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.incomeGeneralRate), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Ingresos Tasa 8%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).incomeRate8), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.incomeRate8), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Ingresos Tasa 0%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).incomeZeroRate), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.incomeZeroRate), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Ingresos Exentos", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).incomeExempt), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.incomeExempt), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Ingresos No Objeto", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).incomeNonTaxable), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.incomeNonTaxable), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Devoluciones/Ingresos Tasa 16%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "-", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).incomeReturnedGeneral), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.incomeReturnedGeneral), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Devoluciones/Ingresos Tasa 8%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "-", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).incomeReturnedRate8), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.incomeReturnedRate8), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		// Result lines use the bold label style and the blue currency style, so they stand apart
		// from the lines that feed them.
		ExcelHelper.setCellStringStyled(rowData, col++, "Ingresos Total", mainStyle);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleTotalG);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).incomeTotal), styleTotal);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.incomeTotal), styleTotal);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Cobrado", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourier);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaCollected), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaCollected), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Devuelto/Cobrado", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "-", styleCourier);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaCollectedReturned), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaCollectedReturned), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Cobrado Total", mainStyle);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleTotalG);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaCollectedTotal), styleTotal);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaCollectedTotal), styleTotal);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Egresos Tasa 16%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).expenseGeneralRate), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.expenseGeneralRate), styleNumber);

		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Egresos Tasa 8%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).expenseRate8), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.expenseRate8), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Egresos Tasa 0%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).expenseZeroRate), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.expenseZeroRate), styleNumber);

		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Egresos Exentos", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).expenseExempt), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.expenseExempt), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Egresos No Objeto", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).expenseNonTaxable), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.expenseNonTaxable), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Devoluciones/Egresos Tasa 16%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "-", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).expenseReturnedGeneral), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.expenseReturnedGeneral), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Devoluciones/Egresos Tasa 8%", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "-", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).expenseReturnedRate8), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.expenseReturnedRate8), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Egresos Total", mainStyle);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleTotalG);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).expenseTotal), styleTotal);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.expenseTotal), styleTotal);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Pagado", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "+", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaPaid), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaPaid), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Devuelto/Pagado", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "-", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaPaidReturned), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaPaidReturned), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Pagado Total", mainStyle);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleTotalG);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaPaidTotal), styleTotal);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaPaidTotal), styleTotal);

		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Proporción IVA (Art 5 LIVA)", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "-", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaProportion), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaProportion), styleNumber);

		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Acreditable", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "-", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaCreditable), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaCreditable), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Retenido", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "-", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaWithheld), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaWithheld), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Determinado", mainStyle);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleTotalG);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaDetermined), styleTotal);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaDetermined), styleTotal);
		
		// The editable lines are exported from the fields' current contents, which may differ from
		// the stored record until the row is saved.
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Acreditar con IVA a Favor", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaRefundRequested), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaRefundRequested), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "Otros Impuestos a Favor", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).otherTaxesCompensated), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.otherTaxesCompensated), styleNumber);
		
		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA a Favor", mainStyle);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleTotalG);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaInFavor), styleTotal);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaInFavor), styleTotal);

		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA a Cargo", mainStyle);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleTotalG);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaDue), styleTotal);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaDue), styleTotal);

		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Efectivamente Pagado", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).taxPaid), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.taxPaid), styleNumber);

		col = 0;
		rowData = ExcelHelper.getOrCreateRow(sheet, row++);
		ExcelHelper.setCellStringStyled(rowData, col++, "IVA Que Retuve", styleCourier);
		ExcelHelper.setCellStringStyled(rowData, col++, "=", styleCourierTotal);
		for(Month month:Month.values())
			ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(monthRows.get(month).ivaWithheldByMe), styleNumber);
		ExcelHelper.setCellDecimalStyled(rowData, col++, CfdiReportUtils.readFieldAmount(totalRow.ivaWithheldByMe), styleNumber);

		// The workbook is saved to a temporary file with the calculoiva prefix and handed to
		// GuiUtils.openFile.
		GuiUtils.openFile(ExcelHelper.saveToTempFile(wb, "calculoiva"));
	}
	
	/**
	 * Computes one month from CFDI data and stores it. It first checks that the month is not
	 * closed, then asks for confirmation when the previous month is uncalculated, when
	 * recalculating, and when sales or expense concepts lack a rate. Any cancel returns with
	 * nothing changed. Only after that are fields written, the record saved and totals refreshed.
	 */
	void calculateMonth(MonthlyTaxRow month) {
		int year = ((Number)yearCombo.getSelectedItem()).intValue();
		// A true answer from validarRangoPoliza for the year and month number aborts with an
		// exception naming the month; nothing is asked or written.
		if(getCatalogoDao().validarRangoPoliza(year, month.month.getValue()))
			throw new RuntimeException("El mes '" + CatalogConstants.monthNameByMonth(month.month) + "' ha sido cerrado");
		// January has no previous month, so the check starts from February. minus(1) then gives
		// the prior month, whose calcStatus 0 means it was never stored.
		if(month.month.getValue() > Month.JANUARY.getValue() && monthRows.get(month.month.minus(1)).calcStatus == 0)
			if(JOptionPane.showConfirmDialog(getWindow(), "El cálculo del mes anterior no ha sido realizado, ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
				return;
		// calcStatus above 0 means a stored record exists and will be overwritten, so the user
		// confirms first.
		if(month.calcStatus > 0)
			if(JOptionPane.showConfirmDialog(getWindow(), "¿Desea recalcular el mes seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
				return;
		// Requests the month's direct CFDI totals. The result also reports counts of sales and
		// expense concepts without an IVA rate, which the two warnings below check.
		CalculoDirectoIvaDto item = getCatalogoDao().calcularIva(YearMonth.of(year, month.month), false);
		// The sales-concept warning applies only when the row's totalRow or blocked flag is set,
		// while the expense-concept warning below is asked for every month.
		if((month.totalRow || month.blocked) && 
				item.getNoDescripcionesVentas() > 0 && 
				JOptionPane.showConfirmDialog(getWindow(), 
						"<html>Existen conceptos de ventas que no estan relacionadas a una tasa de IVA.<br>El proceso no mostrará correctamente las ventas si no se corrije la falta de información.<br>¿Desea continuar?</html>", 
						"Confirmación", JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		if(item.getNoDescripcionesCompras() > 0 && 
				JOptionPane.showConfirmDialog(getWindow(), 
						"<html>Existen conceptos de gastos que no estan relacionadas a una tasa de IVA.<br>Puede que el proceso no muestre correctamente las compras/gastos si no se corrije la falta de información.<br>¿Desea continuar?</html>", 
						"Confirmación", JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		// Every DTO amount passes through bgRound with 0, so all later sums and the proportion
		// start from those values. The refund and other-tax amounts are read instead from the
		// row's editable fields through safeBg.
		BigDecimal ingresos16=NumericUtils.bgRound(item.getIngresosTasa16(),0),ingresos8=NumericUtils.bgRound(item.getIngresosTasa8(),0),
				ingresos0=NumericUtils.bgRound(item.getIngresosTasaCero(),0),ingresosEx=NumericUtils.bgRound(item.getIngresosExentos(),0),
				ingresosNoObj=NumericUtils.bgRound(item.getIngresosNoObjeto(),0),ingresosDev16=NumericUtils.bgRound(item.getIngresosDevueltosTasa16(),0),
				ingresosDev8=NumericUtils.bgRound(item.getIngresosDevueltosTasa8(),0),
				gastos16=NumericUtils.bgRound(item.getEgresosTasa16(),0),gastos8=NumericUtils.bgRound(item.getEgresosTasa8(),0),gastos0=NumericUtils.bgRound(item.getEgresosTasaCero(),0),
				gastosEx=NumericUtils.bgRound(item.getEgresosExentos(),0),gastosNoObj=NumericUtils.bgRound(item.getEgresosNoObjeto(),0),
				gastosDev16=NumericUtils.bgRound(item.getEgresosDevueltosTasa16(),0),gastosDev8=NumericUtils.bgRound(item.getEgresosDevueltosTasa8(),0),
				ivaCobrado8=NumericUtils.bgRound(item.getIva8Cobrado(),0),ivaCobrado16=NumericUtils.bgRound(item.getIva16Cobrado(),0),
				ivaDevuelto8=NumericUtils.bgRound(item.getIva8CobradoDevuelto(),0),ivaDevuelto16=NumericUtils.bgRound(item.getIva16CobradoDevuelto(),0),
				ivaPagado8=NumericUtils.bgRound(item.getIva8Pagado(),0),ivaPagado16=NumericUtils.bgRound(item.getIva16Pagado(),0),
				ivaDevPagado8=NumericUtils.bgRound(item.getIva8PagadoDevuelto(),0),ivaDevPagado16=NumericUtils.bgRound(item.getIva16PagadoDevuelto(),0),
				ivaQueMeRetuvieron=NumericUtils.bgRound(item.getIvaQueMeRetuvieron(),0),ivaQueRetuve=NumericUtils.bgRound(item.getIvaQueRetuve(),0),
				ivaRefundRequested=NumericUtils.safeBg(month.ivaRefundRequested.getValue()),
				otherTaxesCompensated=NumericUtils.safeBg(month.otherTaxesCompensated.getValue()),
				ivaCollected=NumericUtils.bgAdd(ivaCobrado8, ivaCobrado16),
				ivaCollectedReturned=NumericUtils.bgAdd(ivaDevuelto8, ivaDevuelto16),
				ivaCollectedTotal=NumericUtils.bgDel(ivaCollected, ivaCollectedReturned),
				ivaPaid=NumericUtils.bgAdd(ivaPagado8, ivaPagado16),
				ivaPaidReturned=NumericUtils.bgAdd(ivaDevPagado8, ivaDevPagado16),
				ivaPaidTotal=NumericUtils.bgDel(ivaPaid, ivaPaidReturned),
				ivaProportion = NumericUtils.ONE,
				ivaCreditable,ivaDetermined,ivaBalance,ivaInFavor=NumericUtils.ZERO,ivaDue=NumericUtils.ZERO;
				// With exempt or non-object income, the proportion is taxable income over all
				// income. Example: 1000 at 16% plus 250 exempt gives 1000 / 1250 = 0.8, so an IVA
				// Pagado Total of 160 yields an IVA Acreditable of 128. Without such income it
				// stays at 1 and all paid IVA is creditable.
				if(NumericUtils.gtZero(ingresosEx) || NumericUtils.gtZero(ingresosNoObj)) {
					BigDecimal totalObj = NumericUtils.bgAdd(ingresos16, ingresos8,ingresos0),
							totalIng = NumericUtils.bgAdd(totalObj, ingresosEx,ingresosNoObj);
					ivaProportion = NumericUtils.bgRound(NumericUtils.bgDivide(totalObj, totalIng),4);
				}
				ivaCreditable = NumericUtils.bgRound(NumericUtils.bgMuliply(ivaPaidTotal, ivaProportion),2);
				// Creditable IVA and ivaQueMeRetuvieron are taken out of collected IVA; the refund
				// and other-tax amounts typed in the row are then taken out to form the balance.
				// Example: 160 collected, 128 creditable and 0 withheld give 32; typing 40 in the
				// refund field gives a balance of -8.
				ivaDetermined = NumericUtils.bgDel(ivaCollectedTotal, NumericUtils.bgAdd(ivaCreditable,ivaQueMeRetuvieron));
				ivaBalance = NumericUtils.bgDel(ivaDetermined, ivaRefundRequested,otherTaxesCompensated);
				// A positive balance becomes IVA a Cargo and leaves IVA a Favor at zero. A zero or
				// negative balance becomes IVA a Favor with the sign flipped, so -8 gives 8 in
				// favor and 0 due.
				if(NumericUtils.gtZero(ivaBalance))
					ivaDue = ivaBalance;
				else
					ivaInFavor = ivaBalance.negate();
		// All computed lines are overwritten, while the editable refund, other-tax and tax-paid
		// fields keep what the user had in them.
		month.incomeGeneralRate.setValue(ingresos16);	month.incomeRate8.setValue(ingresos8);	month.incomeZeroRate.setValue(ingresos0);	month.incomeExempt.setValue(ingresosEx);
		month.incomeNonTaxable.setValue(ingresosNoObj);	month.incomeReturnedGeneral.setValue(ingresosDev16);	month.incomeReturnedRate8.setValue(ingresosDev8);
		// Example: 1000 at 16% and 250 exempt, with 100 returned at 16%, gives an income total of
		// 1150.
		month.incomeTotal.setValue(CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(ingresos16, ingresos8,ingresos0,ingresosEx), ingresosDev16,ingresosDev8));
		month.ivaCollected.setValue(ivaCollected);
		month.ivaCollectedReturned.setValue(ivaCollectedReturned);
		month.ivaCollectedTotal.setValue(ivaCollectedTotal);
		month.expenseGeneralRate.setValue(gastos16);
		month.expenseRate8.setValue(gastos8);
		month.expenseZeroRate.setValue(gastos0);
		month.expenseExempt.setValue(gastosEx);
		month.expenseNonTaxable.setValue(gastosNoObj);
		month.expenseReturnedGeneral.setValue(gastosDev16);
		month.expenseReturnedRate8.setValue(gastosDev8);
		month.expenseTotal.setValue(CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(gastos16, gastos8,gastos0,gastosEx,gastosNoObj), gastosDev16,gastosDev8));
		month.ivaPaid.setValue(ivaPaid);
		month.ivaPaidReturned.setValue(ivaPaidReturned);
		month.ivaPaidTotal.setValue(ivaPaidTotal);
		month.ivaProportion.setValue(ivaProportion);
		month.ivaCreditable.setValue(ivaCreditable);
		// IVA Retenido shows ivaQueMeRetuvieron, the same amount taken out in IVA Determinado.
		// ivaWithheldByMe gets ivaQueRetuve, which enters no calculation here.
		month.ivaWithheld.setValue(ivaQueMeRetuvieron);
		month.ivaDetermined.setValue(ivaDetermined);
		month.ivaInFavor.setValue(ivaInFavor);
		month.ivaDue.setValue(ivaDue);
		month.ivaWithheldByMe.setValue(ivaQueRetuve);
		// The JSON is taken after every field is written, so the stored note matches the grid.
		JSONObject values = month.toJson();
		// A first calculation creates a record for the year and month name and passes the returned
		// value to the row's updateStatus. A recalculation rewrites the note of the existing
		// record, whose id is calcStatus.
		if(month.calcStatus == 0)
			month.updateStatus(getRecordService().saveEjercicioCodigo("F", "IVA", year, CatalogConstants.monthNameByMonth(month.month),null,values.toString()));
		else
			getRecordService().setEjercicioNota(month.calcStatus, values.toString());
		// Totals are refreshed only after the save returns. If the save throws, the month fields
		// already show the new values while the totals column does not.
		recalcTotals();
		JOptionPane.showMessageDialog(getWindow(), "El cálculo ha terminado", "Información", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Opens the stored monthly report for IVA. The report is given only the tax type and the year
	 * and month, not the on-screen values, so a saved calculation is required and its absence
	 * raises an exception.
	 */
	void showMonthReport(MonthlyTaxRow month) {
		if(month.calcStatus == 0)
			throw new RuntimeException("No se ha realizado el cálculo del periodo");
		int year = ((Number)yearCombo.getSelectedItem()).intValue();
		Map<String ,Object> params = new HashMap<>();
		params.put("aplicaPara", "IVA");
		params.put("mes", YearMonth.of(year, month.month));
		getBean(JasperReportService.class).showAwt(MonthlyTaxReport.class, params);
	}
	
	/**
	 * Stores the row as it stands, including user-entered fields, into the existing record. A
	 * month never calculated has no record to update and is refused with an exception. Totals are
	 * not recomputed here.
	 */
	void saveMonth(MonthlyTaxRow month) {
		if(month.calcStatus == 0)
			throw new RuntimeException("El cálculo no ha sido realizado, no puede guardar el impuesto efectivamente pagado");
		JSONObject values = month.toJson();
		getRecordService().setEjercicioNota(month.calcStatus, values.toString());
		JOptionPane.showMessageDialog(getWindow(), "El cálculo ha sido guardado", "Información", JOptionPane.INFORMATION_MESSAGE);
	}
	
}
