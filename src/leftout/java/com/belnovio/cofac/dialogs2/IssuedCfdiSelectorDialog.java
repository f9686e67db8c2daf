/*
 * A modal picker of IngresoDto records fetched from a DataService by issue date. buildContent
 * creates two date pickers, a sortable table and the buttons, and presets the date range. It also
 * wires date changes to refreshList and a double click to accept. showDialog resets the dialog,
 * runs refreshList once and opens it; refreshList queries the service with a date filter plus any
 * filters the caller supplied. After the dialog closes, callers read the choice through
 * getSelectedIngreso or getSelectedIngresos, and onAccept refuses an empty selection.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.cofac.gui.base.BaseDialog;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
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

public class IssuedCfdiSelectorDialog extends BaseDialog {

  DataService service;
  /**
   * Extra filters appended to the date filter on each query; null means the date filter alone is
   * used.
   */
  List<Filter> filters;


  /**
   * Chooses multi-interval or single selection once, when the table is built.
   */
  boolean multiSelect;
  JXDatePicker fromDatePicker;
  JXDatePicker toDatePicker;
  PojoTable table;

  /**
   * Creates a new instance.
   *
   * @param masterFrame the master frame
   */
  public IssuedCfdiSelectorDialog(Window masterFrame, DataService service, List<Filter> filters, boolean allowMultiple) {
    super(masterFrame);
    this.service = service;
    this.filters = filters;
    this.multiSelect = allowMultiple;
    setTitle("Selector de CFDIs Emitidos");
    setHeading("Importación de CFDI's Emitidos desde Otra Empresa");
    setDescription("Seleccione uno o varios CFDIs a importar");
  }

  @Override
  protected JComponent buildContent() {
    fromDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
    toDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
    PojoColumn columns[] = new PojoColumn[]{
      new DefaultPojoColumn("personaNombre", "Cliente", "Nombre del Cliente"),
      new DefaultPojoColumn("fechaExpedicion", "Fecha", "Fecha de Expedición del Comprobante", FormatUtils.FullDateTimeSecsFormat),
      new DefaultPojoColumn("serie", "Serie"),
      new DefaultPojoColumn("folio", "Folio"),
      new DefaultPojoColumn("status", "Status", "Indica el status actual del Comprobante (Vigente o Cancelado)"),
      new DefaultPojoColumn("total", "Total", "Importe total del CFDI", FormatUtils.MillionFormatSixDigits),
      new DefaultPojoColumn("uuid", "UUID", "Folio Fiscal"),};
    table = new PojoTable(IngresoDto.class, columns, false, true);
    table.getPojoModel().setSortType(PojoTableModel.SORT_TYPE.INTERNAL);
    table.setSortingType(PojoTable.SORTING_ENABLED);
    table.setSize(200, 50);
    table.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
    JScrollPane scroll = new JScrollPane(table);

    // The table's parent is the scroll pane's viewport only after the JScrollPane above wraps it;
    // before that, getParent would return null.
    table.getParent().setBackground(Color.white);


    JPanel panel = new JPanel(new MigLayout("insets 10", "[][100!]5[100!]5[500,fill,grow]", "[]5[]2[300,fill,grow]15[]"));

    //Rango de fechas:
    panel.add(GuiUtils.createSimpleLabel("Rango de Fechas"));
    panel.add(fromDatePicker, "growx");
    panel.add(toDatePicker, "growx, wrap");
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintAction(this))), "span, al l, wrap");
    panel.add(scroll, "span, grow, wrap 15");
    panel.add(buildButtonPanel(), "span, al c");
    // The default range ends today and starts two months earlier; Calendar clamps the day, so 30
    // April gives a start of 28 February, or 29 February in a leap year.
    Calendar c = DateUtils.getCalendar();
    c.setTime(new Date());
    toDatePicker.setDate(c.getTime());
    c.add(Calendar.MONTH, -2);
    fromDatePicker.setDate(c.getTime());
    // The listeners are added after both dates are set, so building the panel runs no query;
    // showDialog does the first load.
    fromDatePicker.addPropertyChangeListener("date", event -> refreshList());
    toDatePicker.addPropertyChangeListener("date", event -> refreshList());

    table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, event -> accept());
    return panel;
  }

  /**
   * Resets the dialog, loads the CFDIs of the selected date range and shows it.
   *
   * @return the result of the modal dialog
   */
  public boolean showDialog() {
    reset();
    refreshList();
    return openModal();
  }

  final void refreshList() {
    Date from = fromDatePicker.getDate();
    Date to = toDatePicker.getDate();
    if (from != null && to != null) {
      // The local list shadows the field and must be mutable for the addAll below.
      List<Filter> filters = FilterFactory.toList(FilterFactory.between("e.fechaexpedicion", DateUtils.trimDate(from), DateUtils.dateEndDay(to)));
      if (this.filters != null) {
        filters.addAll(this.filters);
      }
      // Rows come back ordered by ascending issue date; the table's own sorting can reorder them
      // afterwards.
      List<IngresoDto> data = service.findFiltered(filters, Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
      table.getPojoModel().setDataSource(new LocalListPojoDataSource(data));
    } else {
      // When a date is cleared the table is emptied, and the data source is replaced only when
      // rows are present, so an already empty table is left untouched.
      if (table.getRowCount() > 0) {
        table.getPojoModel().setDataSource(new LocalListPojoDataSource(Collections.emptyList()));
      }
    }
  }

  /**
   * Returns the selected ingreso.
   *
   * @return a Ingreso object
   */
  public IngresoDto getSelectedIngreso() {
    // Casts the pojo that PojoTable reports as selected; when several rows are selected, this
    // gives only one of them.
    return (IngresoDto) table.getSelectedPojo();
  }

  public List<IngresoDto> getSelectedIngresos() {
    return table.getSelectedPojos();
  }

  @Override
  public void onAccept() {
    // Accepting with no row selected ends in a RuntimeException carrying the user-facing message;
    // any non-empty selection passes.
    if (table.getSelectedRowCount() == 0) {
      throw new RuntimeException("Seleccione al menos un CFDI a importar");
    }
  }
}
