/*
 * Builds a two-table panel that reconciles supplier payments recorded in the system (left) with
 * payments carried in received payment CFDIs (right) for a chosen year, month and reconciliation
 * status. createContentPanel sets up the controls, two GlazedLists event lists behind one shared
 * text filter, and drag-and-drop handlers. refreshState then either loads data through loadData or
 * clears everything when access forbids editing. associateSelected and dissociateSelected store
 * links through the conciliation service and update the in-memory rows, and each data change ends
 * in refreshSummary, which recomputes the reconciled percentage in the header label.
 */
package com.belnovio.cofac.cobranza2;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.impl.beans.BeanTextFilterator;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.cofac.partidas.table.EventListPojoDataSource;
import com.belnovio.cofac.partidas.table.DataSourceTableModel;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.empresa.ui.ReportPanelBase;
import com.belnovio.cofac.util.CofacUtils;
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

/**
 * Comprueba los recibos de pago (REPs) recibidos contra los pagos a cuentas
 * por pagar registrados en el sistema
 */
public class ConciliarRepsRecibidos extends ReportPanelBase {
   /* --------------------------------------------------------------------- */
   /* Controles                                                             */
   /* --------------------------------------------------------------------- */
   JComboBox yearComboBox;
   JComboBox monthComboBox;
   JComboBox statusComboBox;
   JLabel summaryLabel;
   JTextField filterField;
   PojoTable pagosRealizadosTable;
   /**
    * Rows of the left table: system payments, each wrapped with its cuenta-por-pagar movements;
    * refreshSummary counts over this full list.
    */
   EventList<CobroPagoConciliador> pagosRealizados;
   PojoTable movimientosTable;
   /**
    * Rows of the right table: egresos from received payment CFDIs with their movements;
    * dissociateSelected scans it for the row linked to a pago.
    */
   EventList<CobroPagoConciliador> movimientos;
   /* --------------------------------------------------------------------- */
   /* DataFlavor                                                            */
   /* --------------------------------------------------------------------- */
   static DataFlavor flavor = new DataFlavor(CobroPagoConciliador.class, "PagoConciliador");

   @Override
   public String getTitle() {
      return "Bancos \u00bb Conciliar REP's Recibidos";
   }

   @Override
   public String getDescription() {
      return "Muestra una conciliación entre los egresos capturados y los CFDI's de Pago recibidos";
   }

   @Override
   protected JComponent createContentPanel() {
      /* ===== controles */
      yearComboBox = GuiUtils.createAutocompletionComboBox();
      monthComboBox = GuiUtils.createAutocompletionComboBox();
      statusComboBox = GuiUtils.createAutocompletionComboBox();
      summaryLabel = GuiUtils.createBoldLabel("");
      filterField = GuiUtils.createTextField();
      // The year list starts at 2017, so earlier periods cannot be chosen in this panel.
      CofacUtils.fillYearCombo(yearComboBox, 2017, false);
      CofacUtils.fillMonthCombo(monthComboBox, true);
      // The ids 0, 1 and 2 matter: loadData reads getId() to add no status filter, an is-null
      // filter or a not-null filter on the link column.
      statusComboBox.addItem(new NamedObject(0,"Mostrar Todos"));
      statusComboBox.addItem(new NamedObject(1,"Mostrar Por Conciliar"));
      statusComboBox.addItem(new NamedObject(2,"Mostrar Conciliados"));
      /* ===== modelo */
      pagosRealizados = GlazedLists.eventList(null);
      // Both lists start empty and are filled only by loadData; they are the base lists that the
      // filtered tables wrap.
      movimientos = GlazedLists.eventList(null);
      /* ===== tablas */
      PojoColumn[] columns = {
            new DefaultPojoColumn("beneficiario", "Proveedor", "Proveedor al que se le hizo el pago"),
            new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("metodoPago", "Forma", "Forma de pago"),
            new DefaultPojoColumn("monto", "Monto", "Monto total del pago", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("doctos", "Cuentas", "Cuentas por pagar indicadas en el pago"),
            new DefaultPojoColumn("noDoctos", "No", "Número de cuentas en el pago"),
            new DefaultPojoColumn("cfdiPagoSerieFolio", "CRP Serie/Folio", "Serie/Folio del CFDI de Pago"),
            new DefaultPojoColumn("cfdiPagoUuid", "CRP UUID", "UUID del CFDI de Pago"),
            new DefaultPojoColumn("cfdiStatus", "CRP Status", "Status del CFDI de Pago"),
      };
      // The filterable properties are exactly the column properties, so text typed in filterField
      // is matched against every column shown in the left table.
      String[] columnProperties = new String[columns.length];
      for ( int i = 0; i < columns.length; i++ ) {
         columnProperties[i] = columns[i].getProperty();
      }
      BeanTextFilterator filterator = new BeanTextFilterator(CobroPagoConciliador.class, columnProperties);
      // Wrapping pagosRealizados means that clearing and refilling the base list in loadData
      // reaches the table through the filter without rebuilding the model.
      FilterList filteredPagos = new FilterList(pagosRealizados);
      filteredPagos.setMatcherEditor(new TextComponentMatcherEditor(filterField, filterator));
      pagosRealizadosTable = new PojoTable(
            new DataSourceTableModel(CobroPagoConciliador.class, new EventListPojoDataSource(filteredPagos), columns), false, true);
      JScrollPane pagosScroll = new JScrollPane(pagosRealizadosTable);
      // getParent() is the scroll pane's viewport only once the JScrollPane has been built, so
      // this call must stay after it; it paints the area below the rows white.
      pagosRealizadosTable.getParent().setBackground(Color.white);
      // Both table colorers receive these same foreground, accent and shade colors.
      Color accentColor = new Color(0xFF9999);
      Color shadeColor = new Color(0xCCFFCC);
      Color foregroundColor = UIManager.getColor("Table.foreground");
      pagosRealizadosTable.setCellColorer(new CobroPagoTableColorer(this, foregroundColor,
            accentColor, shadeColor));
      PojoColumn[] columnsCfdi = {
            new DefaultPojoColumn("beneficiario", "Proveedor", "Proveedor que emitió el CFDI de Pago"),
            new DefaultPojoColumn("fechaPago", "Fecha", "Fecha de pago", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("metodoPago", "Forma", "Forma de pago"),
            new DefaultPojoColumn("monto", "Monto", "Monto total del pago", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("doctos", "Doctos", "Documentos que se pagaron (cuentas pagadas indicadas en el CFDI)"),
            new DefaultPojoColumn("noDoctos", "No", "Número de documentos en el pago"),
            new DefaultPojoColumn("cfdiFecha", "CFDI Fecha", "Fecha de expedición del CFDI de pago",
                  FormatUtils.FullDateTimeFormat),
            new DefaultPojoColumn("cfdiPagoSerieFolio", "CRP Serie/Folio", "Serie/Folio del CFDI de Pago"),
            new DefaultPojoColumn("cfdiPagoUuid", "CRP UUID", "UUID del CFDI de Pago"),
            new DefaultPojoColumn("cfdiStatus", "CRP Status", "Status del CFDI de Pago"),
      };
      String[] columnPropertiesCfdi = new String[columnsCfdi.length];
      for ( int i = 0; i < columnsCfdi.length; i++ ) {
         columnPropertiesCfdi[i] = columnsCfdi[i].getProperty();
      }
      BeanTextFilterator cfdiFilterator = new BeanTextFilterator(CobroPagoConciliador.class, columnPropertiesCfdi);
      FilterList cfdiFilterList = new FilterList(movimientos);
      // The same filterField drives a second matcher editor, so one typed text filters both tables
      // at once, each over its own column set; the right one also searches cfdiFecha.
      cfdiFilterList.setMatcherEditor(new TextComponentMatcherEditor(filterField, cfdiFilterator));
      movimientosTable = new PojoTable(
            new DataSourceTableModel(CobroPagoConciliador.class, new EventListPojoDataSource(cfdiFilterList), columnsCfdi), false, true);
      JScrollPane cfdiScroll = new JScrollPane(movimientosTable);
      movimientosTable.getParent().setBackground(Color.white);
      movimientosTable.setCellColorer(new CfdiPagoTableColorer(this, foregroundColor,
            accentColor, shadeColor));
      /* ===== layout */
      JPanel filterPanel = new JPanel(new MigLayout("insets 0",
            "[] 20 [80!]5[80!]5[] 20 []5[]"));
      filterPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new NewSeveranceAction(this))), "spany 2");
      filterPanel.add(GuiUtils.createBoldLabel("Seleccione el Periodo:"), "span 3");
      filterPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelSeveranceAction(this))), "spany 2");
      filterPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintAction(this))), "spany 2");
      filterPanel.add(GuiUtils.createBoldLabel("Escriba para filtrar resultados:"), "wrap");
      filterPanel.add(yearComboBox, "growx");
      filterPanel.add(monthComboBox, "growx");
      filterPanel.add(statusComboBox, "growx");
      filterPanel.add(filterField, "growx, wrap");
      // Two growable columns place the tables side by side, and the third row, which holds them,
      // takes the extra height.
      JPanel contentPanel = new JPanel(new MigLayout("insets 0",
            "[500,grow]10[500,grow]",
            "[]2[]2[400,grow]15[]"));
      // The filter panel spans both columns, above the summary label and the right-hand title.
      contentPanel.add(filterPanel, "span, wrap");
      contentPanel.add(summaryLabel, "al c");
      contentPanel.add(GuiUtils.createBoldLabel("Pagos Contenidos en los CFDI's de Pago Recibidos"), "al c, wrap");
      contentPanel.add(pagosScroll, "grow");
      contentPanel.add(cfdiScroll, "grow, wrap");
      // Drag is enabled on both tables, and DropMode.ON makes a drop land on an existing row
      // rather than between rows; the transfer handlers installed next decide what a drop does.
      pagosRealizadosTable.setDragEnabled(true);
      movimientosTable.setDragEnabled(true);
      pagosRealizadosTable.setDropMode(DropMode.ON);
      movimientosTable.setDropMode(DropMode.ON);
      pagosRealizadosTable.setTransferHandler(new PagosRealizadosTransferHandler(this));
      movimientosTable.setTransferHandler(new DownloadXmlAction(this));
      /* ===== eventos */
      PeriodoItemListener selectionListener = new PeriodoItemListener(this);
      yearComboBox.addItemListener(selectionListener);
      monthComboBox.addItemListener(selectionListener);
      statusComboBox.addItemListener(selectionListener);
      /* ===== fin */
      return contentPanel;
   }

   @Override
   protected void refreshState() {
      // Every filter control follows the edit permission of the current access.
      yearComboBox.setEnabled(getAccess().allowsEdit());
      monthComboBox.setEnabled(getAccess().allowsEdit());
      statusComboBox.setEnabled(getAccess().allowsEdit());
      filterField.setEnabled(getAccess().allowsEdit());
      // With edit access the tables are reloaded for the selected period; otherwise rows and
      // filter text are dropped and the summary is recomputed for the now empty list.
      if ( getAccess().allowsEdit() ) {
         loadData();
      } else {
         pagosRealizados.clear();
         movimientos.clear();
         filterField.setText(null);
         refreshSummary();
      }
   }

   final void loadData() {
      // dates[0] and dates[1] bound the period and feed both between filters below.
      Date[] dates = CofacUtils.getDateRange(yearComboBox, monthComboBox);
      NamedObject selectedItem = (NamedObject) statusComboBox.getSelectedItem();
      // System payments are limited to the period and to tipodocumento CxP; the list returned by
      // toList is extended below, so it has to accept add.
      List filters = FilterFactory.toList(
            FilterFactory.between("e.fechapago", dates[0], dates[1]),
            FilterFactory.eq("e.tipodocumento", "CxP"));
      // Status id 1 keeps pagos with no recibido_id, id 2 those that have one, and id 0 adds
      // nothing; e.g. choosing "Mostrar Conciliados" loads only pagos already linked.
      if (selectedItem.getId()==1) {
         filters.add(FilterFactory.isNul("e.recibido_id"));
      } else if (selectedItem.getId()==2) {
         filters.add(FilterFactory.notNull("e.recibido_id"));
      }
      List orders = Order.toList(
            Order.asc("ben.nombre"),
            Order.asc("e.fechapago"),
            Order.asc("e.monto"));
      List<PagoRealizadoDto> pagosList = getPagosService().findPagosRealizados(filters, orders, -1, -1);
      // The CFDI-side query filters only on the period; its status filter uses pagorealizado_id,
      // the link from the egreso back to a system payment.
      List egresoFilters = FilterFactory.toList(
            FilterFactory.between("e.fechapago", dates[0], dates[1]));
      if (selectedItem.getId()==1) {
         egresoFilters.add(FilterFactory.isNul("e.pagorealizado_id"));
      } else if (selectedItem.getId()==2) {
         egresoFilters.add(FilterFactory.notNull("e.pagorealizado_id"));
      }
      List egresoOrders = Order.toList(
            Order.asc("per.nombre"),
            Order.asc("e.fechapago"),
            Order.asc("e.monto"));
      List<PagoEgresoDto> egresosList = getPagosService().findPagosEgreso(egresoFilters, egresoOrders, -1, -1);
      Map<Integer, List<CuentaPorPagarMovimientoDto>> pagosMovimientos = Collections.emptyMap();
      // For an empty result the movement query is skipped and the map stays empty; otherwise one
      // call fetches the CfdiRecibido-origin movements of all loaded pagos and groups them by pago
      // id, each group keeping the query's expedition-date order.
      if (pagosList.size() > 0) {
         pagosMovimientos = getPagosService().findMovimientosPagoRealizado(
               FilterFactory.toList(FilterFactory.anyEq("e.pagorealizado_id", CollectionUtils.getIds(pagosList)),
                     FilterFactory.eq("cue.origen", "CfdiRecibido")),
               Order.toList(Order.asc("e.pagorealizado_id"), Order.asc("egr.fechaexpedicion")), -1, -1)
               .stream().collect(Collectors.groupingBy(CuentaPorPagarMovimientoDto::getPagoRealizadoId));
      }
      Map<Integer, List<MovimientoPagoEgresoDto>> egresoMovimientos = Collections.emptyMap();
      // Same batching for the egresos: one query for all ids, grouped by pagoegreso_id, with each
      // group's list in the order the query returned.
      if (egresosList.size() > 0) {
         egresoMovimientos = getPagosService().findMovimientosPagoEgreso(
               FilterFactory.toList(FilterFactory.anyEq("e.pagoegreso_id", CollectionUtils.getIds(egresosList))),
               Order.toList(Order.asc("e.pagoegreso_id"), Order.asc("egr.fechaexpedicion")), -1, -1)
               .stream().collect(Collectors.groupingBy(MovimientoPagoEgresoDto::getPagoEgresoId));
      }
      List<CobroPagoConciliador> conciliadosPagos = new ArrayList<>();
      // A pago with no grouped movement is dropped, so pagos whose cuentas have no CfdiRecibido
      // origin never reach the table.
      for ( PagoRealizadoDto dto : pagosList ) {
         if ( !pagosMovimientos.containsKey(dto.getId()) ) {
            continue;
         }
         List<CuentaPorPagarMovimientoDto> pagoMovimientos = pagosMovimientos.get(dto.getId());
         // solo se incluyen pagos con alguna cuenta cuyo método de pago coincide
         boolean found = false;
         for (CuentaPorPagarMovimientoDto movimiento : pagoMovimientos){
            // A match is a prefix test against the name of PaymentCodes.MetodoPago; the first
            // match ends the scan, and the pago is kept with all of its movements, not only the
            // matching ones.
            if (movimiento.getCuentaCfdiMetodoPago().startsWith(PaymentCodes.MetodoPago.getName())){
               found = true;
               break;
            }
         }
         if ( found ) {
            conciliadosPagos.add(new CobroPagoConciliador(dto,
                  pagoMovimientos != null ? pagoMovimientos : Collections.emptyList()));
         }
      }
      List<CobroPagoConciliador> conciliadosEgresos = new ArrayList<>();
      // Every egreso becomes a row, including one with no movements, for which the map lookup
      // gives null.
      for ( PagoEgresoDto egreso : egresosList ) {
         List<MovimientoPagoEgresoDto> movimientosEgreso = egresoMovimientos.get(egreso.getId());
         conciliadosEgresos.add(new CobroPagoConciliador(egreso, movimientosEgreso));
      }
      // The base lists are cleared and refilled, and the summary is recomputed last so it reflects
      // the new rows.
      pagosRealizados.clear();
      pagosRealizados.addAll(conciliadosPagos);
      movimientos.clear();
      movimientos.addAll(conciliadosEgresos);
      refreshSummary();
   }

   final void refreshSummary() {
      // i counts pagos whose getCfdiId() is positive, i.e. linked to a CFDI; associateSelected
      // copies that id from the CFDI row and dissociateSelected resets it to 0.
      int i = 0;
      for ( CobroPagoConciliador conciliador : pagosRealizados ) {
         if ( conciliador.getCfdiId() > 0 ) {
            i++;
         }
      }
      // The count is taken over every loaded pago, not the text-filtered view, so typing in
      // filterField does not change the percentage.
      BigDecimal decimal = NumericUtils.bgPercentOf(NumericUtils.newBg(i), NumericUtils.newBg(pagosRealizados.size()));
      summaryLabel.setText("Pagos Realizados en Sistema (Conciliado " +
            FormatUtils.ThreeDigitsTwoDecimalsFormat.format(decimal) +
            "%)");
   }

   private boolean confirmAssociation(CobroPagoConciliador pagoRealizado, CobroPagoConciliador pagoCfdi) {
      // Dates are compared after trimDate, so a difference in time of day alone does not trigger
      // the prompt; amounts are compared with NumericUtils.ne.
      boolean dateDiffers = !DateUtils.eq(DateUtils.trimDate(pagoRealizado.getFechaPago()),
            DateUtils.trimDate(pagoCfdi.getFechaPago()));
      boolean amountDiffers = NumericUtils.ne(pagoRealizado.getMonto(), pagoCfdi.getMonto());
      // When date and amount both agree, no dialog appears and the association goes ahead;
      // otherwise the question names which of the two differ, and any answer but OK, including
      // closing the dialog, cancels.
      if ( dateDiffers || amountDiffers ) {
         StringBuilder builder = new StringBuilder("¿Desea asociar el pago aunque");
         if ( dateDiffers ) {
            builder.append("las fechas ");
         }
         if ( amountDiffers ) {
            if ( dateDiffers ) {
               builder.append(" y ");
            }
            builder.append(" los montos");
         }
         builder.append(" no coincidan?");
         if ( JOptionPane.showConfirmDialog(getDialogParent(), builder.toString(),
               "Asociar Pago Realizado con Pago en CFDI", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION ) {
            return false;
         }
      }
      return true;
   }

   final void associateSelected() {
      // Both tables need a selected row for the association.
      CobroPagoConciliador pagoRealizado = (CobroPagoConciliador) pagosRealizadosTable.getSelectedPojo();
      CobroPagoConciliador pagoCfdi = (CobroPagoConciliador) movimientosTable.getSelectedPojo();
      if ( !confirmAssociation(pagoRealizado, pagoCfdi) ) {
         return;
      }
      // The service call comes first, so if it throws, the rows keep their previous values.
      getConciliacionService().associatePago(pagoRealizado.getId(), pagoCfdi.getId());
      // The CFDI identity fields are copied onto the system pago so its CRP columns show the
      // linked CFDI, and its cfdiId now counts toward refreshSummary when positive.
      pagoRealizado.setCfdiId(pagoCfdi.getCfdiId());
      pagoRealizado.setCfdiFecha(pagoCfdi.getCfdiFecha());
      pagoRealizado.setCfdiPagoSerieFolio(pagoCfdi.getCfdiPagoSerieFolio());
      pagoRealizado.setCfdiPagoUuid(pagoCfdi.getCfdiPagoUuid());
      pagoRealizado.setCfdiStatus(pagoCfdi.getCfdiStatus());
      pagoRealizado.setAsociado(true);
      // The CFDI row records the pago's id; dissociateSelected later finds the row by this value.
      pagoCfdi.setCobroPagoRealizadoId(pagoRealizado.getId());
      pagoCfdi.setAsociado(true);
      pagosRealizadosTable.getPojoModel().updatePojo(pagoRealizado);
      movimientosTable.getPojoModel().updatePojo(pagoCfdi);
      refreshSummary();
   }

   final void dissociateSelected() {
      // Only the left table's selection is needed; the matching CFDI row is found through its
      // stored link.
      CobroPagoConciliador pagoRealizado = (CobroPagoConciliador) pagosRealizadosTable.getSelectedPojo();
      if ( JOptionPane.showConfirmDialog(getDialogParent(),
            "¿Desea eliminar la asociación para el pago realizado seleccionado",
            "Desasociar Pago Realizado con Pago en CFDI", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.YES_OPTION ) {
         return;
      }
      // After the service call the pago's CFDI fields are cleared and cfdiId is set to 0, which
      // removes it from the reconciled count.
      getConciliacionService().dissociatePago(pagoRealizado.getId());
      pagoRealizado.setCfdiId(0);
      pagoRealizado.setCfdiFecha(null);
      pagoRealizado.setCfdiPagoSerieFolio(null);
      pagoRealizado.setCfdiPagoUuid(null);
      pagoRealizado.setCfdiStatus(null);
      pagoRealizado.setAsociado(false);
      pagosRealizadosTable.getPojoModel().updatePojo(pagoRealizado);
      // The scan stops at the first CFDI row linked to this pago and reaches only the rows
      // currently loaded in movimientos.
      for ( CobroPagoConciliador conciliador : movimientos ) {
         if ( conciliador.getCobroPagoRealizadoId() == pagoRealizado.getId() ) {
            conciliador.setCobroPagoRealizadoId(0);
            conciliador.setAsociado(false);
            movimientosTable.getPojoModel().updatePojo(conciliador);
            break;
         }
      }
      refreshSummary();
   }

}
