/*
 * Paged, filterable report of deduction records, each row joined with its employee, person,
 * payroll period and CFDI data. The base panel drives the queries by calling countRecords and
 * queryRecords with the current filter list, which the consultation service resolves against the
 * field keys shared by the table columns and the filter entries. Rows are coloured through
 * DeduccionCellColorer, and a totals header label is handed to a selection listener. While the
 * panel is active it listens to its session and resets itself on any property change.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.core.filter.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class DeduccionConsultaPanel extends BaseReportPanel
    implements PropertyChangeListener {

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

  protected DeduccionConsultaDto getCurrentDto() {
    return null;
  }

  protected DeduccionConsultaDto castDeduccion(DeduccionConsultaDto dto) {
    return dto;
  }

  @Override
  protected JPanel buildButtonPanel(JPanel splitPanel) {
    var buttonPanel = new JPanel(new MigLayout("insets 0"));
    buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
    // The empty label with width 100% takes up the free space, which keeps the add button on the
    // left and the toggle button on the right.
    buttonPanel.add(new JLabel(), "width 100%");
    // The toggle is bound to the split pane and to both of its panes, all taken from the base
    // panel.
    buttonPanel.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this,
        (JSplitPane) getSplitPane(), getFirstPane(), getSecondPane()))));
    return (buttonPanel);
  }

  @Override
  protected PojoTable createTable() {
    // Each column names the DeduccionConsultaDto property it shows, a header, a longer description
    // and, for some, a format. setKeys lists the alias-prefixed field keys behind the column.
    List<PojoColumn> columns = new ArrayList<>();
    // Campos de Empleado, Persona y nómina
    columns.add(new KeyedPojoColumn("empleadoNumero", "No.", "Número de empleado")
        .setKeys("em.numero"));
    columns.add(new KeyedPojoColumn("personaNombre", "Empleado", "Nombre del empleado")
        .setKeys("p.nombre"));
    columns.add(
        new KeyedPojoColumn(
            "nominaFechaInicialPago",
            "FIP",
            "Fecha inicial de pago (comienzo del periodo)",
            FormatUtils.SimpleDateFormat).setKeys("n.fechainicialpago"));
    columns.add(
        new KeyedPojoColumn(
            "nominaFechaFinalPago",
            "FFP",
            "Fecha final de pago (término del periodo)",
            FormatUtils.SimpleDateFormat).setKeys("n.fechafinalpago"));
    columns.add(
        new KeyedPojoColumn("nominaFechaPago", "F. Pago", "Fecha de pago", FormatUtils.SimpleDateFormat)
            .setKeys("n.fechapago"));
    columns.add(
        new KeyedPojoColumn("nominaDiasPagados", "NDP", "Número de dias pagados")
            .setKeys("n.diaspagados"));
    columns.add(new KeyedPojoColumn("clave", "Concepto",
        "Clave del concepto").setKeys("e.clave"));
    columns.add(new KeyedPojoColumn("descripcion", "Descripción",
        "Descripción del concepto").setKeys("e.descripcion"));
    columns.add(
        new KeyedPojoColumn("satClave", "SAT",
            "Código agrupador del SAT").setKeys("e.satclave"));
    columns.add(
        new KeyedPojoColumn(
            "importeGravado",
            "Gravado",
            "Importe gravado",
            FormatUtils.MillionFormatSixDigits).setKeys("e.importegravado"));
    columns.add(
        new KeyedPojoColumn(
            "importeExento",
            "Exento",
            "Importe Exento",
            FormatUtils.MillionFormatSixDigits).setKeys("e.importeexento"));
    columns.add(
        new KeyedPojoColumn(
            "ingresoFechaExpedicion",
            "Fecha CFDI",
            "Fecha de expedición del CFDI",
            FormatUtils.SimpleDateFormat).setKeys("i.fechaexpedicion"));
    // Serie/Folio is the only column backed by two keys, i.serie and i.folio.
    columns.add(
        new KeyedPojoColumn("ingresoSerieFolio", "Serie/Folio", "Serie/Folio del CFDI")
            .setKeys("i.serie", "i.folio"));
    columns.add(
        new KeyedPojoColumn("ingresoUuid", "UUID",
            "Folio fiscal del CFDI").setKeys("i.uuid"));
    var table = new PojoTable(DeduccionConsultaDto.class,
        columns.toArray(new PojoColumn[columns.size()]), false, true);
    // The four colours are created once per table and passed with this panel to
    // DeduccionCellColorer in the order pending, cancelled, even, odd.
    final Color colorPendiente = new Color(0xFFFF99);
    final Color colorCancelado = new Color(0xFF9999);
    final Color colorPar = new Color(0xCCFFCC);
    final Color colorImpar = new Color(0x66FF66);
    table.setCellColorer(new DeduccionCellColorer(this, colorPendiente, colorCancelado, colorPar,
        colorImpar));
    // Starts with all totals at zero. The same label instance goes into the table header and into
    // DeduccionTotalesListener, which is attached to the table's selection model.
    LabelWithValueHeaderLabel totalesLabel = new LabelWithValueHeaderLabel("Totales:",
        "Gravado=0, Exento=0, Total=0");
    table.addHeaderLabel(totalesLabel);
    table.getSelectionModel()
        .addListSelectionListener(new DeduccionTotalesListener(this, totalesLabel));
    return table;
  }

  @Override
  protected List<FilterEntry> createFilters() {
    // The filters use the same field keys as the column definitions above.
    List<FilterEntry> filters = new ArrayList<>();
    filters.add(
        new FilterEntry("No.", new IntegerFilterProperty("em.numero", this)));
    filters.add(
        new FilterEntry("Empleado",
            new TextFilterProperty("p.nombre", this)));
    filters.add(new FilterEntry("Fecha Inicial",
        new RangeDateFilterProperty("n.fechainicialpago", this, 1)));
    filters.add(
        new FilterEntry("Fecha Final",
            new RangeDateFilterProperty("n.fechafinalpago", this, 1)));
    filters.add(
        new FilterEntry("Fecha de Pago",
            new RangeDateFilterProperty("n.fechapago", this, 1)));
    filters.add(
        new FilterEntry("Concepto",
            new TextFilterProperty("e.clave", this)));
    filters.add(
        new FilterEntry("Descripción",
            new TextFilterProperty("e.descripcion", this)));
    filters.add(
        new FilterEntry("Código SAT",
            new TextFilterProperty("e.satclave", this)));
    // Status is filtered on i.status with three fixed choices and is preset to Vigente, so the
    // filter starts with that value selected rather than empty.
    ComboFilterProperty statuses = new ComboFilterProperty("i.status", this,
        new Object[]{"Vigente", "Cancelado", "Pendiente"});
    statuses.setValue("Vigente");
    filters.add(new FilterEntry("Status", statuses));
    filters.add(
        new FilterEntry("UUID",
            new TextFilterProperty("i.uuid", this)));
    return (filters);
  }

  @Override
  public void onActivate() {
    // Session listening is paired with activation: it is added here and removed in onDeactivate,
    // so an inactive panel does not reset on session changes.
    super.onActivate();
    getSession().addListener(this);
  }

  @Override
  public void onDeactivate() {
    super.onDeactivate();
    getSession().removeListener(this);
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // Every session property change resets the panel, whatever the property's name.
    reset();
  }

  @Override
  protected int countRecords(List filters) {
    return getConsultaService().countDeducciones(filters);
  }

  @Override
  protected List queryRecords(List filters, List orders, int pageSize,
                              int pageRequested) {
    // Arguments are passed as pageRequested then pageSize, the reverse of this method's own
    // parameter order.
    return getConsultaService().findDeducciones(filters, orders, pageRequested, pageSize);
  }

  @Override
  protected AbstractDto toDeduccion(AbstractDto registro) {
    // A record of any other class makes this cast throw ClassCastException.
    return castDeduccion((DeduccionConsultaDto) registro);
  }

  @Override
  protected AbstractDto getSelectedAbstractDto() {
    return getCurrentDto();
  }
}
