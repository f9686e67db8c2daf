/*
 * Lets the user pick one or several issued CFDIs (IngresoDto rows) from a table bounded by a date
 * range. search builds the layout, loads the table and shows the dialog; getSelectedCfdi or
 * getSelectedCfdis then return the choice. refreshDataSource reloads the table whenever either
 * date picker changes. It combines a between filter on e.fechaexpedicion with the caller's filters
 * and queries CatalogoDao.findIngresos. Double-clicking a row confirms, and onConfirm rejects an
 * empty selection.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.Window;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class CfdiEmitidoSelectorDialog
		extends FormDialog {
	CatalogoDao cfdiService;
	/**
	 * Extra filters appended after the date filter on every refresh. May be null.
	 */
	List<Filter> filters;
	JXDatePicker fechaInicial;
	JXDatePicker fechaFinal;
	PojoTable table;
	/**
	 * Chooses multiple-interval or single selection for the table.
	 */
	boolean multiSelect;

	public CfdiEmitidoSelectorDialog (final Window owner, final CatalogoDao cfdiService,
			final List<Filter> filters, boolean multiSelect) {
		super(owner);
		this.cfdiService = cfdiService;
		this.filters = filters;
		this.multiSelect = multiSelect;
		setTitle("Selector de CFDIs Emitidos");
		setFormTitle("Importación de CFDI's Emitidos desde Otra Empresa");
		setFormDescription("Seleccione uno o varios CFDIs a importar");
	}

	@Override
	protected JComponent createContent () {
		fechaInicial = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		fechaFinal = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		PojoColumn[] columns = new PojoColumn[] {
			new DefaultPojoColumn("personaNombre", "Cliente", "Nombre del Cliente"),
			new DefaultPojoColumn("fechaExpedicion", "Fecha", "Fecha de Expedición del Comprobante",
					CellRendererFactory.of(FormatUtils.FullDateTimeSecsFormat)),
			new DefaultPojoColumn("serie", "Serie"),
			new DefaultPojoColumn("folio", "Folio"),
			new DefaultPojoColumn("status", "Status",
					"Indica el status actual del Comprobante (Vigente o Cancelado)"),
			new DefaultPojoColumn("total", "Total", "Importe total del CFDI",
					CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
			new DefaultPojoColumn("uuid", "UUID", "Folio Fiscal"),
		};
		this.table = new PojoTable(IngresoDto.class, columns, false, true);
		this.table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
		this.table.setSortingType(PojoTable.SORTING_ENABLED);
		this.table.setSize(200, 50);
		this.table.setSelectionMode(multiSelect
									? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
									: ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(table);
		// The table's parent is the JScrollPane viewport. It exists only once the scroll pane
		// wraps the table, so this line must follow the one above.
		this.table.getParent().setBackground(Color.white);

		JPanel panel = new JPanel(new MigLayout("insets 10", "[][100!]5[100!]5[500,fill,grow]", "[]5[]2[300,fill,grow]15[]"));
		panel.add(GuiUtils.createSimpleLabel("Rango de Fechas"));
		panel.add(this.fechaInicial, "growx");
		panel.add(this.fechaFinal, "growx, wrap");
		panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RefreshAction(CfdiEmitidoSelectorDialog.this))), "span, al l, wrap");
		panel.add(scrollPane, "span, grow, wrap 15");
		panel.add(createAcceptCancelPanel(), "span, al c");

		// The default range ends at the current moment and starts two calendar months earlier, on
		// the same day of the month.
		Calendar cal = DateUtils.getCalendar();
		cal.setTime(new Date());
		this.fechaFinal.setDate(cal.getTime());
		cal.add(Calendar.MONTH, -2);
		this.fechaInicial.setDate(cal.getTime());
		// These listeners are attached after the defaults are set, so setting the defaults runs no
		// query. search performs the first load.
		this.fechaInicial.addPropertyChangeListener("date", (e) -> refreshDataSource());
		this.fechaFinal.addPropertyChangeListener("date", (e) -> refreshDataSource());

		// Double-clicking a row confirms the dialog without pressing the accept button.
		this.table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, (e) -> {
			confirm();
		});
		return panel;
	}

	public boolean search () {
		buildLayout();
		refreshDataSource();
		return showDialog();
	}

	/**
	 * Queries only when both dates are set. trimDate is applied to the first date and dateEndDay
	 * to the last, and the two values bound the between filter. The caller's filters are appended,
	 * and the results are ordered ascending by expedition date.
	 */
	final void refreshDataSource () {
		Date first = this.fechaInicial.getDate();
		Date last = this.fechaFinal.getDate();

		if (first != null && last != null) {
			// The list returned by toList is appended to below, so it must be mutable.
			List<Filter> myFilters = CollectionUtils.toList(FilterFactory.bw("e.fechaexpedicion", DateUtils.trimDate(first), DateUtils.dateEndDay(last)));
			if (this.filters != null) {
				myFilters.addAll(this.filters);
			}
			List<Order> orders = CollectionUtils.toList(Order.asc("e.fechaexpedicion"));
			List<IngresoDto> ingresos = this.cfdiService.findIngresos(myFilters, orders, -1, -1);
			this.table.getPojoModel().setDataSource(new LocalListPojoDataSource(ingresos));
		} else {
			// With a date cleared, the table is emptied. The source is replaced only if rows are
			// present.
			if (this.table.getRowCount() > 0) {
				this.table.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
			}
		}
	}

	public IngresoDto getSelectedCfdi () {
		// The cast relies on the table having been built for IngresoDto.class.
		return ( IngresoDto )this.table.getSelectedPojo();
	}

	public List<IngresoDto> getSelectedCfdis () {
		return this.table.getSelectedPojos();
	}

	@Override
	public void onConfirm () {
		if (this.table.getSelectedRowCount() == 0) {
			throw new RuntimeException("Seleccione al menos un CFDI a importar");
		}
	}
}
