/*
 * Paged query panel that lists payroll perception records (PercepcionConsultaDto) with employee,
 * payment dates, taxed and exempt amounts, and the related CFDI data. The top bar holds year,
 * payment-period, series and folio controls, and the side search panel holds the column filters
 * from createFilters. getFilters merges both sources into one list, which the base class feeds to
 * countPojos and loadPojos, both backed by the catalog DAO. The year and period combos get a
 * shared ResetOnSelectListener, and Enter in the series or folio field runs a ResetOnEnterAction.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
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
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel.SORT_DIR;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JComponent;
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

/**
 * Its propertyChange resets the panel; the same instance is passed as the second constructor
 * argument of every filter property in createFilters.
 */
public class PercepcionConsultaPanel extends PojoPagedPanel<PercepcionConsultaDto> implements PropertyChangeListener {
  /**
   * Created in createButtonPanel and read by getFilters, so createButtonPanel must have run before
   * the first query or getFilters dereferences null fields.
   */
  private JComboBox anioCombo;
  private JComboBox periodoCombo;
  /**
   * Each field accepts a comma-separated list of values, which getFilters splits into separate
   * equality filters.
   */
  private JTextField serieField, folioField;

  public PercepcionConsultaPanel() {
    super(false, true);
  }

  @Override
  public String getTitle() {
    return "Nóminas » Percepciones (Consulta)";
  }

  @Override
  public String getDescription() {
    return "Muestra todos los registros de percepciones para consulta";
  }

  @Override
  protected PercepcionConsultaDto newDto() {
    return null;
  }

  @Override
  protected PercepcionConsultaDto prepareDto(PercepcionConsultaDto dto){
    return dto;
  }

  @Override
  protected JPanel createButtonPanel(JPanel btnZone) {
    anioCombo = GuiUtils.createAutocompletionComboBox();
    periodoCombo = GuiUtils.createAutocompletionComboBox();
    serieField = GuiUtils.createTextField();
    folioField = GuiUtils.createTextField();
    // The combos are filled before the item listeners are added further down, so any events raised
    // while filling do not reach the reset listener.
    FormUtils.fillYears(anioCombo, true);
    FormUtils.fillMonthPeriods(periodoCombo, true);
    // Four columns, the last two fixed at 100lp for series and folio; the labels fill the first
    // row, "wrap" ends it, and the inputs line up beneath them.
    JPanel filterPanel = new JPanel(new MigLayout("insets 0","[]5[]5[100lp!]5[100lp!]"));
    filterPanel.add(GuiUtils.createBoldLabel("Año"));
    filterPanel.add(GuiUtils.createBoldLabel("Periodo (Fecha de Pago)"));
    filterPanel.add(GuiUtils.createBoldLabel("Serie"));
    filterPanel.add(GuiUtils.createBoldLabel("Folio"),"wrap");
    filterPanel.add(anioCombo,"growx");
    filterPanel.add(periodoCombo,"growx");
    filterPanel.add(serieField,"growx");
    filterPanel.add(folioField,"growx");
    final JPanel panel = new JPanel(new MigLayout("insets 0"));
    panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
    panel.add(new JSeparator(SwingConstants.VERTICAL),"growy");
    panel.add(filterPanel);
    // An empty label takes all remaining width, pushing the navigator toggle to the right edge.
    panel.add(new JLabel(),"width 100%");
    // The toggle gets the content component together with the table and search panels; the cast
    // requires getContentComponent to return a JSplitPane, otherwise a ClassCastException is
    // thrown here.
    panel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
    // One listener instance is shared by both combos, so a change in either is handled
    // identically.
    final ResetOnSelectListener resetListener=new ResetOnSelectListener(this);
    anioCombo.addItemListener(resetListener);
    periodoCombo.addItemListener(resetListener);
    final ResetOnEnterAction resetAction=new ResetOnEnterAction(this);
    // Enter is bound only while the field itself has focus, through the "Filtrar" key that both
    // fields map to the same ResetOnEnterAction.
    KeyStroke enterKey=KeyStroke.getKeyStroke("pressed ENTER");
    serieField.getInputMap(JComponent.WHEN_FOCUSED).put(enterKey, "Filtrar");
    folioField.getInputMap(JComponent.WHEN_FOCUSED).put(enterKey, "Filtrar");
    serieField.getActionMap().put("Filtrar",resetAction);
    folioField.getActionMap().put("Filtrar",resetAction);
    return panel;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected PojoTable createTable() {
    // Each column pairs a DTO property with a header, a tooltip and export field names in the
    // aliased query columns (em., p., n., e., i.); Serie/Folio exports two fields.
    List<PojoColumn> columns = new ArrayList<>();
    columns.add(new ColumnBuilder("empleadoNumero", "No.", "Número de empleado")
        .setExportFields("em.numero"));
    columns.add(new ColumnBuilder("personaNombre", "Empleado", "Nombre del empleado")
        .setExportFields("p.nombre"));
    columns.add(new ColumnBuilder("nominaFechaInicialPago", "FIP",
        "Fecha inicial de pago (comienzo del periodo)", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat))
        .setExportFields("n.fechainicialpago"));
    columns.add(new ColumnBuilder("nominaFechaFinalPago", "FFP",
        "Fecha final de pago (término del periodo)", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat))
        .setExportFields("n.fechafinalpago"));
    columns.add(new ColumnBuilder("nominaFechaPago", "F. Pago", "Fecha de pago",
        CellRendererFactory.of(LocalDateUtils.SimpleDateFormat))
        .setExportFields("n.fechapago"));
    columns.add(new ColumnBuilder("nominaDiasPagados", "NDP", "Número de dias pagados").setExportFields("n.diaspagados"));
    columns.add(new ColumnBuilder("clave", "Concepto", "Clave del concepto").setExportFields("e.clave"));
    columns.add(new ColumnBuilder("descripcion", "Descripción", "Descripción del concepto").setExportFields("e.descripcion"));
    columns.add(new ColumnBuilder("satClave", "SAT", "Código agrupador del SAT").setExportFields("e.satclave"));
    columns.add(new ColumnBuilder("importeGravado", "Gravado", "Importe gravado",
        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.importegravado"));
    columns.add(new ColumnBuilder("importeExento", "Exento", "Importe Exento",
        CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.importeexento"));
    columns.add(new ColumnBuilder("ingresoFechaExpedicion", "Fecha CFDI",
        "Fecha de expedición del CFDI", CellRendererFactory.of(FormatUtils.FullDateTimeFormat))
        .setExportFields("i.fechaexpedicion"));
    columns.add(new ColumnBuilder("ingresoSerieFolio", "Serie/Folio", "Serie/Folio del CFDI")
        .setExportFields("i.serie", "i.folio"));
    columns.add(new ColumnBuilder("ingresoUuid", "UUID", "Folio fiscal del CFDI").setExportFields("i.uuid"));
    final PojoTable table=new PojoTable(PercepcionConsultaDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
    // Sorts first by the column at index 4 descending, then by index 1 in the default direction;
    // in the list above those positions hold F. Pago and Empleado.
    table.getPojoModel().addSort(4, SORT_DIR.DESC);
    table.getPojoModel().addSort(1);
    // The four colours are passed positionally to PayrollRowColorer, so reordering the arguments
    // changes which colour it applies where.
    final Color sepColor = new Color(0xFFFF99);
    final Color nomColor = new Color(0xFF9999);
    final Color vacColor = new Color(0xCCFFCC);
    final Color finColor = new Color(0x66FF66);
    table.setCellColorer(new PayrollRowColorer(this, sepColor, nomColor, vacColor, finColor));
    // The header starts with zeroed totals and is handed, together with this panel, to the
    // TotalesPercepcionListener on the selection model.
    final LabelWithValueHeaderLabel totalLabel = new LabelWithValueHeaderLabel("Totales:", "Gravado=0, Exento=0, Total=0");
    table.addHeaderLabel(totalLabel);
    table.getSelectionModel().addListSelectionListener(new TotalesPercepcionListener(this, totalLabel));
    return table;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List<FilterPropertyWrapper> createFilters() {
    // Each filter's property name matches an export field from createTable; for example, "e.clave"
    // is used both for the Concepto column and for its filter.
    List<FilterPropertyWrapper> filtros = new ArrayList<>();
    filtros.add(new FilterPropertyWrapper("No.", new IntegerFilterProperty("em.numero", this)));
    filtros.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("p.nombre", this)));
    filtros.add(new FilterPropertyWrapper("Fecha Inicial", new RangeDateFilterProperty("n.fechainicialpago", this, 1)));
    filtros.add(new FilterPropertyWrapper("Fecha Final", new RangeDateFilterProperty("n.fechafinalpago", this, 1)));
    filtros.add(new FilterPropertyWrapper("Concepto", new TextFilterProperty("e.clave", this)));
    filtros.add(new FilterPropertyWrapper("Descripción", new TextFilterProperty("e.descripcion", this)));
    filtros.add(new FilterPropertyWrapper("Código SAT", new TextFilterProperty("e.satclave", this)));
    // The status filter offers three CFDI states and is preselected to "Vigente".
    ComboFilterProperty cfp = new ComboFilterProperty("i.status", this, new Object[]{"Vigente", "Cancelado", "Pendiente"});
    cfp.setValue("Vigente");
    filtros.add(new FilterPropertyWrapper("Status", cfp));
    filtros.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("i.uuid", this)));
    return filtros;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Every property change event resets the panel through the base-class reset, whatever its
    // source or value.
    super.reset();
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List<Filter> getFilters() {
    // The base list may be null, so a new list is substituted before the top-bar filters are
    // appended to it.
    List<Filter> list = super.getFilters();
    if(list==null){
      list=new ArrayList<>();
    }
    // The year and period selection becomes a filter on the payment date n.fechapago, passed
    // through CfdiReportUtils.addIfNotNull.
    CfdiReportUtils.addIfNotNull(list, FormUtils.buildFilter(anioCombo, periodoCombo, "n.fechapago"));
    if (StringUtils.isNotBlank(serieField.getText())) {
      // Blank text adds nothing; otherwise the comma-separated values each become an equality
      // filter on i.serie. A single value is added as is, while several, such as "A,B", are
      // wrapped together in one Filter built with a null first argument and code 100.
      List<String> series = CollectionUtils.stringCommaToStringList(serieField.getText());
      List<Filter> filters=series.stream().map(s->FilterFactory.eq("i.serie", s)).collect(Collectors.toList());
      if(filters.size()==1){
        list.add(filters.get(0));
      } else {
        list.add(new Filter(null, 100, filters));
      }
    }
    if (StringUtils.isNotBlank(folioField.getText())) {
      // The same splitting and wrapping is applied to the folio text, filtering on i.folio.
      List<String> series = CollectionUtils.stringCommaToStringList(folioField.getText());
      List<Filter> filters=series.stream().map(s->FilterFactory.eq("i.folio", s)).collect(Collectors.toList());
      if(filters.size()==1){
        list.add(filters.get(0));
      } else {
        list.add(new Filter(null, 100, filters));
      }
    }
    return list;
  }

  @Override
  protected int countPojos(List filters) {
    // Row count for the pager, obtained from the catalog DAO with the combined filters.
    return getCatalogoDao().countPercepcionesConsulta(filters);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List loadPojos(List filters, List sorts, int pageSize, int pageNumber) {
    // Loads one page of rows from the catalog DAO with the combined filters and sorts.
    return getCatalogoDao().findPercepcionesConsulta(filters, sorts, pageNumber, pageSize);
  }
}
