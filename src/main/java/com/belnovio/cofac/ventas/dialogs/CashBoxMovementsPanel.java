/*
 * Dialog that lists the movements of one type (for example ingreso or salida) for one cash box,
 * newest first, and lets the user add or cancel them. The constructor pulls the services from the
 * Spring context. createContent queries the movements, builds a single-selection table and binds
 * the Agregar and Cancelar actions to buttons and to F5 and F7. addMovement and cancelMovement are
 * reached through those actions. Both update the table model in place instead of querying the list
 * again.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.VentaCfdiHelper;
import com.belnovio.cofac.printer.ReceiptPrinter;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.springframework.context.ApplicationContext;

/**
 * <p>
 * Diálogo con la lista de movimientos de ingreso o salida de la caja junto con una opción para realizar nuevos.
 * </p>
 */
public class CashBoxMovementsPanel extends FormDialog {

  /**
   * Kept so that addMovement can build a receipt printer from the context.
   */
  ApplicationContext context;
  /**
   * Used only to create the fallback ticket printer in addMovement.
   */
  AppContext serviceBean;

  /**
   * Runs the movement, payment and receivable queries, and is handed to the edit dialog and to the
   * receipt rendering.
   */
  CatalogoDao movementService;
  /**
   * Passed to the edit dialog, and used to cancel a movement through finalizeVenta.
   */
  RecordService cashBoxService;

  EmpresaDto company;
  VentaCajaDto cashBox;
  /**
   * Receipt printing policy, received as ticketFrom. "No Imprimir" skips the receipt, "Preguntar"
   * asks the user first, and any other value prints without asking.
   */
  String sourceLabel;
  /**
   * Filters the listed movements and is used in the titles of this dialog and of the edit dialog.
   */
  String movementType;

  PojoTable table;

  /**
   * Beans are looked up by class here, so a context without any of the three fails when the dialog
   * is constructed, not when it is used.
   */
  public CashBoxMovementsPanel(Window owner, ApplicationContext aContext, EmpresaDto empresa, VentaCajaDto aCashBox, String ticketFrom, String aMovementType) {
    super(owner);

    this.context = aContext;
    this.serviceBean = aContext.getBean(AppContext.class);
    this.movementService = aContext.getBean(CatalogoDao.class);
    this.cashBoxService = aContext.getBean(RecordService.class);
    this.company = empresa;
    this.cashBox = aCashBox;
    this.sourceLabel = ticketFrom;
    this.movementType = aMovementType;

    setFormTitle(String.format("Listado de los movimientos de %s a la caja", aMovementType));
  }

  @Override
  @SuppressWarnings("unchecked")
  protected JComponent createContent() {
    // Loads only this cash box's movements of the given type, ordered by hora descending.
    List<VentaMovimientoDto> movements = movementService.findVentasMovimiento(
        CollectionUtils.toList(
            FilterFactory.eq("e.ventacaja_id", cashBox.getId()),
            FilterFactory.eq("e.tipo", movementType)
        ),
        CollectionUtils.toList(Order.desc("e.hora")),
        -1, -1);

    List<PojoColumn> cols = new ArrayList<PojoColumn>();
    cols.add(new DefaultPojoColumn("clienteNombre", "Cliente", "Indica el cliente si fué cobro a crédito"));
    cols.add(new DefaultPojoColumn("hora", "Hora", "Hora del movimiento", CellRendererFactory.of(FormatUtils.HourMinuteFormat)));
    cols.add(new DefaultPojoColumn("cajero", "Cajero", "Persona que realizo el movimiento"));
    cols.add(new DefaultPojoColumn("importe", "Importe", "Monto del movimiento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
    cols.add(new DefaultPojoColumn("observaciones", "Observaciones", "Comentarios adicionales sobre el movimiento"));
    table = new PojoTable(VentaMovimientoDto.class, cols.toArray(new PojoColumn[cols.size()]), false, false);
    // With sorting disabled the rows keep the query order, which is why new records are inserted
    // at index 0.
    table.setSortingType(PojoTable.SORTING_DISABLED);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // A token preferred size; the real size comes from the MigLayout constraints, 700 pixels wide
    // and 400 high.
    table.setPreferredScrollableViewportSize(new Dimension(50, 10));
    table.getPojoModel().setDataSource(new LocalListPojoDataSource(movements));
    final Color lightRed = new Color(0xFF9999);
    final Color lightGreen = new Color(0xCCFFCC);
    table.setCellColorer(new CanceladoRowColorer(this, lightRed, lightGreen));

    JScrollPane scroller = new JScrollPane(table);
    // getParent returns the scroll pane's viewport only after the table has been wrapped on the
    // line above.
    table.getParent().setBackground(Color.white);

    // Column indexes follow the order of cols: 0 is Cliente, 1 Hora, 2 Cajero, 3 Importe and 4
    // Observaciones. Columns 0 and 4 keep their default widths.
    SwingHelper.setColumnWidth(table.getColumnModel().getColumn(1), 60);  // Hora
    SwingHelper.setColumnWidth(table.getColumnModel().getColumn(2), 200);  // Cajero
    SwingHelper.setColumnWidth(table.getColumnModel().getColumn(3), 100);  // Importe


    AgregarAction agregar = new AgregarAction(this);
    CancelarAction cancelar = new CancelarAction(this);

    // The top row holds the two buttons. The table spans the second row and the close panel is
    // centred in the third.
    JPanel p = new JPanel(new MigLayout("insets 10", "[]5[]3[700!]", "[]10[400!]15[]"));
    p.add(GuiUtils.reporteForm(GuiUtils.createButton(agregar)));
    p.add(GuiUtils.reporteForm(GuiUtils.createButton(cancelar)), "wrap");
    p.add(scroller, "span, grow");
    p.add(createCloseOnlyPanel(), "span, al c");


    KeyStroke F5 = KeyStroke.getKeyStroke("pressed F5");
    KeyStroke F7 = KeyStroke.getKeyStroke("pressed F7");

    // WHEN_IN_FOCUSED_WINDOW makes F5 and F7 work wherever focus is in the dialog. The same action
    // instances back the buttons, so the keys and the buttons behave the same way.
    table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(F5, "Agregar");
    table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(F7, "Cancelar");
    table.getActionMap().put("Agregar", agregar);
    table.getActionMap().put("Cancelar", cancelar);

    return p;

  }

  /**
   * Does nothing unless the edit dialog is accepted.
   */
  void addMovement() {
    IngresoCajaDialog edicion = new IngresoCajaDialog(this, movementService, cashBoxService, cashBox, movementType, false);
    edicion.setTitle("Nueva " + movementType);
    edicion.setFormTitle("Nueva " + movementType);
    if (edicion.showDialog()) {

      // The saved record is fetched again by the id the dialog returns, so the new row shows the
      // stored values.
      int id = edicion.getResultId();
      VentaMovimientoDto record = movementService.findVentaMovimiento(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
      table.getPojoModel().insertPojo(record, 0);
      table.clearSelection();

      // Imprimir a menos que indique lo contrario
      ReceiptPrinter printer = null;

      // A receipt is built only for movements linked to a payment, that is, when cobroRealizadoId
      // is greater than zero.
      if (record.getCobroRealizadoId() > 0) {
        if (!"No Imprimir".equals(sourceLabel)) {
          boolean print = true;
          if ("Preguntar".equals(sourceLabel)) {
            if (JOptionPane.showConfirmDialog(this, "¿Desea imprimir ticket del movimiento realizado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
              print = false;
            }
          }          
          
          if (print) {
            // The receipt text combines the payment with its receivable movements, ordered by id.
            CobroRealizadoDto payment = movementService.findCobroRealizado(FilterBuilders.byId(record.getCobroRealizadoId()));
            List payments = movementService.findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cobrorealizado_id", payment.getId()), CollectionUtils.toList(Order.asc("e.id")), -1, -1);
            String text = VentaCfdiHelper.renderPaymentReceipt(company, movementService, payment, payments);
            printer = VentaCfdiHelper.createPrinterFromContext(this, context, null, text);  
          }
        }
      }      
      
      // When no receipt printer was made (no linked payment, "No Imprimir", or the user declined),
      // a ticket printer is created only to beep. It can still be null.
      if (printer == null) {
        printer = VentaCfdiHelper.createTicketPrinter(this, serviceBean, movementService);
      }
      if (printer != null) {
        printer.beep();
      }
    }
  }

  /**
   * Cancels the selected movement after the user confirms. If the user declines, nothing changes.
   */
  void cancelMovement() {
    VentaMovimientoDto record = (VentaMovimientoDto) table.getSelectedPojo();
    if (JOptionPane.showConfirmDialog(this, "¿Desea cancelar el movimiento seleccionado?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
      return;
    }
    // The status is changed on the local record, and the row is refreshed without querying the
    // list again.
    cashBoxService.finalizeVenta(record.getId());
    record.setStatus("Cancelado");
    table.getPojoModel().updatePojo(record);
    table.clearSelection();      
  }

}
