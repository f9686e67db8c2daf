/*
 * Lets the user pick one issued invoice, or several in multi-select mode, from a table of
 * IngresoDto rows. openWithFilter calls buildLayout first, because it then uses fields that
 * createContent assigns; it seeds a three-month date range and the filter text, then loads rows
 * through refreshResults. refreshResults queries the DAO by date range, optional client and extra
 * filters, then replaces the contents of the shared results list. A FilterList over that list
 * narrows rows in memory as the user types, and the table shows that filtered view. onConfirm
 * refuses confirmation without a selection, and the getters read the table selection.
 */
package com.belnovio.cofac.dialogs;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class CfdiSearchDialog extends FormDialog {

  /**
   * DAO that refreshResults queries for the invoice rows.
   */
  CatalogoDao cfdiService;
  /**
   * When null, the query has no client condition and the table gains a leading Cliente column.
   */
  PersonaDto persona; // Solo se debe buscar comprobantes del cliente relacionado
  /**
   * Appended to every query as given; null or empty adds nothing.
   */
  List<Filter> extraFilters;
  /**
   * Decides both the table selection mode and which check onConfirm applies.
   */
  boolean multiSelect;

  // Components
  JXDatePicker fromDate;
  JXDatePicker toDate;
  JTextField filterField;
  PojoTable table;

  // Data
  EventList<IngresoDto> results;

  public CfdiSearchDialog(Window window, CatalogoDao cfdiService, PersonaDto persona,
      List<Filter> extraFilters) {
    // Defaults to single selection.
    this(window, cfdiService, persona, extraFilters, false);
  }

  public CfdiSearchDialog(Window window, CatalogoDao cfdiService, PersonaDto persona,
      List<Filter> extraFilters, boolean multiSelect) {
    super(window);
    this.cfdiService = cfdiService;
    this.persona = persona;
    this.extraFilters = extraFilters;
    this.multiSelect = multiSelect;
    setTitle("Buscar Comprobante Emitido");

    if (persona != null) {
      setFormTitle("Cliente: " + persona.getNombre());
    } else {
      setFormTitle("Buscar Comprobante Emitido");
    }

    setFormDescription("Seleccione un CFDI's generado en parcialidades");
  }

  @Override
  protected JComponent createContent() {
    fromDate = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
    toDate = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
    filterField = GuiUtils.createTextField();
    results = GlazedLists.eventListOf();
    PojoColumn[] columns;
    List<PojoColumn> columnList = new ArrayList<>();
    // The client column is only useful when results may span several clients.
    if (persona == null) {
      columnList.add(new DefaultPojoColumn("personaNombre", "Cliente", "Nombre del cliente"));
    }
    columnList.add(new DefaultPojoColumn("tipoComprobante", "Tipo", "Indica el tipo de comprobante"));
    columnList.add(new DefaultPojoColumn("fechaExpedicion", "Fecha", "Fecha de Expedición del Comprobante", CellRendererFactory.of(FormatUtils.TimestampSatFormat)));
    columnList.add(new DefaultPojoColumn("serie", "Serie", "Serie del Comprobante"));
    columnList.add(new DefaultPojoColumn("folio", "Folio", "Folio del Comprobante"));
    columnList.add(new DefaultPojoColumn("formaPago", "Forma", "Forma de Pago"));
    columnList.add(new DefaultPojoColumn("condicionesPago", "Condiciones", "Condiciones de Pago"));
    columnList.add(new DefaultPojoColumn("metodoPago", "Método", "Método de Pago"));
    columnList.add(new DefaultPojoColumn("status", "Status", "Indica el status actual del Comprobante (Vigente o Cancelado)"));
    columnList.add(new DefaultPojoColumn("total", "Total", "Importe total del CFDI", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    columnList.add(new DefaultPojoColumn("statusBanco", "Bancos", "Status en bancos"));
    columnList.add(new DefaultPojoColumn("uuid", "UUID", "Folio Fiscal"));
    columns = columnList.toArray(new PojoColumn[0]);

    // uses filtering strategy
    String[] properties = columnList.stream().map(v -> v.getProperty()).toArray(t -> new String[t]);

    var filterList = new FilterList<>(results);
    // Re-filters filterList whenever filterField's text changes, without querying the DAO again.
    TextComponentMatcherEditor matcher = new TextComponentMatcherEditor(filterField, new BeanTextFilterator<>(
        IngresoDto.class, properties
    ));
    filterList.setMatcherEditor(matcher);

    // EventList Model
    var model = new DataSourceTableModel(IngresoDto.class,
        new EventListPojoDataSource<>(filterList),
        columns
    );

    table = new PojoTable(model, false, true);
    JScrollPane jsp = new JScrollPane(table);
    // With sorting off, rows keep the descending fechaExpedicion order the query returns.
    table.setSortingType(PojoTable.SORTING_DISABLED);
    // The JScrollPane constructor placed the table in its viewport, so getParent is that viewport;
    // this line must follow the scroll pane's creation.
    table.getParent().setBackground(Color.white);
    table.setSize(200, 50);

    if (multiSelect) {
      table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    JPanel panel = new JPanel(new MigLayout("insets 10",
        "[]5[105!]5[105!]5[]50[350!]5[400,grow]",
        "[]5[]20[400,grow]5[]"));
    // reporteForm's result is the button placed in the panel and later clicked by the date
    // listeners.
    JButton searchButton = GuiUtils.createButton(new SearchAction(this));
    searchButton = GuiUtils.reporteForm(searchButton);

    panel.add(GuiUtils.createBoldLabel("Buscar CFDI's Generados en un Rango de Tiempo"), "span 3, al l");
    panel.add(searchButton, "spany 2");
    panel.add(GuiUtils.createBoldLabel("Escribir para filtrar los resultados obtenidos"), "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Entre Fechas"));
    panel.add(fromDate, "growx");
    panel.add(toDate, "growx");
    panel.add(filterField, "growx, wrap");
    panel.add(jsp, "span, grow, wrap");

    panel.add(createAcceptCancelPanel(), "span, growx 0, al c");

    table.addPropertyChangeListener(PojoTable.DOUBLE_CLICK, new TotalChangeListener(this));

    // Adding listeners
    var buttonListener = new ButtonClickListener(this, searchButton);
    fromDate.addActionListener(buttonListener);
    toDate.addActionListener(buttonListener);

    return panel;
  }

  public boolean openWithFilter(String string) {
    buildLayout();

    Date today = new Date();
    Calendar calendar = DateUtils.getCalendar();
    calendar.setTime(today);
    // Calendar.add clamps the day of month; for example, from May 31 it lands on the last day of
    // February.
    calendar.add(Calendar.MONTH, -3);

    fromDate.setDate(calendar.getTime());
    toDate.setDate(today);
    // Setting the text before loading means rows are filtered as soon as they arrive.
    filterField.setText(string);
    refreshResults();
    return showDialog();
  }

  public IngresoDto getSelectedIngreso() {
    // Null when nothing is selected, which is how onConfirm detects a missing choice.
    return (IngresoDto) this.table.getSelectedPojo();
  }

  public List<IngresoDto> getSelectedIngresos() {
    return this.table.getSelectedPojos();
  }

  @Override
  protected void onConfirm() {
    // Validation reports failure by throwing a RuntimeException with a user-facing message.
    if (!multiSelect) {
      if (getSelectedIngreso() == null) {
        throw new RuntimeException("Seleccione un comprobante");
      }
    } else {
      if (getSelectedIngresos().size() == 0) {
        throw new RuntimeException("Seleccione al menos un comprobante");
      }
    }
  }

  final void refreshResults() {
    // Both bounds pass through DateUtils; a null from either one makes the branch below throw
    // instead of querying.
    final Date fromDateFixed = DateUtils.trimDate(fromDate.getDate());
    final Date toDateFixed = DateUtils.dateEndDay(toDate.getDate());
    if (fromDateFixed != null && toDateFixed != null) {
      Filters qd = Filters.on().bw("e.fechaExpedicion", fromDateFixed, toDateFixed);
      if (this.persona != null) {
        // Limits results to the bound client's invoices.
        qd.eq("e.persona_id", persona.getId());
      }

      if (extraFilters != null && extraFilters.size() > 0) {
        // The extra filters go into the list from qd.get(); the query below calls qd.get() again
        // and relies on seeing them.
        qd.get().addAll(extraFilters);
      }

      Order orderByAttr = Order.desc("e.fechaexpedicion");

      var data = cfdiService.findIngresos(qd.get(), CollectionUtils.toList(orderByAttr), -1, -1);
      // Clearing and then adding fire list events that flow through filterList to the table model.
      results.clear();
      results.addAll(data);
    } else {
      throw new RuntimeException("El rango de fechas es inválido");
    }
  }

}
