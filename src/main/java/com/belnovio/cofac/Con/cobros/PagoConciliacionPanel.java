/*
 * Builds a reconciliation screen with two tables side by side. The left table holds payments
 * recorded in the system and the right table holds payments contained in issued CFDI payment
 * receipts, both for a chosen year, month and link status. loadData queries both kinds of payment
 * plus their movement lines and groups the movements by parent id. It keeps only recorded payments
 * that have a deferred-payment movement, wraps everything as CobroPagoConciliador and refills the
 * two source lists. One text field filters both tables at once. associate and disassociate store
 * the link change, patch the affected rows in memory and recompute the conciliated percentage
 * label.
 */
package com.belnovio.cofac.Con.cobros;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.Con.actions.AbstractFormPanel;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.DropMode;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class PagoConciliacionPanel extends AbstractFormPanel {

  /**
   * Identifies CobroPagoConciliador data in drag-and-drop transfers. It is static so handlers and
   * transferables can reference it without holding a panel.
   */
  static DataFlavor conciliadorFlavor
      = new DataFlavor(CobroPagoConciliador.class, "CobroConciliador");

  JComboBox yearCombo;
  JComboBox monthCombo;
  JComboBox statusCombo;
  JLabel conciliadoLabel;
  JTextField filterField;
  /**
   * pagosTable shows recorded cobros and cfdiTable shows CFDI payments. associate and disassociate
   * act on the selected pojo of each.
   */
  PojoTable pagosTable;
  EventList<CobroPagoConciliador> pagosList;
  PojoTable cfdiTable;
  EventList<CobroPagoConciliador> cfdiList;

  @Override
  public String getTitle() {
    return "Bancos » Conciliar REP's Emitidos";
  }

  @Override
  public String getDescription() {
    return "Muestra una conciliación entre "
        + "los ingresos capturados y los CFDI's de Pago emitidos";
  }

  @Override
  protected JComponent createFormContent() {
    yearCombo = GuiUtils.createAutocompletionComboBox();
    monthCombo = GuiUtils.createAutocompletionComboBox();
    statusCombo = GuiUtils.createAutocompletionComboBox();
    conciliadoLabel = GuiUtils.createBoldLabel("");
    filterField = GuiUtils.createTextField();

    //Poblar los combos
    FormUtils.fillYears(yearCombo, 2017, false);
    FormUtils.fillMonths(monthCombo, true);
    // loadData reads these ids. 1 keeps unlinked rows only, 2 keeps linked rows only,
    // and any other id adds no status filter.
    statusCombo.addItem(new NamedObject(0, "Mostrar Todos"));
    statusCombo.addItem(new NamedObject(1, "Mostrar Por Conciliar"));
    statusCombo.addItem(new NamedObject(2, "Mostrar Conciliados"));

    // These lists start empty and are refilled by loadData. The tables see them only
    // through the FilterLists below, so clearing and refilling them updates both views.
    pagosList = GlazedLists.eventList(null);
    cfdiList = GlazedLists.eventList(null);

    PojoColumn[] pagosColumns = new PojoColumn[]{
        new DefaultPojoColumn("beneficiario", "Cliente", "Cliente al que se le hizo el cobro"),
        new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago",
                              CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
        new DefaultPojoColumn("metodoPago", "Forma", "Forma de pago"),
        new DefaultPojoColumn("monto", "Monto", "Monto total del pago",
                              CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
        new DefaultPojoColumn("doctos", "Cuentas", "Cuentas por pagar indicadas en el pago"),
        new DefaultPojoColumn("noDoctos", "No", "Número de cuentas en el pago"),
        new DefaultPojoColumn("cfdiPagoSerieFolio", "CRP Serie/Folio", "Serie/Folio del CFDI de Pago"),
        new DefaultPojoColumn("cfdiPagoUuid", "CRP UUID", "UUID del CFDI de Pago"),
        new DefaultPojoColumn("cfdiStatus", "CRP Status", "Status del CFDI de Pago")
    };

    // Every column property is handed to the filterator, so typed text matches against any visible
    // column of a row.
    String[] p = new String[pagosColumns.length];
    for (int i = 0; i < pagosColumns.length; i++) {
      p[i] = pagosColumns[i].getProperty();
    }
    BeanTextFilterator pagosFilterator
        = new BeanTextFilterator(CobroPagoConciliador.class, p);
    FilterList pagosFilteredList = new FilterList(pagosList);
    pagosFilteredList.setMatcherEditor(
        new TextComponentMatcherEditor(filterField, pagosFilterator));

    pagosTable = new PojoTable(
        new DataSourceTableModel(CobroPagoConciliador.class,
                                 new EventListPojoDataSource(pagosFilteredList),
                                 pagosColumns), false, true);
    JScrollPane pagosScroll = new JScrollPane(pagosTable);

    // The table's parent is the scroll pane's viewport only once the JScrollPane above wraps it,
    // so this line must follow that one. It paints the area below the last row white.
    pagosTable.getParent().setBackground(Color.white);
    Color asociadoColor = new Color(0xFF9999);
    Color registradoColor = new Color(0xCCFFCC);
    Color foregroundColor = UIManager.getColor("Table.foreground");
    pagosTable.setCellColorer(
        new AsociacionCellColorer(this, foregroundColor, asociadoColor, registradoColor));

    PojoColumn[] cfdiColumns = new PojoColumn[]{
        new DefaultPojoColumn("beneficiario", "Cliente", "Cliente que emitió el CFDI de Pago"),
        new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago",
                              CellRendererFactory.of(FormatUtils.SimpleDateFormat)),
        new DefaultPojoColumn("metodoPago", "Forma", "Forma de pago"),
        new DefaultPojoColumn("monto", "Monto", "Monto total del pago",
                              CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
        new DefaultPojoColumn("doctos", "Doctos", "Documentos que se pagaron (cuentas pagadas indicadas en el CFDI)"),
        new DefaultPojoColumn("noDoctos", "No", "Número de documentos en el pago"),
        new DefaultPojoColumn("cfdiFecha", "CRP Fecha", "Fecha de expedición del CFDI de Pago",
                              CellRendererFactory.of(FormatUtils.FullDateTimeFormat)),
        new DefaultPojoColumn("cfdiPagoSerieFolio", "CRP Serie/Folio", "Serie/Folio del CFDI de Pago"),
        new DefaultPojoColumn("cfdiPagoUuid", "CRP UUID", "UUID del CFDI de Pago"),
        new DefaultPojoColumn("cfdiStatus", "CRP Status", "Status del CFDI de Pago")
    };
    String[] c = new String[cfdiColumns.length];
    for (int i = 0; i < cfdiColumns.length; i++) {
      c[i] = cfdiColumns[i].getProperty();
    }

    BeanTextFilterator cfdisFilterator
        = new BeanTextFilterator(CobroPagoConciliador.class, c);
    // This FilterList and the one for pagos are driven by the same filterField, so one typed text
    // narrows both tables together.
    FilterList cfdisFilteredList = new FilterList(cfdiList);
    cfdisFilteredList.setMatcherEditor(
        new TextComponentMatcherEditor(filterField, cfdisFilterator));

    cfdiTable = new PojoTable(
        new DataSourceTableModel(CobroPagoConciliador.class,
                                 new EventListPojoDataSource(cfdisFilteredList),
                                 cfdiColumns), false, true);
    JScrollPane cfdiScroll = new JScrollPane(cfdiTable);
    cfdiTable.getParent().setBackground(Color.white);
    cfdiTable.setCellColorer(
        new PagoRowColorer(this, foregroundColor, asociadoColor, registradoColor));

    // The Refresh, Asociar and Desasociar buttons each span two rows. The first row carries the
    // period and filter labels, and the second row carries the year, month and status combos plus
    // the filter field.
    JPanel filterPanel = new JPanel(new MigLayout("insets 0", "[] 20 [80!]5[80!]5[] 20 []5[]"));
    filterPanel.add(
        GuiUtils.reporteForm(
            GuiUtils.createButton(new RefreshAction(this))), "spany 2");
    filterPanel.add(GuiUtils.createBoldLabel("Seleccione el Periodo:"), "span 3");
    filterPanel.add(
        GuiUtils.reporteForm(
            GuiUtils.createButton(new AsociarAction(this))), "spany 2");
    filterPanel.add(
        GuiUtils.reporteForm(
            GuiUtils.createButton(new DesasociarAction(this))), "spany 2");
    filterPanel.add(GuiUtils.createBoldLabel("Escriba para filtrar resultados:"), "wrap");
    filterPanel.add(yearCombo, "growx");
    filterPanel.add(monthCombo, "growx");
    filterPanel.add(statusCombo, "growx");
    filterPanel.add(filterField, "growx, wrap");

    // Two growable columns of at least 500 px hold the tables side by side. The third row, with a
    // minimum height of 400, takes the spare height.
    JPanel mainPanel = new JPanel(new MigLayout("insets 0", "[500,grow]10[500,grow]",
                                                "[]2[]2[400,grow]15[]"));
    mainPanel.add(filterPanel, "span, wrap");
    mainPanel.add(conciliadoLabel, "al c");
    mainPanel.add(
        GuiUtils.createBoldLabel("Pagos Contenidos en los CFDI's de Pago Emitidos"),
        "al c, wrap");
    mainPanel.add(pagosScroll, "grow");
    mainPanel.add(cfdiScroll, "grow, wrap");

    //HABILITAR ARRASTRAR Y SOLTAR
    pagosTable.setDragEnabled(true);
    cfdiTable.setDragEnabled(true);
    // DropMode.ON makes a drop target an existing row rather than a gap between rows, which the
    // handlers need to find the row to associate with.
    pagosTable.setDropMode(DropMode.ON);
    cfdiTable.setDropMode(DropMode.ON);
    pagosTable.setTransferHandler(new AsociarCobroTransferHandler(this));
    cfdiTable.setTransferHandler(new PaymentAssociationTransferHandler(this));

    // A single listener instance is shared by all three combos, so a change to year, month or
    // status goes through the same handler.
    SelectedItemListener listener = new SelectedItemListener(this);
    yearCombo.addItemListener(listener);
    monthCombo.addItemListener(listener);
    statusCombo.addItemListener(listener);

    return mainPanel;
  }

  @Override
  protected void reloadData() {
    // Without a selected company, every input is disabled so no query can be built from it.
    yearCombo.setEnabled(getContext().isEmpresaSelected());
    monthCombo.setEnabled(getContext().isEmpresaSelected());
    statusCombo.setEnabled(getContext().isEmpresaSelected());
    filterField.setEnabled(getContext().isEmpresaSelected());

    if (getContext().isEmpresaSelected()) {
      loadData();
    } else {
      // Without a company nothing is queried. Both source lists are emptied, the filter text is
      // removed and the label is recomputed from the empty list.
      pagosList.clear();
      cfdiList.clear();
      filterField.setText(null);
      updateConciliadoLabel();
    }
  }

  final void loadData() {
    // dates[0] and dates[1] are the bounds of the fechapago range used by both main queries.
    Date[] dates = FormUtils.selectedDates(yearCombo, monthCombo);
    NamedObject status = (NamedObject) statusCombo.getSelectedItem();
    // Cobros are restricted to CxC documents. On this side the link test uses emitido_id, while
    // the CFDI query below uses cobrorealizado_id, so one status choice filters both sides.
    List<Filter> filters = CollectionUtils.toList(new Filter[]{
        FilterFactory.bw("e.fechapago", dates[0], dates[1]),
        FilterFactory.eq("e.tipodocumento", "CxC")});
    if (status.getId() == 1) {
      filters.add(FilterFactory.isNull("e.emitido_id"));
    } else if (status.getId() == 2) {
      filters.add(FilterFactory.notNull("e.emitido_id"));
    }
    List<Order> orders = CollectionUtils.toList(new Order[]{
        Order.asc("cli.nombre"), Order.asc("e.fechapago"), Order.asc("e.monto")});
    List<CobroRealizadoDto> cobros = getCatalogoDao().findCobrosRealizados(filters, orders, -1, -1);

    filters = CollectionUtils.toList(new Filter[]{
        FilterFactory.bw("e.fechapago", dates[0], dates[1])});
    if (status.getId() == 1) {
      filters.add(FilterFactory.isNull("e.cobrorealizado_id"));
    } else if (status.getId() == 2) {
      filters.add(FilterFactory.notNull("e.cobrorealizado_id"));
    }
    orders = CollectionUtils.toList(new Order[]{
        Order.asc("per.nombre"), Order.asc("e.fechapago"), Order.asc("e.monto")});
    List<PagoIngresoDto> pagos = getCatalogoDao().findPagosIngreso(filters, orders, -1, -1);

    // The empty map keeps the containsKey and get lookups below valid when no cobros were found.
    // In that case the movement query is not run at all.
    Map<Integer, List<CuentaPorCobrarMovimientoDto>> pagosRealizadosMap = Collections.emptyMap();
    if (cobros.size() > 0) {
      filters = CollectionUtils.toList(new Filter[]{
          FilterFactory.anyEq("e.cobrorealizado_id", CollectionUtils.getIds(cobros))});
      orders = CollectionUtils.toList(new Order[]{
          Order.asc("e.cobrorealizado_id"), Order.asc("ing.fechaexpedicion")});
      List<CuentaPorCobrarMovimientoDto> movimientos =
          getCatalogoDao().findCuentasPorCobrarMovimiento(filters, orders, -1, -1);
      // Movements are grouped by parent cobro id. On this sequential stream each group keeps the
      // query's fechaexpedicion order. For example, movements for cobros 7, 7 and 9 become {7=[a,
      // b], 9=[c]}.
      pagosRealizadosMap = movimientos.stream().collect(
          Collectors.groupingBy(CuentaPorCobrarMovimientoDto::getCobroRealizadoId));
    }

    Map<Integer, List<MovimientoPagoIngresoDto>> cfdiMap = Collections.emptyMap();
    if (pagos.size() > 0) {
      filters = CollectionUtils.toList(new Filter[]{
          FilterFactory.anyEq("e.pagoingreso_id", CollectionUtils.getIds(pagos))});
      orders = CollectionUtils.toList(new Order[]{
          Order.asc("e.pagoingreso_id"), Order.asc("ing.fechaexpedicion")});
      List<MovimientoPagoIngresoDto> movimientos =
          getCatalogoDao().findMovimientosPagoIngreso(filters, orders, -1, -1);
      cfdiMap = movimientos.stream().collect(
          Collectors.groupingBy(MovimientoPagoIngresoDto::getPagoIngresoId));
    }

    List<CobroPagoConciliador> lista = new ArrayList<CobroPagoConciliador>();
    for (CobroRealizadoDto cobro : cobros) {
      // Cobros without any movement are dropped entirely. CFDI payments below are kept even with
      // no movements, using an empty list.
      if (!pagosRealizadosMap.containsKey(cobro.getId())) {
        continue;
      }
      List<CuentaPorCobrarMovimientoDto> movimientos = pagosRealizadosMap.get(cobro.getId());
      boolean diferido = false;
      // A cobro is listed only if at least one movement's payment method starts with the
      // deferred-payment catalog name. The loop stops at the first match.
      for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
        if (movimiento.getCuentaIngresoMetodoPago()
            .startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
          diferido = true;
          break;
        }
      }
      if (diferido) {
        lista.add(new CobroPagoConciliador(cobro, movimientos));
      }
    }

    List<CobroPagoConciliador> listaCfdi = new ArrayList<CobroPagoConciliador>();
    for (PagoIngresoDto pago : pagos) {
      List<MovimientoPagoIngresoDto> movimientos = cfdiMap.get(pago.getId());
      listaCfdi.add(new CobroPagoConciliador(pago, movimientos != null ? movimientos : Collections.emptyList()));
    }
    // Clearing and refilling the source lists fires list events that the FilterLists pass on to
    // the tables. The label is recomputed afterwards from the new pagosList.
    pagosList.clear();
    pagosList.addAll(lista);
    cfdiList.clear();
    cfdiList.addAll(listaCfdi);
    updateConciliadoLabel();
  }

  /**
   * Walks the unfiltered pagosList, so the percentage ignores the text filter. A row counts as
   * conciliated when its cfdiId is above zero, which disassociate resets to 0. For example, 3
   * linked rows among 12 pass 3 and 12 to bgPercentOf.
   */
  final void updateConciliadoLabel() {
    int conciliados = 0;
    for (CobroPagoConciliador row : pagosList) {
      if (row.getCfdiId() > 0) {
        conciliados++;
      }
    }
    BigDecimal conciliadoPercent = NumericUtils.bgPercentOf(
        NumericUtils.newBg(conciliados), NumericUtils.newBg(pagosList.size()));
    conciliadoLabel.setText("Pagos Realizados en Sistema (Conciliado "
                            + FormatUtils.ThreeDigitsTwoDecimalsFormat.format(conciliadoPercent)
                            + "%)");
  }

  /**
   * Shows a dialog only when the trimmed dates or the amounts differ, and a matching pair returns
   * true silently. For example, equal amounts on different days produce "¿Desea asociar el pago
   * aunque las fechas no coincidan?", while a mismatch in both inserts " y" between the two parts.
   */
  private boolean confirmAssociation(final CobroPagoConciliador cobro,
                                     final CobroPagoConciliador pago) {
    boolean fechaDistinta = !DateUtils.eq(
        DateUtils.trimDate(cobro.getFechaPago()), DateUtils.trimDate(pago.getFechaPago()));
    boolean montoDistinto = NumericUtils.ne(cobro.getMonto(), pago.getMonto());
    if (fechaDistinta || montoDistinto) {
      //Hay error
      StringBuilder msg = new StringBuilder("¿Desea asociar el pago aunque");
      if (fechaDistinta) {
        msg.append(" las fechas");
      }
      if (montoDistinto) {
        if (fechaDistinta) {
          msg.append(" y");
        }
        msg.append(" los montos");
      }
      msg.append(" no coincidan?");
      int answer = JOptionPane.showConfirmDialog(
          getWindow(), msg.toString(), "Asociar Pago Realizado con Pago en CFDI",
          JOptionPane.OK_CANCEL_OPTION);
      // Closing the dialog returns CLOSED_OPTION, which is not OK_OPTION, so it also cancels.
      if (answer != JOptionPane.OK_OPTION) {
        //No se desea asociar
        return false;
      }
    }
    return true;
  }

  /**
   * Associates the pojos selected in the two tables. setCobroEstatus runs before any row is
   * changed, so if it throws, the tables keep their previous values.
   */
  final void associate() {
    CobroPagoConciliador selectedCobro = (CobroPagoConciliador) pagosTable.getSelectedPojo();
    CobroPagoConciliador selectedPago = (CobroPagoConciliador) cfdiTable.getSelectedPojo();
    if (!confirmAssociation(selectedCobro, selectedPago)) {
      return;
    }
    getRecordService().setCobroEstatus(selectedCobro.getId(), selectedPago.getId());
    //Se actualizan los valores
    selectedCobro.setCfdiId(selectedPago.getCfdiId());
    selectedCobro.setCfdiFecha(selectedPago.getCfdiFecha());
    selectedCobro.setCfdiPagoSerieFolio(selectedPago.getCfdiPagoSerieFolio());
    selectedCobro.setCfdiPagoUuid(selectedPago.getCfdiPagoUuid());
    selectedCobro.setCfdiStatus(selectedPago.getCfdiStatus());
    selectedCobro.setAsociado(true);
    selectedPago.setCobroPagoRealizadoId(selectedCobro.getId());
    selectedPago.setAsociado(true);
    pagosTable.getPojoModel().updatePojo(selectedCobro);
    cfdiTable.getPojoModel().updatePojo(selectedPago);
    updateConciliadoLabel();
  }

  final void disassociate() {
    CobroPagoConciliador selectedCobro = (CobroPagoConciliador) pagosTable.getSelectedPojo();
    int answer = JOptionPane.showConfirmDialog(
        getWindow(), "¿Desea eliminar la asociación para el pago realizado seleccionado",
        "Desasociar Pago Realizado con Pago en CFDI",
        JOptionPane.OK_CANCEL_OPTION);
    if (answer != JOptionPane.OK_OPTION) {
      return;
    }
    // Only the cobro id is sent to reopenPagoRealizado. The CFDI side is found and cleared in
    // memory below.
    getRecordService().reopenPagoRealizado(selectedCobro.getId());
    //Se actualizan los valores
    selectedCobro.setCfdiId(0);
    selectedCobro.setCfdiFecha(null);
    selectedCobro.setCfdiPagoSerieFolio(null);
    selectedCobro.setCfdiPagoUuid(null);
    selectedCobro.setCfdiStatus(null);
    selectedCobro.setAsociado(false);
    pagosTable.getPojoModel().updatePojo(selectedCobro);
    CobroPagoConciliador selectedCfdi = null;
    // Scans the unfiltered cfdiList, so the matching row is found even while the text filter hides
    // it. Only the first match is cleared. If no loaded row matches, only the cobro side changes.
    for (CobroPagoConciliador row : cfdiList) {
      if (row.getCobroPagoRealizadoId() == selectedCobro.getId()) {
        selectedCfdi = row;
        break;
      }
    }
    if (selectedCfdi != null) {
      selectedCfdi.setCobroPagoRealizadoId(0);
      selectedCfdi.setAsociado(false);
      cfdiTable.getPojoModel().updatePojo(selectedCfdi);
    }
    updateConciliadoLabel();
  }

  // Lets the drag and drop handlers of this panel use the private confirmation
  static boolean confirmAssociation(PagoConciliacionPanel panel,
                                    CobroPagoConciliador cobro,
                                    CobroPagoConciliador pago) {
    return panel.confirmAssociation(cobro, pago);
  }
}
