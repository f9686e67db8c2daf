/*
 * Paged consultation screen for payroll deduction records. A top bar of year, payment-period,
 * series and folio inputs and a side panel of filter properties both feed getFilters. The base
 * class passes the combined Filter list to countPojos and loadPojos, which delegate to the query
 * service. Any property change from a filter property resets the panel. Choosing a year or period
 * goes to SelectedResetListener, and Enter in the series or folio field runs ResetAction2. Rows
 * get a cell colorer built with pending, canceled and alternating row colors, and a header label
 * starting at zero totals is handed to a selection listener.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class DeduccionConsultaPanel extends PojoPagedPanel implements PropertyChangeListener {

  /**
   * Year selector filled by FormUtils.fillYears; together with comboPeriodo it feeds the
   * n.fechapago filter in getFilters.
   */
  private JComboBox comboAnio;

  private JComboBox comboPeriodo;

  /**
   * Comma-separated series list typed by the user; each entry becomes an equality filter on
   * i.serie.
   */
  private JTextField fieldSerie;

  /**
   * Comma-separated folio list; each entry becomes an equality filter on i.folio.
   */
  private JTextField fieldFolio;

  public DeduccionConsultaPanel() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Nóminas » Deducciones (Consulta)";
  }

  @Override
  public String getDescription() {
    return "Muestra todos los registros de deducciones para consulta";
  }

  /**
   * No blank record is built here; newDto forwards this null to the base class.
   */
  protected DeduccionConsultaDto createNewDto() {
    return null;
  }

  /**
   * Returns its argument unchanged.
   */
  protected DeduccionConsultaDto prepareDto(DeduccionConsultaDto panel) {
    return panel;
  }

  @Override
  protected JPanel createButtonPanel(JPanel searchPanel) {
    // The four inputs are created here rather than in the constructor, so getFilters, which reads
    // fieldSerie and fieldFolio, needs this method to have run first.
    comboAnio = GuiUtils.createAutocompletionComboBox();
    comboPeriodo = GuiUtils.createAutocompletionComboBox();
    fieldSerie = GuiUtils.createTextField();
    fieldFolio = GuiUtils.createTextField();
    FormUtils.fillYears(comboAnio, true);
    FormUtils.fillMonthPeriods(comboPeriodo, true);
    // Two-row grid: labels on the first row, which wraps after Folio, and inputs below them in the
    // same column order. The Serie and Folio columns are fixed at 100lp.
    JPanel p3 = new JPanel(new MigLayout("insets 0", "[]5[]5[100lp!]5[100lp!]"));
    p3.add(GuiUtils.createBoldLabel("Año"));
    p3.add(GuiUtils.createBoldLabel("Periodo (Fecha de Pago)"));
    p3.add(GuiUtils.createBoldLabel("Serie"));
    p3.add(GuiUtils.createBoldLabel("Folio"), "wrap");
    p3.add(comboAnio, "growx");
    p3.add(comboPeriodo, "growx");
    p3.add(fieldSerie, "growx");
    p3.add(fieldFolio, "growx");
    JPanel buttonPanel = new JPanel(new MigLayout("insets 0"));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    buttonPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
    buttonPanel.add(p3);
    // An empty label taking 100% width pushes the filter toggle button to the far right.
    buttonPanel.add(new JLabel(), "width 100%");
    // Casts the content component to JSplitPane; any other component type throws
    // ClassCastException here.
    buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
    // A single listener instance is shared by both combos.
    SelectedResetListener selectedResetListener = new SelectedResetListener(this);
    comboAnio.addItemListener(selectedResetListener);
    comboPeriodo.addItemListener(selectedResetListener);
    ResetAction2 resetAction2 = new ResetAction2(this);
    // Enter is bound only while the field has focus. Both fields map the key to the same action
    // name, and that name to one shared ResetAction2 instance.
    KeyStroke k = KeyStroke.getKeyStroke("pressed ENTER");
    fieldSerie.getInputMap(JTextField.WHEN_FOCUSED).put(k, "Filtrar");
    fieldFolio.getInputMap(JTextField.WHEN_FOCUSED).put(k, "Filtrar");
    fieldSerie.getActionMap().put("Filtrar", resetAction2);
    fieldFolio.getActionMap().put("Filtrar", resetAction2);
    return buttonPanel;
  }

  @Override
  protected PojoTable createTable() {
    List<PojoColumn> columns = new ArrayList<>();
    // Column positions matter: the addSort calls below refer to them by index.
    columns.add(
      new ColumnBuilder("empleadoNumero", "No.", "Número de empleado")
        .setExportFields("em.numero"));
    columns.add(
      new ColumnBuilder("personaNombre", "Empleado", "Nombre del empleado")
        .setExportFields("p.nombre"));
    columns.add(
      new ColumnBuilder("nominaFechaInicialPago", "FIP", "Fecha inicial de pago (comienzo del periodo)",
        CellRendererFactory.of(LocalDateUtils.SimpleDateFormat))
        .setExportFields("n.fechainicialpago"));
    columns.add(
      new ColumnBuilder("nominaFechaFinalPago", "FFP", "Fecha final de pago (término del periodo)",
        CellRendererFactory.of(LocalDateUtils.SimpleDateFormat))
        .setExportFields("n.fechafinalpago"));
    columns.add(
      new ColumnBuilder("nominaFechaPago", "F. Pago", "Fecha de pago",
        CellRendererFactory.of(LocalDateUtils.SimpleDateFormat))
        .setExportFields("n.fechapago"));
    columns.add(
      new ColumnBuilder("nominaDiasPagados", "NDP", "Número de dias pagados")
        .setExportFields("n.diaspagados"));
    columns.add(
      new ColumnBuilder("clave", "Concepto", "Clave del concepto")
        .setExportFields("e.clave"));
    columns.add(
      new ColumnBuilder("descripcion", "Descripción", "Descripción del concepto")
        .setExportFields("e.descripcion"));
    columns.add(
      new ColumnBuilder("satClave", "SAT", "Código agrupador del SAT")
        .setExportFields("e.satclave"));
    columns.add(
      new ColumnBuilder("importeGravado", "Gravado", "Importe gravado",
        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        .setExportFields("e.importegravado"));
    columns.add(
      new ColumnBuilder("importeExento", "Exento", "Importe Exento",
        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        .setExportFields("e.importeexento"));
    columns.add(
      new ColumnBuilder("ingresoFechaExpedicion", "Fecha CFDI", "Fecha de expedición del CFDI",
        CellRendererFactory.of(FormatUtils.FullDateTimeFormat))
        .setExportFields("i.fechaexpedicion"));
    // A single column exports two fields, series and folio.
    columns.add(
      new ColumnBuilder("ingresoSerieFolio", "Serie/Folio", "Serie/Folio del CFDI")
        .setExportFields("i.serie", "i.folio"));
    columns.add(
      new ColumnBuilder("ingresoUuid", "UUID", "Folio fiscal del CFDI")
        .setExportFields("i.uuid"));
    PojoTable table = new PojoTable(DeduccionConsultaDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
    // Index 4 is the F. Pago column, sorted descending (newest payment first), and index 1 is
    // Empleado. Inserting or reordering columns above shifts what these indexes point at.
    table.getPojoModel().addSort(4, PojoTableModel.SORT_DIR.DESC);
    table.getPojoModel().addSort(1);
    Color colorPending = new Color(0xFFFF99);
    Color colorCanceled = new Color(0xFF9999);
    Color colorEvenRow = new Color(0xCCFFCC);
    Color colorOddRow = new Color(0x66FF66);
    // The four colors are handed to the row colorer in the order pending, canceled, even row, odd
    // row.
    table.setCellColorer(new DeduccionRowColorer(this, colorPending, colorCanceled, colorEvenRow, colorOddRow));
    // Starts at zero totals until the selection listener added next reacts to a selection.
    LabelWithValueHeaderLabel totalLabel = new LabelWithValueHeaderLabel("Totales:", "Gravado=0, Exento=0, Total=0");
    table.addHeaderLabel(totalLabel);
    table.getSelectionModel().addListSelectionListener(new TotalesSelectionListener(this, totalLabel));
    return table;
  }

  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    List<FilterPropertyWrapper> filters = new ArrayList<>();
    // Filter property names reuse the same aliases as the export fields, such as em.numero and
    // p.nombre. Each property receives this panel, whose propertyChange resets the view.
    filters.add(new FilterPropertyWrapper("No.", new IntegerFilterProperty("em.numero", this)));
    filters.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("p.nombre", this)));
    filters.add(new FilterPropertyWrapper("Fecha Inicial", new RangeDateFilterProperty("n.fechainicialpago", this, 1)));
    filters.add(new FilterPropertyWrapper("Fecha Final", new RangeDateFilterProperty("n.fechafinalpago", this, 1)));
    filters.add(new FilterPropertyWrapper("Concepto", new TextFilterProperty("e.clave", this)));
    filters.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
    filters.add(new FilterPropertyWrapper("Código SAT", new TextFilterProperty("e.satclave", this)));
    ComboFilterProperty statusFilter = new ComboFilterProperty("i.status", this, new Object[]{"Vigente", "Cancelado", "Pendiente"});
    // The status combo is preselected to Vigente.
    statusFilter.setValue("Vigente");
    filters.add(new FilterPropertyWrapper("Status", statusFilter));
    filters.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("i.uuid", this)));
    return filters;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Resets on every event, whichever filter property fired it.
    reset();
  }

  @Override
  protected List<Filter> getFilters() {
    // The base class may return null; a fresh list replaces it so the additions below cannot fail.
    List<Filter> filters = super.getFilters();
    if (filters == null) {
      filters = new ArrayList<>();
    }
    // A year or period filter is added only when buildFilter returns one.
    CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(comboAnio, comboPeriodo, "n.fechapago"));
    if (StringUtils.isNotBlank(fieldSerie.getText())) {
      // Example: "A,B" gives two eq filters on i.serie wrapped in one Filter with a null field,
      // code 100 and those two as children, while "A" gives a single eq filter added directly. A
      // split with zero entries also takes the else branch and adds a wrapper with no children.
      List<String> series = CollectionUtils.stringCommaToStringList(fieldSerie.getText());
      List<Filter> filterList = series.stream()
        .map(s -> FilterFactory.eq("i.serie", s))
        .collect(Collectors.toList());
      if (filterList.size() == 1) {
        filters.add(filterList.get(0));
      } else {
        filters.add(new Filter(null, 100, filterList));
      }
    }
    if (StringUtils.isNotBlank(fieldFolio.getText())) {
      // Folios follow the same single-versus-grouped rule as series, on i.folio.
      List<String> folios = CollectionUtils.stringCommaToStringList(fieldFolio.getText());
      List<Filter> filterList = folios.stream()
        .map(s -> FilterFactory.eq("i.folio", s))
        .collect(Collectors.toList());
      if (filterList.size() == 1) {
        filters.add(filterList.get(0));
      } else {
        filters.add(new Filter(null, 100, filterList));
      }
    }
    return filters;
  }

  @Override
  protected int countPojos(List filters) {
    return getQueryService().countDeduccionesConsulta(filters);
  }

  @Override
  protected List loadPojos(List filters, List orders, int pageSize, int offset) {
    // Passes offset before pageSize, the reverse of this method's own parameter order.
    return getQueryService().findDeduccionesConsulta(filters, orders, offset, pageSize);
  }

  @Override
  protected AbstractDto prepareDto(AbstractDto searchPanelObject) {
    // Casts the base class's object to DeduccionConsultaDto; any other type throws
    // ClassCastException.
    return prepareDto((DeduccionConsultaDto) searchPanelObject);
  }

  @Override
  protected AbstractDto newDto() {
    return createNewDto();
  }
}
