/*
 * Builds a Swing form for choosing which CFDI invoices to export, and exports the matching issued
 * and/or received documents to an Excel workbook. createFormContent creates and lays out the
 * widgets, sets their defaults and registers one listener on the three date-mode radios.
 * reloadData and createFormContent both call updatePeriodFieldsEnabled, so only the inputs of the
 * selected mode are usable, and only while the session is editable; reloadData also refills the
 * client and supplier pickers from the catalog. exportReport reads the form, validates the dates
 * and types, and queries ingresos and/or egresos with their tax JSON and optional line items. It
 * then writes one styled Apache POI sheet per side into a temporary .xlsx file and opens it.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.fetcher.PartidaEgresoFetcherDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

public class ExportCfdiReport extends AbstractFormPanel {

	
	/**
	 * The three mode radios are added to this group in createFormContent, so only one is selected
	 * at a time; exportReport tests day, then period, and treats any other state as range mode.
	 */
	ButtonGroup modeGroup;
	JRadioButton dayRadio;
	JRadioButton periodRadio;
	JRadioButton rangeRadio;
	JXDatePicker dayPicker;
	/**
	 * Used together with monthCombo in period mode: FormUtils.selectedDates turns the two
	 * selections into the from/to pair, and their toString values build the period title.
	 */
	JComboBox yearCombo;
	JComboBox monthCombo;
	JXDatePicker fromPicker;
	JXDatePicker toPicker;
	/**
	 * Holds NamedObject ids 1, 2 and 3; exportReport reads the id to decide which of the two
	 * sheets is queried and written.
	 */
	JComboBox issuedReceivedCombo;
	
	/**
	 * Each of these five checks adds one tipocomprobante value to the type list sent to both
	 * queries; exportReport refuses to run when none is selected.
	 */
	JCheckBox incomeCheck;
	JCheckBox expenseCheck;
	JCheckBox transferCheck;
	JCheckBox paymentCheck;
	JCheckBox payrollCheck;

	/**
	 * Id 1 adds no method-of-payment condition; ids 2 and 3 add an sw condition on e.metodopago to
	 * both the ingreso and the egreso query.
	 */
	JComboBox paymentTypeCombo;
	
	/**
	 * When selected, line items are fetched and written as extra rows under each invoice, and a
	 * second header row is added to each sheet.
	 */
	JCheckBox breakdownCheck;
	
	/**
	 * clientPicker narrows only the ingreso query by persona_id, and supplierPicker narrows only
	 * the egreso query; either left empty means no person filter for that side.
	 */
	AutoCompletePanel<PersonaDto> clientPicker;
	AutoCompletePanel<PersonaDto> supplierPicker;

	@Override
	public String getTitle() {
		return "Reportes \u00bb Exportar CFDI's Emitidos/Recibidos";
	}

	@Override
	public String getDescription() {
		return "Exporta excel todos los CFDI's emitidos y recibidos de un periodo de tiempo";
	}
	/**
	 * Creates every widget, fills the combos, sets defaults, places everything in a MigLayout
	 * panel and registers the radio listener; the widget fields are null until this runs.
	 */
	@Override
	protected JComponent createFormContent() {
		this.modeGroup = new ButtonGroup();
		this.dayRadio = GuiUtils.createRadioButton("Por Día");
		this.periodRadio = GuiUtils.createRadioButton("Por Periodo");
		this.rangeRadio = GuiUtils.createRadioButton("Por Rango");
		this.dayPicker = GuiUtils.createDatePicker();
		
		this.yearCombo = GuiUtils.createComboBox();
		this.monthCombo = GuiUtils.createComboBox();
		
		this.fromPicker = GuiUtils.createDatePicker();
		this.toPicker = GuiUtils.createDatePicker();
		
		this.issuedReceivedCombo = GuiUtils.createComboBox(CollectionUtils.toList(
				new NamedObject(1, "Todo"),
				new NamedObject(2, "Solo Emitidos"),
				new NamedObject(3, "Solo Recibidos")));
		
		// Day mode starts selected, and updatePeriodFieldsEnabled below then enables only the day picker.
		this.dayRadio.setSelected(true);
		
		// Adding the radios to one ButtonGroup is what keeps dayRadio as the only selected radio
		// after the setSelected call above.
		this.modeGroup.add(this.dayRadio);
		this.modeGroup.add(this.periodRadio);
		this.modeGroup.add(this.rangeRadio);
		FormUtils.fillYears(this.yearCombo, false);
		FormUtils.fillMonthPeriods(this.monthCombo, true);
		this.monthCombo.setSelectedIndex(PayrollReport.currentMonth+1);
		
		this.dayPicker.setDate(new Date());
		// Range mode defaults to local midnight one month before today through now; opening the
		// form on the 15th gives the 15th of the previous month at 00:00 as the start.
		this.fromPicker.setDate(Date.from(LocalDate.now().minusMonths(1L).atStartOfDay(ZoneId.systemDefault()).toInstant()));
		this.toPicker.setDate(new Date());
		
		this.incomeCheck = GuiUtils.createCheckBox("Incluir Ingreso");
		this.expenseCheck = GuiUtils.createCheckBox("Incluir Egreso");
		this.transferCheck = GuiUtils.createCheckBox("Incluir Traslado");
		this.paymentCheck = GuiUtils.createCheckBox("Incluir Pago");
		this.payrollCheck = GuiUtils.createCheckBox("Incluir Nomina");
		
		this.paymentTypeCombo = GuiUtils.createComboBox(CollectionUtils.toList(
				new NamedObject(1, "Todo"),
				new NamedObject(2, "Solo Crédito (PPD)"),
				new NamedObject(3, "Solo Contado (PUE)")));
	
		this.breakdownCheck =	GuiUtils.createCheckBox("Desglosar Partidas");
		
		// Both pickers start with an empty item list and a different PersonaRfc formatter each;
		// the lists are filled later in reloadData, not here.
		this.clientPicker = new AutoCompletePanel<>(PersonaDto.class, new ArrayList(), new PojoColumn[] {
				new DefaultPojoColumn("rfc", "RFC").setSize("100"),
				new DefaultPojoColumn("nombre", "Nombre").setSize("500")
		}, new PersonaRfcFormatter2(this));
		
		
		this.supplierPicker = new AutoCompletePanel<>(PersonaDto.class, new ArrayList(), new PojoColumn[] {
				new DefaultPojoColumn("rfc", "RFC").setSize("100"),
				new DefaultPojoColumn("nombre", "Nombre").setSize("500")
		}, new PersonaRfcFormatter(this));
		
		// Column constraints give a free label column, two fixed 120-pixel input columns and a
		// free trailing column; the type check boxes in one row spill past these four.
		JPanel formPanel = new JPanel(new MigLayout("insets 10", "[][120!][120!][]"));
		formPanel.add(DefaultComponentFactory.getInstance().createSeparator("Indique las opciones para la generación del reporte"), "span, width 100%, growx, wrap");
		formPanel.add(this.dayRadio, "r");
		formPanel.add(this.dayPicker, "growx, wrap");
		formPanel.add(this.periodRadio, "r");
		formPanel.add(this.yearCombo, "growx");
		formPanel.add(this.monthCombo, "growx, wrap");
		formPanel.add(this.rangeRadio, "r");
		formPanel.add(this.fromPicker, "growx");
		formPanel.add(this.toPicker, "growx, wrap");
		
		formPanel.add(GuiUtils.createSimpleLabel("Emitidos/Recibidos"), "r");
		formPanel.add(this.issuedReceivedCombo, "growx, wrap");
		
		formPanel.add(GuiUtils.createSimpleLabel("Tipo de Comprobante"), "r");
		formPanel.add(this.incomeCheck, "growx");
		formPanel.add(this.expenseCheck, "growx");
		formPanel.add(this.transferCheck, "growx");
		formPanel.add(this.paymentCheck, "growx");
		formPanel.add(this.payrollCheck, "growx, wrap");
		
		formPanel.add(GuiUtils.createSimpleLabel("Crédito/Contado"), "r");
		formPanel.add(this.paymentTypeCombo, "growx, wrap");
		
		// "skip 1" places the breakdown check in the input column, under the combos rather than
		// under the labels.
		formPanel.add(this.breakdownCheck, "skip 1, wrap");
		
		formPanel.add(GuiUtils.createSimpleLabel("Cliente"), "r");
		formPanel.add(this.clientPicker, "span, w 400!, wrap");
		
		formPanel.add(GuiUtils.createSimpleLabel("Proveedor"), "r");
		formPanel.add(this.supplierPicker, "span, w 400!, wrap 15");
		
		// The export button is built from an ExportSalesExcelAction2 bound to this panel and
		// placed in the input column, left aligned.
		formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportSalesExcelAction2(this))), "skip 1, al l");
		
		// The same listener instance is registered on each mode radio, so selecting any of the
		// three triggers it.
		RefreshActionListener salesAction = new RefreshActionListener(this);
		this.dayRadio.addActionListener(salesAction);
		this.periodRadio.addActionListener(salesAction);
		this.rangeRadio.addActionListener(salesAction);
		// Runs once before returning so the enabled state matches the preselected day mode before
		// any radio is clicked; it reads the session, which must already be available here.
		this.updatePeriodFieldsEnabled();
		
		// Income and expense start checked, so an export with untouched defaults passes the "at
		// least one type" check in exportReport.
		this.incomeCheck.setSelected(true);
		this.expenseCheck.setSelected(true);
		
		return formPanel;
	}
	/**
	 * Enables only the inputs that belong to the selected mode, and none of them when the session
	 * is not editable. With period selected and an editable session, year and month are enabled
	 * while the day picker and both range pickers are disabled; with a read-only session all five
	 * are disabled regardless of the radio.
	 */
	final void updatePeriodFieldsEnabled() {
		boolean supportsDay =  this.getSession().isEditable() && this.dayRadio.isSelected();
		boolean supportsPeriod = this.getSession().isEditable() &&  this.periodRadio.isSelected();
		boolean supportsRange = this.getSession().isEditable() &&  this.rangeRadio.isSelected();
		
		this.dayPicker.setEnabled(supportsDay);
	
		this.yearCombo.setEnabled(supportsPeriod);
		this.monthCombo.setEnabled(supportsPeriod);
		
		this.fromPicker.setEnabled(supportsRange);
		this.toPicker.setEnabled(supportsRange);
		
	}

	/**
	 * Every enable flag here follows getSession().isEditable(), and updatePeriodFieldsEnabled
	 * applies the same flag to the per-mode inputs; the person lists are reloaded only for an
	 * editable session.
	 */
	@Override
	protected void reloadData() {
		this.dayRadio.setEnabled(this.getSession().isEditable());
		this.periodRadio.setEnabled(this.getSession().isEditable());
		this.rangeRadio.setEnabled(this.getSession().isEditable());
		this.updatePeriodFieldsEnabled();
		
		this.issuedReceivedCombo.setEnabled(this.getSession().isEditable());
		
		this.incomeCheck.setEnabled(this.getSession().isEditable());
		this.expenseCheck.setEnabled(this.getSession().isEditable());
		this.transferCheck.setEnabled(this.getSession().isEditable());
		this.paymentCheck.setEnabled(this.getSession().isEditable());
		this.payrollCheck.setEnabled(this.getSession().isEditable());
	
		this.paymentTypeCombo.setEnabled(this.getSession().isEditable());
		
		this.breakdownCheck.setEnabled(this.getSession().isEditable());
		
		this.clientPicker.setEnabled(this.getSession().isEditable());
		this.supplierPicker.setEnabled(this.getSession().isEditable());
		
		// Selections are cleared and both item lists emptied before refilling, so a reload neither
		// keeps an earlier choice nor adds duplicates on top of a previous load.
		this.clientPicker.select((PersonaDto)null);
		this.supplierPicker.select((PersonaDto)null);
		
		this.clientPicker.getItems().clear();
		this.supplierPicker.getItems().clear();
		
		if (this.getSession().isEditable()) {
			// One query fetches everyone flagged as client or as supplier (an OR of the two
			// flags); the two pickers are then split from this single list in memory.
			List<PersonaDto> personas = this.getCatalogoDao().findPersonas(Filters.on().or()
					.eq("e.cliente", Boolean.TRUE)
					.eq("e.proveedor", Boolean.TRUE).finish().get(), null, -1, -1);
			
			// A person flagged as both client and supplier appears in both lists; each list is
			// sorted by nombre with String.compareTo, which is case-sensitive.
			this.clientPicker.getItems().addAll(personas.stream()
					.filter(i -> i.isCliente())
					.sorted(((p,o) -> p.getNombre().compareTo(o.getNombre())))
					.collect(Collectors.toList()));
			this.supplierPicker.getItems().addAll(personas.stream()
					.filter(i -> i.isProveedor())
					.sorted(((p,o) -> p.getNombre().compareTo(o.getNombre())))
					.collect(Collectors.toList()));
			
			
		}
		

	}

	/**
	 * Runs the whole export synchronously: resolves the date window, validates it and the type
	 * selection, loads the chosen sides, builds the workbook and opens it. Validation failures
	 * throw a RuntimeException with a Spanish message before any query runs.
	 */
	final void exportReport() {

		Date fromDate=null;
		Date toDate=null;
		String periodName = null;

		// Day mode uses the picked date as the start and the same calendar day at 23:59:59 as the
		// end, so the window covers the whole selected day.
		if (this.dayRadio.isSelected()) {
			fromDate = this.dayPicker.getDate();
			toDate = LocalDateUtils.fromLocalDateTime(LocalDateUtils.toLocalDate(fromDate).atTime(23, 59, 59));
			periodName = "Para el "+FormatUtils.StringDateFormat.format(fromDate);
		}else if (this.periodRadio.isSelected()){
			// FormUtils.selectedDates returns the period's start at index 0 and its end at index
			// 1.
			Date[] dates = FormUtils.selectedDates(this.yearCombo, this.monthCombo);
			fromDate = dates[0];
			toDate = dates[1];
			periodName = this.monthCombo.getSelectedItem().toString()+" del "+this.yearCombo.getSelectedItem().toString();
			
		}else {
			// Range mode passes the from date through DateUtils.trimDate and the to date through
			// DateUtils.dateEndDay, and the title shows both with FormatUtils.SimpleDateFormat.
			fromDate = DateUtils.trimDate(this.fromPicker.getDate());
			toDate = DateUtils.dateEndDay(this.toPicker.getDate());
			periodName = "Desde el "+FormatUtils.SimpleDateFormat.format(fromDate)+" hasta "+FormatUtils.SimpleDateFormat.format(toDate);  
		}

		// A null date from any mode stops the export here; an inverted range is rejected next,
		// while equal from and to dates are accepted.
		if (fromDate == null || toDate == null) {
			throw new RuntimeException("El rango de fechas es inválido");
		}else if (DateUtils.lt(toDate, fromDate)) {
			throw new RuntimeException("La fecha 'Hasta' debe ser mayor o igual que la fecha 'Desde'");
		}
		// These literal values must match what is stored in tipocomprobante, because the list goes
		// directly into the "in" filter of both queries.
		List<String> types = new ArrayList<>();
		if(this.incomeCheck.isSelected()) {
			types.add("ingreso");
		}
		if(this.expenseCheck.isSelected()) {
			types.add("egreso");
		}
		if(this.transferCheck.isSelected()) {
			types.add("traslado");
		}
		if(this.paymentCheck.isSelected()) {
			types.add("pago");
		}
		if(this.payrollCheck.isSelected()) {
			types.add("nomina");
		}
		if(types.size() == 0) {
			throw new RuntimeException("Seleccione al menos un tipo de comprobante");
		}
		NamedObject issuerReceiver = (NamedObject)this.issuedReceivedCombo.getSelectedItem();
		boolean loadIngresos = issuerReceiver.getId() < 3;
		boolean loadEgresos = issuerReceiver.getId() != 2;
		
		NamedObject paymentType = (NamedObject)this.paymentTypeCombo.getSelectedItem();
		
		
		// Empty defaults let later code call size() and getOrDefault on a side that was not
		// loaded; each is replaced with a fresh mutable collection before anything is added to it.
		List<IngresoDto> ingresos = Collections.EMPTY_LIST;
		List<String> ingresoTaxNames = Collections.EMPTY_LIST;
		Map<Integer, Map<String, BigDecimal>> ingresoTaxes = Collections.EMPTY_MAP;
		Map<Integer, List<PartidaIngresoDto>> ingresoPartidas = Collections.EMPTY_MAP;
		
		List<EgresoDto> egresos = Collections.EMPTY_LIST;
		List<String> egresoTaxNames = Collections.EMPTY_LIST;
		Map<Integer, Map<String, BigDecimal>> egresoTaxes = Collections.EMPTY_MAP;
		Map<Integer, List<PartidaEgresoFetcherDto>> egresoPartidas = Collections.EMPTY_MAP;
		
		if(loadIngresos) {
			PersonaDto client = this.clientPicker.getValue();
			
			// Only documents whose status is "Vigente" or "En Proceso", whose type is among the
			// selected types and whose fechaExpedicion lies between the two dates (through bw) are
			// fetched.
			Filters filters = Filters.on()
					.in("e.status", Arrays.asList("Vigente", "En Proceso"))
					.in("e.tipocomprobante", types)
					.bw("e.fechaExpedicion", fromDate, toDate);
			
			// Id 2 adds an sw condition with the DEFERRED_PAYMENT catalog name and id 3 adds one
			// with SINGLE_PAYMENT; id 1 leaves method of payment unfiltered.
			if(paymentType.getId() == 2) {
				filters.sw("e.metodopago",  PaymentCatalog.DEFERRED_PAYMENT.getName());
			}else if(paymentType.getId() == 3) {
				filters.sw("e.metodopago",  PaymentCatalog.SINGLE_PAYMENT.getName());
			}
			if(client != null) {
				filters.eq("e.persona_id", client.getId());
			}
			
			// Results are ordered by fechaExpedicion ascending, which is also the order of the
			// invoice rows on the sheet.
			ingresos = this.getCatalogoDao().findIngresos(filters.get(), Orders.on().asc("e.fechaExpedicion").get(), -1, -1);
			ingresoTaxNames = new ArrayList<>();
			ingresoTaxes = new HashMap<>();
			
			// Collects the ids for the item query and parses each invoice's impuestos JSON: every
			// top-level key is a tax name, and the "v" value of its object is the amount, zero
			// when "v" is absent. Tax names are gathered in first-seen order across invoices and
			// become the dynamic tax columns; with keys K1 on the first invoice and K1, K2 on the
			// second, the columns are K1 then K2.
			List<Integer> ingresoIds = new ArrayList<>();
			for(IngresoDto ingreso:ingresos) {
				ingresoIds.add(ingreso.getId());
				// An invoice with null impuestos gets no map entry, so its tax cells are written
				// blank later through getOrDefault. A key whose value is not a JSON object makes
				// getJSONObject throw and aborts the export.
				if(ingreso.getImpuestos() != null) {
					JSONObject json = new JSONObject(ingreso.getImpuestos());
					
					Map<String, BigDecimal> map = new HashMap<>();
					ingresoTaxes.put(ingreso.getId(), map);
					Set<String> keys = json.keySet();
					for (String key:keys) {
						BigDecimal amount = json.getJSONObject(key).optBigDecimal("v", NumericUtils.ZERO);
						map.put(key, amount);
						if(!ingresoTaxNames.contains(key)) {
							ingresoTaxNames.add(key);
						}
					}
				}
			}
			
			// Items are queried only when the breakdown is chosen and at least one invoice was
			// found, so no query runs with an empty id list.
			if (this.breakdownCheck.isSelected() && ingresoIds.size() > 0) {
				List<Filter> fils = CollectionUtils.toList(FilterFactory.anyEq("e.ingreso_id", ingresoIds));
				List<Order> os = CollectionUtils.toList(Order.asc("e.ingreso_id"), Order.asc("e.id"));
				List<PartidaIngresoDto> partidas = this.getCatalogoDao().findPartidasIngresoLista(fils, os, -1, -1);
				
				// Groups the items by invoice id; within each group the query order by e.id is
				// kept, and invoices without items have no key in the map.
				ingresoPartidas = partidas.stream().collect(Collectors.groupingBy (s -> s.getIngresoId()));
			}
		}
		
		// Mirrors the ingreso load with the supplier picker as the person filter; the egreso tax
		// map and tax names are built independently of the ingreso ones.
		if(loadEgresos) {
			
			PersonaDto supplier = this.supplierPicker.getValue();
			
			Filters filters = Filters.on()
					.in("e.status", Arrays.asList("Vigente", "En Proceso"))
					.in("e.tipocomprobante", types)
					.bw("e.fechaExpedicion", fromDate, toDate);
			if(paymentType.getId() == 2) {
				filters.sw("e.metodopago",  PaymentCatalog.DEFERRED_PAYMENT.getName());
			}else if(paymentType.getId() == 3) {
				filters.sw("e.metodopago",  PaymentCatalog.SINGLE_PAYMENT.getName());
			}
			
			if(supplier != null) {
				filters.eq("e.persona_id", supplier.getId());
			}
			
			// Sorted by fechaExpedicion ascending, which fixes the row order of the Egresos sheet.
			egresos = this.getCatalogoDao().findEgresos(filters.get(), Orders.on().asc("e.fechaExpedicion").get(), -1, -1);
			
			List<Integer> egresoIds = new ArrayList<>();
			egresoTaxNames = new ArrayList<>();
			egresoTaxes = new HashMap<>();
			
			// Same impuestos parsing as for ingresos: each key is a tax name, "v" is the amount
			// with a zero default, and names are kept in first-seen order for the egreso columns.
			for(EgresoDto egreso:egresos) {
				egresoIds.add(egreso.getId());
				if(egreso.getImpuestos()  != null) {
					JSONObject json = new JSONObject(egreso.getImpuestos());
					
					Map<String, BigDecimal> map = new HashMap<>();
					egresoTaxes.put(egreso.getId(), map);
					
					Set<String> keys = json.keySet();
					for (String key:keys) {
						BigDecimal amount = json.getJSONObject(key).optBigDecimal("v", NumericUtils.ZERO);
						map.put(key, amount);
						if(!egresoTaxNames.contains(key)) {
							egresoTaxNames.add(key);
						}
					}
				}
			}
			
			// Egreso items are fetched only with the breakdown chosen and at least one egreso
			// present, ordered by egreso_id and then id.
			if (this.breakdownCheck.isSelected() && egresoIds.size() > 0) {
				List<Filter> fils = CollectionUtils.toList(FilterFactory.anyEq("e.egreso_id", egresoIds));
				List<Order> os = CollectionUtils.toList(Order.asc("e.egreso_id"), Order.asc("e.id"));
				List<PartidaEgresoFetcherDto> partidas = this.getCatalogoDao().findPartidasEgresoFetcher(fils, os, -1, -1);
				
				egresoPartidas = partidas.stream().collect(Collectors.groupingBy (s -> s.getEgresoId()));
			}
		}
		
		// The company record is loaded once and passed to ExcelHelper.writeReportHeader for each
		// sheet.
		EmpresaDto empresa = this.getCompanyService().findEmpresa(this.getSession().getEmpresaId());

		File file;
		try {
			// Each export writes a new temporary file with the "cofac" prefix and .xlsx suffix,
			// removed when the JVM exits; failure to create it is rethrown as a RuntimeException.
			file = File.createTempFile("cofac", ".xlsx");
			file.deleteOnExit();
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new RuntimeException(e1);
		}

		try {
			Workbook workbook = ExcelHelper.createWorkbookForFile(file);
			DataFormat format = workbook.createDataFormat();

			// Three Arial 10 fonts are shared by all styles: white for headers, black for normal
			// cells and red for documents whose type is egreso.
			Font headerFont = ExcelHelper.createFont(workbook, "Arial", 10, true, false);
			headerFont.setColor(IndexedColors.WHITE.getIndex());

			Font normalFont = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
			normalFont.setColor(IndexedColors.BLACK.getIndex());

			Font canceledFont = ExcelHelper.createFont(workbook, "Arial", 10, false, false);
			canceledFont.setColor(IndexedColors.RED.getIndex());

			
			// styles for documents that are not of type egreso
			CellStyle plainStyle = workbook.createCellStyle();
			plainStyle.setFont(normalFont);
			plainStyle.setAlignment(HorizontalAlignment.CENTER);
			
			// Left without settings on purpose: it is the style of the inner text cells of item
			// rows, which need no border.
			CellStyle verticalPlainStyle = workbook.createCellStyle();
	
			// With SOLID_FOREGROUND the fill shows the foreground colour, so headers appear as
			// white text on black.
			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setFont(headerFont);
			headerStyle.setAlignment(HorizontalAlignment.CENTER);
			headerStyle.setFillBackgroundColor(IndexedColors.WHITE.getIndex());
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			headerStyle.setFillForegroundColor(IndexedColors.BLACK.getIndex());
			
			// Two-decimal, thousands-grouped numeric format with no border, used for the quantity,
			// unit price and amount cells of item rows that are not the last; 1234567.5 displays
			// as 1,234,567.50.
			CellStyle valueStyle = workbook.createCellStyle();
			valueStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			valueStyle.setFont(normalFont);
			
			// Top and left borders: the "Factura" cell that opens each invoice row, starting the
			// box drawn around an invoice and its items.
			CellStyle valueLabelStyle = workbook.createCellStyle();
			valueLabelStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			valueLabelStyle.setBorderTop(BorderStyle.THIN);
			valueLabelStyle.setLeftBorderColor((IndexedColors.BLACK.getIndex()));
			valueLabelStyle.setBorderLeft(BorderStyle.THIN);
			
			// Top border only, for the text cells of the invoice row between the first and last
			// columns.
			CellStyle firstValueLabelStyle = workbook.createCellStyle();
			firstValueLabelStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			firstValueLabelStyle.setBorderTop(BorderStyle.THIN);
			firstValueLabelStyle.setFont(normalFont);
			
			CellStyle taxValueStyle = workbook.createCellStyle();
			taxValueStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			taxValueStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			taxValueStyle.setBorderTop(BorderStyle.THIN);
			taxValueStyle.setFont(normalFont);
			
			// Whole-number format with a top border for the folio column; a folio of 42.0 displays
			// as 42.
			CellStyle valueIntegerStyle = workbook.createCellStyle();
			valueIntegerStyle.setDataFormat(format.getFormat("########0"));
			valueIntegerStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			valueIntegerStyle.setBorderTop(BorderStyle.THIN);
			valueIntegerStyle.setFont(normalFont);
			
			CellStyle valueDateStyle = workbook.createCellStyle();
			valueDateStyle.setDataFormat(format.getFormat("dd/MM/yyyy"));
			valueDateStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			valueDateStyle.setBorderTop(BorderStyle.THIN);
			valueDateStyle.setFont(normalFont);

			// Top and right borders: the UUID cell that closes the invoice row, and the empty cell
			// beside "Totales" on the Ingresos sheet.
			CellStyle valueBalanceStyle = workbook.createCellStyle();
			valueBalanceStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			valueBalanceStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			valueBalanceStyle.setBorderTop(BorderStyle.THIN);
			valueBalanceStyle.setRightBorderColor((IndexedColors.BLACK.getIndex()));
			valueBalanceStyle.setBorderRight(BorderStyle.THIN);
			valueBalanceStyle.setFont(normalFont);
			
			// Right border only: last cell of middle item rows and the subtotal and tax values of
			// the ingreso totals block.
			CellStyle totalLabelStyle = workbook.createCellStyle();
			totalLabelStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			totalLabelStyle.setRightBorderColor((IndexedColors.BLACK.getIndex()));
			totalLabelStyle.setBorderRight(BorderStyle.THIN);
			totalLabelStyle.setFont(normalFont);
			
			// Right and bottom borders, forming the bottom-right corner of an invoice box on its
			// last item row and under the ingreso grand total.
			CellStyle lastTotalLabelStyle = workbook.createCellStyle();
			lastTotalLabelStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			lastTotalLabelStyle.setRightBorderColor((IndexedColors.BLACK.getIndex()));
			lastTotalLabelStyle.setBorderRight(BorderStyle.THIN);
			lastTotalLabelStyle.setBottomBorderColor((IndexedColors.BLACK.getIndex()));
			lastTotalLabelStyle.setBorderBottom(BorderStyle.THIN);
			lastTotalLabelStyle.setFont(normalFont);
			
			// Bottom border only, for the text cells of an invoice's last item row;
			// firstTotalValueStyle below is its numeric counterpart.
			CellStyle firstTotalLabelStyle = workbook.createCellStyle();
			firstTotalLabelStyle.setBottomBorderColor((IndexedColors.BLACK.getIndex()));
			firstTotalLabelStyle.setBorderBottom(BorderStyle.THIN);
			firstTotalLabelStyle.setFont(normalFont);
			
			CellStyle firstTotalValueStyle = workbook.createCellStyle();
			firstTotalValueStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			firstTotalValueStyle.setBottomBorderColor((IndexedColors.BLACK.getIndex()));
			firstTotalValueStyle.setBorderBottom(BorderStyle.THIN);
			firstTotalValueStyle.setFont(normalFont);
			
			// Bottom and left borders: the "Partida" cell of the last item row, the bottom-left
			// corner of the box.
			CellStyle lastTotalEmptyStyle = workbook.createCellStyle();
			
			lastTotalEmptyStyle.setBottomBorderColor((IndexedColors.BLACK.getIndex()));
			lastTotalEmptyStyle.setBorderBottom(BorderStyle.THIN);
			lastTotalEmptyStyle.setLeftBorderColor((IndexedColors.BLACK.getIndex()));
			lastTotalEmptyStyle.setBorderLeft(BorderStyle.THIN);
			lastTotalEmptyStyle.setFont(normalFont);
			
			// Left border only: the "Partida" cell of item rows before the last, continuing the
			// box's left edge.
			CellStyle totalEmptyStyle = workbook.createCellStyle();
			totalEmptyStyle.setLeftBorderColor((IndexedColors.BLACK.getIndex()));
			totalEmptyStyle.setBorderLeft(BorderStyle.THIN);
			totalEmptyStyle.setFont(normalFont);
			
			// styles for documents of type egreso (red font)
			CellStyle canceledPlainStyle = workbook.createCellStyle();
			canceledPlainStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			canceledPlainStyle.setFont(canceledFont);
			
			CellStyle canceledLabelStyle = workbook.createCellStyle();
			canceledLabelStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			canceledLabelStyle.setBorderTop(BorderStyle.THIN);
			canceledLabelStyle.setLeftBorderColor((IndexedColors.BLACK.getIndex()));
			canceledLabelStyle.setBorderLeft(BorderStyle.THIN);
			canceledLabelStyle.setFont(canceledFont);
			
			CellStyle canceledFirstLabelStyle = workbook.createCellStyle();
			canceledFirstLabelStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			canceledFirstLabelStyle.setBorderTop(BorderStyle.THIN);
			canceledFirstLabelStyle.setFont(canceledFont);
			
			CellStyle canceledTaxValueStyle = workbook.createCellStyle();
			canceledTaxValueStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			canceledTaxValueStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			canceledTaxValueStyle.setBorderTop(BorderStyle.THIN);
			canceledTaxValueStyle.setFont(canceledFont);
			
			CellStyle canceledValueIntegerStyle = workbook.createCellStyle();
			canceledValueIntegerStyle.setDataFormat(format.getFormat("########0"));
			canceledValueIntegerStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			canceledValueIntegerStyle.setBorderTop(BorderStyle.THIN);
			canceledValueIntegerStyle.setFont(canceledFont);
			
			CellStyle canceledValueDateStyle = workbook.createCellStyle();
			canceledValueDateStyle.setDataFormat(format.getFormat("dd/MM/yyyy"));
			canceledValueDateStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			canceledValueDateStyle.setBorderTop(BorderStyle.THIN);
			canceledValueDateStyle.setFont(canceledFont);

			CellStyle canceledValueBalanceStyle = workbook.createCellStyle();
			canceledValueBalanceStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			canceledValueBalanceStyle.setTopBorderColor((IndexedColors.BLACK.getIndex()));
			canceledValueBalanceStyle.setBorderTop(BorderStyle.THIN);
			canceledValueBalanceStyle.setRightBorderColor((IndexedColors.BLACK.getIndex()));
			canceledValueBalanceStyle.setBorderRight(BorderStyle.THIN);
			canceledValueBalanceStyle.setFont(canceledFont);
			
			CellStyle canceledTotalLabelStyle = workbook.createCellStyle();
			canceledTotalLabelStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			canceledTotalLabelStyle.setRightBorderColor((IndexedColors.BLACK.getIndex()));
			canceledTotalLabelStyle.setBorderRight(BorderStyle.THIN);
			canceledTotalLabelStyle.setFont(canceledFont);
			
			CellStyle canceledLastTotalLabelStyle = workbook.createCellStyle();
			canceledLastTotalLabelStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			canceledLastTotalLabelStyle.setRightBorderColor((IndexedColors.BLACK.getIndex()));
			canceledLastTotalLabelStyle.setBorderRight(BorderStyle.THIN);
			canceledLastTotalLabelStyle.setBottomBorderColor((IndexedColors.BLACK.getIndex()));
			canceledLastTotalLabelStyle.setBorderBottom(BorderStyle.THIN);
			canceledLastTotalLabelStyle.setFont(canceledFont);
			
			CellStyle canceledFirstTotalLabelStyle = workbook.createCellStyle();
			canceledFirstTotalLabelStyle.setBottomBorderColor((IndexedColors.BLACK.getIndex()));
			canceledFirstTotalLabelStyle.setBorderBottom(BorderStyle.THIN);
			canceledFirstTotalLabelStyle.setFont(canceledFont);
			
			CellStyle canceledFirstTotalValueStyle = workbook.createCellStyle();
			canceledFirstTotalValueStyle.setDataFormat(format.getFormat("###,###,##0.00"));
			canceledFirstTotalValueStyle.setBottomBorderColor((IndexedColors.BLACK.getIndex()));
			canceledFirstTotalValueStyle.setBorderBottom(BorderStyle.THIN);
			canceledFirstTotalValueStyle.setFont(canceledFont);
			
			CellStyle canceledLastTotalEmptyStyle = workbook.createCellStyle();
			canceledLastTotalEmptyStyle.setBottomBorderColor((IndexedColors.BLACK.getIndex()));
			canceledLastTotalEmptyStyle.setBorderBottom(BorderStyle.THIN);
			canceledLastTotalEmptyStyle.setLeftBorderColor((IndexedColors.BLACK.getIndex()));
			canceledLastTotalEmptyStyle.setBorderLeft(BorderStyle.THIN);
			canceledLastTotalEmptyStyle.setFont(canceledFont);
			
			CellStyle canceledTotalEmptyStyle = workbook.createCellStyle();
			canceledTotalEmptyStyle.setLeftBorderColor((IndexedColors.BLACK.getIndex()));
			canceledTotalEmptyStyle.setBorderLeft(BorderStyle.THIN);
			canceledTotalEmptyStyle.setFont(canceledFont);

			// Sheet, row and index variables are shared by both sheet sections and reset at the
			// start of each.
			Sheet sheet;
			int rowIndex;
			Row row;
			int cellIndex;
			
			// Running totals for the Ingresos sheet; taxAmounts is reused for the Egresos sheet
			// after being cleared.
			BigDecimal subtotalIngreso = NumericUtils.ZERO;
			BigDecimal totalIngreso = NumericUtils.ZERO;
			Map<String, BigDecimal> taxAmounts = new HashMap<>();
			
			// styles chosen per document; the last three also keep the last document's choice for the egreso totals
			CellStyle pvalueStyle = null, vlabelStyle = null, dvalueStyle = null, tvalueStyle = null, vintegerStyle = null, vdateStyle = null, vuuidStyle = null, tlabelStyle = null, tlabelLastStyle = null;
			// These four style slots drive the item rows: the closing styles for the last item and
			// the plain ones for the others.
			CellStyle vstatusStyle2 = null, tvalueStyle2 = null, vlabelStyle2 = null, plabelStyle = null;
			
			// fn and fn2 wrap CfdiReportUtils.sumAmounts and subtractAmounts; fn3 is reassigned
			// for each document, to fn2 when its tipoComprobante is "egreso" and to fn otherwise,
			// and every running total is combined through it.
			BiFunction<BigDecimal, BigDecimal, BigDecimal> fn = (a1, a2) -> CfdiReportUtils.sumAmounts(a1, a2);
			BiFunction<BigDecimal, BigDecimal, BigDecimal> fn2 = (a1, a2) -> CfdiReportUtils.subtractAmounts(a1, a2);
			BiFunction<BigDecimal, BigDecimal, BigDecimal> fn3;
			// The egreso totals stay null until the Egresos section starts and sets them to zero.
			BigDecimal subtotalEgreso = null;
			BigDecimal totalEgreso = null;
			
			if(loadIngresos) {
				
				sheet = ExcelHelper.createSheet(workbook, "Ingresos");
				rowIndex = cellIndex = 0;
				
				sheet.setDisplayGridlines(false);
				// POI widths are in 1/256 of a character, so 256 * 10 is ten characters. Ten fixed
				// columns come first, then one per tax name, then Total, Bancos and UUID; with two
				// tax names there are 15 columns, indexes 0 to 14.
				sheet.setColumnWidth(cellIndex++, 256 * 10);
				sheet.setColumnWidth(cellIndex++, 256 * 10);
				sheet.setColumnWidth(cellIndex++, 256 * 16);
				sheet.setColumnWidth(cellIndex++, 256 * 40);
				
				sheet.setColumnWidth(cellIndex++, 256 * 13);
				sheet.setColumnWidth(cellIndex++, 256 * 20);
				sheet.setColumnWidth(cellIndex++, 256 * 20);

				sheet.setColumnWidth(cellIndex++, 256 * 12);
				sheet.setColumnWidth(cellIndex++, 256 * 12);

				sheet.setColumnWidth(cellIndex++, 256 * 13);
				for(int i=0; i < ingresoTaxNames.size(); i++) {
					sheet.setColumnWidth(cellIndex++, 256 * 13);
				}
				sheet.setColumnWidth(cellIndex++, 256 * 13);
				sheet.setColumnWidth(cellIndex++, 256 * 15);
				
				sheet.setColumnWidth(cellIndex++, 256 * 40);
				
				// The table header row is placed at index 6, below the report header.
				ExcelHelper.writeReportHeader(workbook, sheet, empresa, "Exportación de CFDIs Emitidos", periodName);
				
				rowIndex = 6;
				cellIndex = 0;
				
				row = ExcelHelper.getOrCreateRow(sheet, rowIndex);//headers
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Factura", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Status", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "RFC", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Cliente", headerStyle);
				
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Expedicion", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Forma Pago", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Método Pago", headerStyle);

				ExcelHelper.setCellStringStyled(row, cellIndex++, "Serie", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Folio", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Subtotal", headerStyle);

				for(String name:ingresoTaxNames) {
					ExcelHelper.setCellStringStyled(row, cellIndex++, name, headerStyle);
				}
				
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Total", headerStyle);
				
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Bancos", headerStyle);
				
				ExcelHelper.setCellStringStyled(row, cellIndex++, "UUID", headerStyle);
				
				// The item sub-header at index 7 uses the same column count as the invoice header:
				// Unidad sits under RFC, Descripción under Cliente, Cantidad under Folio, P.
				// Unitario under Subtotal and Importe under Total.
				if(this.breakdownCheck.isSelected()) {
					rowIndex++;
					row = ExcelHelper.getOrCreateRow(sheet, rowIndex);//headers
					cellIndex = 0;
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Partida", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
	
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Unidad", headerStyle);
			
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Descripción", headerStyle);
					
					
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);

					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					
									
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Cantidad", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "P. Unitario", headerStyle);
					
					for(int i=0; i < ingresoTaxNames.size(); i++) {
						ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					}
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Importe", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					
				}
				
				// Each tax total starts at zero so fn3 never receives a null running value for a
				// known tax name.
				for(String name:ingresoTaxNames) {
					taxAmounts.put(name, NumericUtils.ZERO);
				}
				
				for(IngresoDto ingreso:ingresos) {
					// The shown subtotal is the subtotal combined with descuento through
					// CfdiReportUtils.sumAmounts, and this same value feeds subtotalIngreso.
					BigDecimal subtotal = CfdiReportUtils.sumAmounts(ingreso.getSubtotal(), ingreso.getDescuento());
					
					// The style set and the combining function are chosen per document: type
					// "egreso" gets the red styles and fn2, every other type gets the black styles
					// and fn.
					boolean invert = "egreso".equals(ingreso.getTipoComprobante());
					fn3 = invert?fn2:fn;
					if(!invert) {
						pvalueStyle = valueStyle;
						vlabelStyle = valueLabelStyle;
						dvalueStyle = firstValueLabelStyle;
						tvalueStyle = taxValueStyle;
						vintegerStyle = valueIntegerStyle;
						vdateStyle = valueDateStyle;
						vuuidStyle = valueBalanceStyle;
						tlabelStyle = totalLabelStyle;
						tlabelLastStyle = lastTotalLabelStyle;
						
						vstatusStyle2 = firstTotalLabelStyle;
						tvalueStyle2 = firstTotalValueStyle;
						vlabelStyle2 = lastTotalEmptyStyle;
						plabelStyle = totalEmptyStyle;
	
					}else {
						pvalueStyle = canceledPlainStyle;
						vlabelStyle = canceledLabelStyle;
						dvalueStyle = canceledFirstLabelStyle;
						tvalueStyle = canceledTaxValueStyle;
						vintegerStyle = canceledValueIntegerStyle;
						vdateStyle = canceledValueDateStyle;
						vuuidStyle = canceledValueBalanceStyle;
						tlabelStyle = canceledTotalLabelStyle;
						tlabelLastStyle = canceledLastTotalLabelStyle;
						
						vstatusStyle2 = canceledFirstTotalLabelStyle;
						tvalueStyle2 = canceledFirstTotalValueStyle;
						vlabelStyle2 = canceledLastTotalEmptyStyle;
						plabelStyle = canceledTotalEmptyStyle;
					}
					
					// The first invoice row lands at index 7, or at index 8 when the item
					// sub-header occupies index 7.
					rowIndex++;
					cellIndex = 0;
					row = ExcelHelper.getOrCreateRow(sheet, rowIndex);
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Factura", vlabelStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, ingreso.getStatus() , dvalueStyle);//status
					ExcelHelper.setCellStringStyled(row, cellIndex++, ingreso.getPersonaRfc() , dvalueStyle);//rfc
					ExcelHelper.setCellStringStyled(row, cellIndex++, ingreso.getPersonaNombre() , dvalueStyle);//cliente
					
					ExcelHelper.setCellDateStyled(row, cellIndex++, ingreso.getFechaExpedicion() , vdateStyle);//expedicion
					ExcelHelper.setCellStringStyled(row, cellIndex++, ingreso.getFormaPago() , dvalueStyle);//forma pago
					ExcelHelper.setCellStringStyled(row, cellIndex++, ingreso.getMetodoPago() , dvalueStyle);//metodo pago
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, ingreso.getSerie() , dvalueStyle);//serie
					ExcelHelper.setCellValueStyled(row, cellIndex++, ingreso.getFolio() , vintegerStyle);//folio
					ExcelHelper.setCellDecimalStyled(row, cellIndex++, subtotal , tvalueStyle);//subtotal
					subtotalIngreso = fn3.apply(subtotalIngreso, subtotal);
					totalIngreso = fn3.apply(totalIngreso, ingreso.getTotal());
					

					// Missing tax names produce a blank cell written without a style, so that cell
					// has no top border; the ingreso tax totals accumulate every amount present,
					// whatever the status.
					Map<String, BigDecimal> map = ingresoTaxes.getOrDefault(ingreso.getId(), Collections.EMPTY_MAP);
					for(String taxKey:ingresoTaxNames) {
						BigDecimal amount = map.get(taxKey);
						
						if(amount != null) {
							// Tax amounts are written as doubles, while subtotal and total go
							// through setCellDecimalStyled.
							ExcelHelper.setCellDoubleStyled(row, cellIndex++, amount.doubleValue() , tvalueStyle);//impuesto
							taxAmounts.put(taxKey, fn3.apply(taxAmounts.get(taxKey), amount));
							
						}else {
							ExcelHelper.setCellString(row, cellIndex++, "");//impuesto
						}
					}
					ExcelHelper.setCellDecimalStyled(row, cellIndex++, ingreso.getTotal() , tvalueStyle);//total
					ExcelHelper.setCellStringStyled(row, cellIndex++, StringUtils.trimToEmpty(ingreso.getStatusBanco()) , dvalueStyle);//status banco
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, StringUtils.trimToEmpty(ingreso.getUuid()) , vuuidStyle);//uuid
					
					// Item rows appear only when the item map is non-empty, that is, with the
					// breakdown chosen and at least one item found; an invoice without items gets
					// an empty list and no rows.
					if(ingresoPartidas.size() > 0) {
						List<PartidaIngresoDto> partidas = ingresoPartidas.getOrDefault(ingreso.getId(), Collections.emptyList());
						
						// pindex is the index of the last item, which gets the bottom-border
						// styles that close the box. With three items, rows 0 and 1 use the middle
						// styles and row 2 closes; a single item is itself the closing row.
						int pindex = partidas.size() - 1;
						for(int i=0; i < partidas.size() ; i++) {
							PartidaIngresoDto pitem = partidas.get(i);
							
							rowIndex++;
							cellIndex = 0;
							row = ExcelHelper.getOrCreateRow(sheet, rowIndex);
						
							ExcelHelper.setCellStringStyled(row, cellIndex++, "Partida" , pindex == i ? vlabelStyle2:plabelStyle);
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
	
							ExcelHelper.setCellStringStyled(row, cellIndex++, pitem.getUnidad() , pindex == i ? vstatusStyle2:verticalPlainStyle);//unidad
							
							
							ExcelHelper.setCellStringStyled(row, cellIndex++, pitem.getDescripcion() , pindex == i ? vstatusStyle2:verticalPlainStyle);//descripcion
							
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							
							ExcelHelper.setCellDecimalStyled(row, cellIndex++, pitem.getCantidad() , pindex  == i? tvalueStyle2:pvalueStyle);//cantidad
							ExcelHelper.setCellDecimalStyled(row, cellIndex++, pitem.getCostoUnitario() , pindex  == i? tvalueStyle2:pvalueStyle);//precio unitario
							
							for(int j=0; j < ingresoTaxNames.size(); j++) {
								ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							}
							ExcelHelper.setCellDecimalStyled(row, cellIndex++, pitem.getImporte() , pindex  == i? tvalueStyle2:pvalueStyle);//importe
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							// The final column keeps the right edge of the box: the right border
							// on middle rows, the bottom-right corner on the last row.
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? tlabelLastStyle:tlabelStyle);
	
						}
					}
				}
				
				// The totals block starts after one blank row and has two columns: a header-styled
				// label and its value. With two tax names it spans five rows: Totales, Subtotal,
				// the two taxes, Total.
				rowIndex += 2;
				cellIndex = 0;
				row = ExcelHelper.getOrCreateRow(sheet, rowIndex);

				ExcelHelper.setCellStringStyled(row, cellIndex++, "Totales", headerStyle);
				// The ingreso totals always use the black styles, whatever the last document's
				// type was.
				ExcelHelper.setCellStringStyled(row, cellIndex++, "", valueBalanceStyle);
				
				rowIndex++;
				cellIndex = 0;
				row = ExcelHelper.getOrCreateRow(sheet, rowIndex);

				ExcelHelper.setCellStringStyled(row, cellIndex++, "Subtotal", headerStyle);
				ExcelHelper.setCellDecimalStyled(row, cellIndex++, subtotalIngreso, totalLabelStyle);
				
				for(String taxName:ingresoTaxNames) {
			
					rowIndex++;
					cellIndex = 0;
					row = ExcelHelper.getOrCreateRow(sheet, rowIndex);

					ExcelHelper.setCellStringStyled(row, cellIndex++, taxName, headerStyle);
					ExcelHelper.setCellDecimalStyled(row, cellIndex++, taxAmounts.get(taxName), totalLabelStyle);
					
				}
				
				rowIndex++;
				cellIndex = 0;
				row = ExcelHelper.getOrCreateRow(sheet, rowIndex);

				ExcelHelper.setCellStringStyled(row, cellIndex++, "Total", headerStyle);
				ExcelHelper.setCellDecimalStyled(row, cellIndex++, totalIngreso, lastTotalLabelStyle);
			
			}
			
			// The Egresos sheet repeats the Ingresos column layout, header position and item
			// sub-header, titled for received documents with a Proveedor column.
			if(loadEgresos) {
				sheet = ExcelHelper.createSheet(workbook, "Egresos");
				rowIndex = cellIndex = 0;
				
				sheet.setDisplayGridlines(false);
				sheet.setColumnWidth(cellIndex++, 256 * 10);
				sheet.setColumnWidth(cellIndex++, 256 * 10);
				sheet.setColumnWidth(cellIndex++, 256 * 16);
				sheet.setColumnWidth(cellIndex++, 256 * 40);
				
				sheet.setColumnWidth(cellIndex++, 256 * 13);
				sheet.setColumnWidth(cellIndex++, 256 * 20);
				sheet.setColumnWidth(cellIndex++, 256 * 20);

				sheet.setColumnWidth(cellIndex++, 256 * 12);
				sheet.setColumnWidth(cellIndex++, 256 * 12);

				sheet.setColumnWidth(cellIndex++, 256 * 13);
				for(int i=0; i < egresoTaxNames.size(); i++) {
					sheet.setColumnWidth(cellIndex++, 256 * 13);
				}
				sheet.setColumnWidth(cellIndex++, 256 * 13);
				sheet.setColumnWidth(cellIndex++, 256 * 15);
				
				sheet.setColumnWidth(cellIndex++, 256 * 40);
				
				ExcelHelper.writeReportHeader(workbook, sheet, empresa, "Exportación de CFDIs Recibidos", periodName);
				
				rowIndex = 6;
				cellIndex = 0;
				
				row = ExcelHelper.getOrCreateRow(sheet, rowIndex);//headers
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Factura", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Status", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "RFC", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Proveedor", headerStyle);
				
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Expedicion", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Forma Pago", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Método Pago", headerStyle);

				ExcelHelper.setCellStringStyled(row, cellIndex++, "Serie", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Folio", headerStyle);
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Subtotal", headerStyle);

				for(String name:egresoTaxNames) {
					ExcelHelper.setCellStringStyled(row, cellIndex++, name, headerStyle);
				}
				
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Total", headerStyle);
				
				ExcelHelper.setCellStringStyled(row, cellIndex++, "Bancos", headerStyle);
				
				ExcelHelper.setCellStringStyled(row, cellIndex++, "UUID", headerStyle);
				
				if(this.breakdownCheck.isSelected()) {
					rowIndex++;
					row = ExcelHelper.getOrCreateRow(sheet, rowIndex);//headers
					cellIndex = 0;
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Partida", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
	
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Unidad", headerStyle);
			
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Descripción", headerStyle);
					
					
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);

					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					
									
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Cantidad", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "P. Unitario", headerStyle);
					
					for(int i=0; i < egresoTaxNames.size(); i++) {
						ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					}
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Importe", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, "", headerStyle);
					
				}
				
				// Clearing taxAmounts drops the ingreso tax names, so the egreso totals list only
				// names found in the egreso JSON, each starting at zero.
				subtotalEgreso = NumericUtils.ZERO;
				taxAmounts.clear();
				totalEgreso = NumericUtils.ZERO;
				
				for(String name:egresoTaxNames) {
					taxAmounts.put(name, NumericUtils.ZERO);
				}
				
				for(EgresoDto egreso:egresos) {
					BigDecimal subtotal = CfdiReportUtils.sumAmounts(egreso.getSubtotal(), egreso.getDescuento());

					// As on the Ingresos sheet, an egreso-type document is drawn in red and
					// combined with fn2; other types use black and fn.
					boolean invert = "egreso".equals(egreso.getTipoComprobante());
					fn3 = invert?fn2:fn;
					if(!invert) {
						pvalueStyle = valueStyle;
						vlabelStyle = valueLabelStyle;
						dvalueStyle = firstValueLabelStyle;
						tvalueStyle = taxValueStyle;
						vintegerStyle = valueIntegerStyle;
						vdateStyle = valueDateStyle;
						vuuidStyle = valueBalanceStyle;
						tlabelStyle = totalLabelStyle;
						tlabelLastStyle = lastTotalLabelStyle;
						
						vstatusStyle2 = firstTotalLabelStyle;
						tvalueStyle2 = firstTotalValueStyle;
						vlabelStyle2 = lastTotalEmptyStyle;
						plabelStyle = totalEmptyStyle;
	
					}else {
						pvalueStyle = canceledPlainStyle;
						vlabelStyle = canceledLabelStyle;
						dvalueStyle = canceledFirstLabelStyle;
						tvalueStyle = canceledTaxValueStyle;
						vintegerStyle = canceledValueIntegerStyle;
						vdateStyle = canceledValueDateStyle;
						vuuidStyle = canceledValueBalanceStyle;
						tlabelStyle = canceledTotalLabelStyle;
						tlabelLastStyle = canceledLastTotalLabelStyle;
						
						vstatusStyle2 = canceledFirstTotalLabelStyle;
						tvalueStyle2 = canceledFirstTotalValueStyle;
						vlabelStyle2 = canceledLastTotalEmptyStyle;
						plabelStyle = canceledTotalEmptyStyle;
					}
					
					rowIndex++;
					cellIndex = 0;
					row = ExcelHelper.getOrCreateRow(sheet, rowIndex);
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, "Factura", vlabelStyle);
					ExcelHelper.setCellStringStyled(row, cellIndex++, egreso.getStatus() , dvalueStyle);//status
					ExcelHelper.setCellStringStyled(row, cellIndex++, egreso.getPersonaRfc() , dvalueStyle);//rfc
					ExcelHelper.setCellStringStyled(row, cellIndex++, egreso.getPersonaNombre() , dvalueStyle);//proveedor
					
					ExcelHelper.setCellDateStyled(row, cellIndex++, egreso.getFechaExpedicion() , vdateStyle);//expedicion
					ExcelHelper.setCellStringStyled(row, cellIndex++, egreso.getFormaPago() , dvalueStyle);//forma pago
					ExcelHelper.setCellStringStyled(row, cellIndex++, egreso.getMetodoPago() , dvalueStyle);//metodo pago
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, egreso.getSerie() , dvalueStyle);//serie
					ExcelHelper.setCellValueStyled(row, cellIndex++, egreso.getFolio() , vintegerStyle);//folio
					ExcelHelper.setCellDecimalStyled(row, cellIndex++, subtotal , tvalueStyle);//subtotal
					// Subtotal and total accumulate for every listed egreso, while the tax totals
					// below also check the status.
					subtotalEgreso = fn3.apply(subtotalEgreso, subtotal);
					totalEgreso = fn3.apply(totalEgreso, egreso.getTotal());
					

					Map<String, BigDecimal> map = egresoTaxes.getOrDefault(egreso.getId(), Collections.EMPTY_MAP);
					for(String taxKey:egresoTaxNames) {
						BigDecimal amount = map.get(taxKey);
						
						if(amount != null) {
							ExcelHelper.setCellDoubleStyled(row, cellIndex++, amount.doubleValue() , tvalueStyle);//impuesto
							// Only amounts on documents with status "Vigente" or "En Proceso"
							// enter the egreso tax totals; the query fetches only these two
							// statuses.
							if("Vigente".equals(egreso.getStatus()) || "En Proceso".equals(egreso.getStatus())) {
								taxAmounts.put(taxKey, fn3.apply(taxAmounts.get(taxKey), amount));
							}
						}else {
							// Unlike the ingreso sheet, a missing egreso tax is written with
							// dvalueStyle, so the blank cell keeps the top border of the row.
							ExcelHelper.setCellStringStyled(row, cellIndex++, "", dvalueStyle);//impuesto
						}
					}
					
					ExcelHelper.setCellDecimalStyled(row, cellIndex++, egreso.getTotal() , tvalueStyle);//total
					ExcelHelper.setCellStringStyled(row, cellIndex++, StringUtils.trimToEmpty(egreso.getStatusBanco()) , dvalueStyle);//status banco
					
					ExcelHelper.setCellStringStyled(row, cellIndex++, StringUtils.trimToEmpty(egreso.getUuid()) , vuuidStyle);//uuid
					// Item rows follow the same closing rule as for ingresos: the last item of
					// each egreso draws the bottom edge of its box.
					if(egresoPartidas.size() > 0) {
						List<PartidaEgresoFetcherDto> partidas = egresoPartidas.getOrDefault(egreso.getId(), Collections.emptyList());
						
						int pindex = partidas.size() - 1;
						for(int i=0; i < partidas.size() ; i++) {
							PartidaEgresoFetcherDto pitem = partidas.get(i);
							
							rowIndex++;
							cellIndex = 0;
							row = ExcelHelper.getOrCreateRow(sheet, rowIndex);
						
							ExcelHelper.setCellStringStyled(row, cellIndex++, "Partida" , pindex == i ? vlabelStyle2:plabelStyle);
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
	
							ExcelHelper.setCellStringStyled(row, cellIndex++, pitem.getUnidad() , pindex == i ? vstatusStyle2:verticalPlainStyle);//unidad
							
							
							ExcelHelper.setCellStringStyled(row, cellIndex++, pitem.getDescripcion() , pindex == i ? vstatusStyle2:verticalPlainStyle);//descripcion
							
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							
							ExcelHelper.setCellDecimalStyled(row, cellIndex++, pitem.getCantidad() , pindex  == i? tvalueStyle2:pvalueStyle);//cantidad
							ExcelHelper.setCellDecimalStyled(row, cellIndex++, pitem.getCostoUnitario() , pindex  == i? tvalueStyle2:pvalueStyle);//precio unitario
							
							for(int j=0; j < egresoTaxNames.size(); j++) {
								ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							}
							ExcelHelper.setCellDecimalStyled(row, cellIndex++, pitem.getImporte() , pindex  == i? tvalueStyle2:pvalueStyle);//importe
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? vstatusStyle2:verticalPlainStyle);
							ExcelHelper.setCellStringStyled(row, cellIndex++, "" , pindex == i ? tlabelLastStyle:tlabelStyle);
	
						}
					}
				}
				
				rowIndex += 2;
				cellIndex = 0;
				row = ExcelHelper.getOrCreateRow(sheet, rowIndex);

				ExcelHelper.setCellStringStyled(row, cellIndex++, "Totales", headerStyle);
				// With no egresos these styles still hold whatever the ingreso loop left, or null
				// when neither loop processed a document.
				ExcelHelper.setCellStringStyled(row, cellIndex++, "", vuuidStyle);
				
				rowIndex++;
				cellIndex = 0;
				row = ExcelHelper.getOrCreateRow(sheet, rowIndex);

				ExcelHelper.setCellStringStyled(row, cellIndex++, "Subtotal", headerStyle);
				ExcelHelper.setCellDecimalStyled(row, cellIndex++, subtotalEgreso, tlabelStyle);
				
				for(String taxName:egresoTaxNames) {
			
					rowIndex++;
					cellIndex = 0;
					row = ExcelHelper.getOrCreateRow(sheet, rowIndex);

					ExcelHelper.setCellStringStyled(row, cellIndex++, taxName, headerStyle);
					ExcelHelper.setCellDecimalStyled(row, cellIndex++, taxAmounts.get(taxName), tlabelStyle);
					
				}
				
				rowIndex++;
				cellIndex = 0;
				row = ExcelHelper.getOrCreateRow(sheet, rowIndex);

				ExcelHelper.setCellStringStyled(row, cellIndex++, "Total", headerStyle);
				ExcelHelper.setCellDecimalStyled(row, cellIndex++, totalEgreso, tlabelLastStyle);
			
			
			}
			
			// The workbook is written to the temporary file and the stream closed in finally; a
			// failed close is ignored, while a failed write is rethrown.
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(file);
				workbook.write(fout);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}finally {
				if(fout != null) {
					try {
						fout.close();
					} catch (IOException e) {

					}
				}
			}

			// The file is opened only after a successful write, through GuiUtils.openFile.
			GuiUtils.openFile(file);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

}
