/*
 * Lets the user pick one or several income CFDIs of a given persona, queried by expedition date
 * range and then narrowed by free text. search fills in a one-year range and the initial filter
 * text, calls runSearch and shows the dialog. runSearch replaces the contents of the results event
 * list. A FilterList wraps that list, so typing in filterField hides non-matching rows without a
 * new query. getSelectedVoucher and getSelectedVouchers return the choice, and validateSelection
 * demands a selection that fits the multiSelect mode.
 */
package com.belnovio.cofac.dialogs2;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Window;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.jdesktop.swingx.JXDatePicker;

@SuppressWarnings("unused")
public class SearchInvoiceDialog extends BaseDialog {
	DataService service;
	PersonaDto  persona;
	/**
	 * Extra query filters appended to the persona and date filters on every search; null or empty
	 * means no extra conditions.
	 */
	List<Filter>  filters;
	/**
	 * Chooses both the table's selection mode and which check validateSelection applies.
	 */
	boolean multiSelect;
	JXDatePicker startDatePicker;
	JXDatePicker endDatePicker;
	JTextField filterField;
	PojoTable table;
	/**
	 * Backing list that the table sees only through the FilterList; runSearch replaces its whole
	 * contents.
	 */
	EventList<IngresoDto > results;

	public SearchInvoiceDialog(Window owner, DataService service, PersonaDto  persona, List<Filter> filters) {
		this(owner, service, persona, filters, false);
	}

	public SearchInvoiceDialog(Window owner, DataService service, PersonaDto  persona, List<Filter> filters, boolean multiSelect) {
		super(owner);
		this.service =service;
		this.persona = persona;
		this.filters =filters;
		this.multiSelect=multiSelect;
		setTitle("Buscar Comprobante Origen");
		setHeader("Cliente: " + persona.getNombre());
		setDescription("Seleccione un CFDI's generado en parcialidades");
	}

	@Override
	protected JComponent createContent() {
		startDatePicker=GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		endDatePicker=GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		filterField=GuiUtils.createTextField();

		// create empty Event-List
		results =GlazedLists.eventListOf();
		// create PojoTable columns
		PojoColumn columns[]={
			new DefaultPojoColumn("tipoComprobante", "Tipo", "Indica el tipo de comprobante"),
			new DefaultPojoColumn("fechaExpedicion", "Fecha", "Fecha de Expedici\u00f3n del Comprobante", FormatUtils.TimestampSatFormat),
			new DefaultPojoColumn("serie", "Serie", "Serie del Comprobante"),
			new DefaultPojoColumn("folio", "Folio", "Folio del Comprobante"),
			new DefaultPojoColumn("formaPago", "Forma", "Forma de Pago"),
			new DefaultPojoColumn("condicionesPago", "Condiciones", "Condiciones de Pago"),
			new DefaultPojoColumn("metodoPago", "M\u00e9todo", "M\u00e9todo de Pago"),
			new DefaultPojoColumn("status", "Status", "Indica el status actual del Comprobante (Vigente o Cancelado)"),
			new DefaultPojoColumn("total", "Total", "Importe total del CFDI", FormatUtils.MillionFormatSixDigits),
			new DefaultPojoColumn("statusBanco", "Bancos", "Status en bancos"),
			new DefaultPojoColumn("uuid", "UUID", "Folio Fiscal")
		};
		// Property names are taken from the column definitions, so the text filter matches on the
		// same properties the table displays.
		final String[] propertyNames=new String[columns.length];
		for(int i=0; i < columns.length; i++) {
			propertyNames[i]=columns[i].getProperty();
		}
		FilterList filteredList=new FilterList(results);
		// The matcher editor re-filters the list whenever filterField's text changes, so filtering
		// needs no button.
		TextComponentMatcherEditor editor=new TextComponentMatcherEditor(filterField, new BeanTextFilterator(IngresoDto.class, propertyNames));
		filteredList.setMatcherEditor(editor);
		table=new PojoTable(new DataSourceTableModel(IngresoDto.class, new EventListPojoDataSource(filteredList), columns), false, true);
		JScrollPane scroll=new JScrollPane(table);
		// With sorting disabled, rows keep the newest-first order that runSearch requests from the
		// service.
		table.setSortingType(PojoTable.SORTING_DISABLED);
		// getParent is the scroll pane's viewport only because the JScrollPane was created on the
		// line above; setting its background colors the empty area below the rows white.
		table.getParent().setBackground(Color.white);
		table.setSize(200, 50);
		// Single selection unless multiSelect was requested, matching what validateSelection
		// checks.
		table.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		// handle form and arrange elements
		FormLayout layout=new FormLayout("p, 3dlu, 60dlu, 3dlu, 60dlu, 3dlu, p, 300dlu:grow", "p, 3dlu, p, 3dlu, p, 10dlu, p, 3dlu, p, 3dlu, 150dlu:grow, 10dlu, p");
		PanelBuilder builder=new PanelBuilder(layout);
		CellConstraints cc=new CellConstraints();
		builder.setDefaultDialogBorder();
		// create search button action
		JButton search=GuiUtils.reporteForm(GuiUtils.createButton(new SearchByDateAction(this)));
		// arrange search
		builder.add(GuiUtils.createBoldLabel("Buscar CFDI's Generados en un Rango de Tiempo"), cc.xyw(1, 1, 8, CellConstraints.LEFT, CellConstraints.CENTER));
		builder.add(GuiUtils.createSimpleLabel("Entre Fechas"), cc.xy(1, 3, CellConstraints.RIGHT, CellConstraints.CENTER));
		builder.add(startDatePicker, cc.xy(3, 3));
		builder.add(endDatePicker, cc.xy(5, 3));
		// The search button spans rows 3 to 5, so it is centered beside the date pickers.
		builder.add(search, cc.xywh(7, 3, 1, 3, CellConstraints.CENTER, CellConstraints.CENTER));
		// arrange filtering
		builder.add(GuiUtils.createBoldLabel("Escribir para filtrar los resultados obtenidos"), cc.xyw(1, 7, 8, CellConstraints.LEFT, CellConstraints.CENTER));
		builder.add(filterField, cc.xyw(1, 9, 7));
		builder.add(scroll, cc.xyw(1, 11, 8, CellConstraints.FILL, CellConstraints.FILL));
		builder.add(buildFooter(), cc.xyw(1, 13, 8, CellConstraints.CENTER, CellConstraints.CENTER));
		// add listeners
		table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new DelegatingPropertyListener(this));
		// Both pickers share one listener, which also receives the search button.
		DateRangeListener listener=new DateRangeListener(this, search);
		startDatePicker.addActionListener(listener);
		endDatePicker.addActionListener(listener);
		return builder.getPanel();
	}

	/**
	 * Sets a range from one year before today through today, pre-fills the filter text with series
	 * and runs the query before showing the dialog. Only rows matching series are visible at
	 * first, and the result of showDialog is returned.
	 */
	public boolean search(String series) {
		resetDialog();
		Date today=new Date();
		Calendar calendar=DateUtils.getCalendar();
		calendar.setTime(today);
		calendar.add(Calendar.YEAR, -1);
		startDatePicker.setDate(calendar.getTime());
		endDatePicker.setDate(today);
		filterField.setText(series);
		runSearch();
		return showDialog();
	}

	public IngresoDto getSelectedVoucher() {
		// Null when no row is selected, which validateSelection treats as an error in
		// single-select mode.
		return (IngresoDto)table.getSelectedPojo();
	}

	public List<IngresoDto> getSelectedVouchers() {
		// In multi-select mode an empty selection is rejected by validateSelection.
		return table.getSelectedPojos();
	}

	@Override
	protected void validateSelection() {
		if (!multiSelect && getSelectedVoucher() == null)
			throw new RuntimeException("Seleccione un comprobante");
		if (multiSelect && getSelectedVouchers().size() == 0)
			throw new RuntimeException("Seleccione al menos un comprobante");
	}

	final void runSearch() {
		// The start date is normalized with trimDate and the end date with dateEndDay before the
		// query uses them.
		Date startTs=DateUtils.trimDate(startDatePicker.getDate());
		Date endTs=DateUtils.dateEndDay(endDatePicker.getDate());
		// If either normalized date is null, no query runs and the invalid-range exception is
		// thrown instead.
		if (startTs != null && endTs != null) {
			// Always restricts the query to the dialog's persona and to expedition dates between
			// the two normalized bounds.
			List<Filter> filters2=FilterFactory.toList(FilterFactory.eq("e.persona_id", persona.getId()), FilterFactory.between("e.fechaExpedicion", startTs, endTs));
			if (filters != null && filters.size() > 0)
				filters2.addAll(filters);
			// Results are requested in descending expedition date order, so the newest CFDI comes
			// first.
			List all=service.queryIngresos(filters2, Order.toList(Order.desc("e.fechaexpedicion")), -1, -1);
			// Clearing before adding keeps rows from an earlier search out of the table; the
			// FilterList and table follow the event list's changes.
			results.clear();
			results.addAll(all);
		} else {
			throw new RuntimeException("El rango de fechas es inv\u00e1lido");
		}
	}
}
