/*
 * Dialog that picks a sale to turn into a CFDI and sets what to do with the stamped document. The
 * sale is either the latest one at the terminal or is found by ticket folio in the branch.
 * createContent builds three radio groups: sale source, print/send action and breakdown type.
 * F2–F9 select options from anywhere in the window. resetDefaults restores the default choices and
 * shows the dialog. onConfirm resolves and checks the sale, follows a cancelled remission to the
 * sale it became, and loads the existing income when the sale is already invoiced. Callers then
 * read the isXxxSelected flags and the getters.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXTitledSeparator;

public class InvoiceSalesDialog extends FormDialog {

  CatalogoDao salesService;
  RecordService queryService;
  CajaDto caja;
  /**
   * When false, the breakdown section is not added to the panel and asConsumption is disabled, so
   * isBreakdownSelected stays false.
   */
  boolean allowBreakdown;

  ButtonGroup ticketGroup;
  JRadioButton lastSale;
  JRadioButton byTicket;
  JTextField ticketField;

  ButtonGroup printGroup;
  JRadioButton printOnly;
  JRadioButton sendOnly;
  JRadioButton printAndSend;
  JRadioButton stampOnly;

  ButtonGroup breakdownGroup;
  JRadioButton byProduct;
  JRadioButton asConsumption;

  /**
   * Set by onConfirm; after a cancelled remission is followed, this holds the converted sale
   * rather than the remission.
   */
  VentaDto selectedSale;
  /**
   * Set by onConfirm only for a sale that is already invoiced; otherwise null.
   */
  IngresoDto selectedIncome;

  public InvoiceSalesDialog(final Window owner, final CatalogoDao salesService, final RecordService queryService, final CajaDto ter,
      final boolean allowBreakdown) {
    super(owner, false, true);
    this.salesService = salesService;
    this.queryService = queryService;
    this.caja = ter;
    this.allowBreakdown = allowBreakdown;

    this.setTitle("Facturar Ventas");
    this.setFormTitle("Generar CFDI de las Ventas");
    this.setFormDescription("Seleccione las opciones correspondientes");
  }

  @Override
  protected JComponent createContent() {
    ticketGroup = new ButtonGroup();
    lastSale = GuiUtils.createRadioButton("F2 - La última venta realizada");
    byTicket = GuiUtils.createRadioButton("F3 - Utilizando el número de ticket");
    ticketField = GuiUtils.createTextField();

    printGroup = new ButtonGroup();
    printOnly = GuiUtils.createRadioButton("F4 - Sólo imprimir");
    sendOnly = GuiUtils.createRadioButton("F5 - Sólo enviar");
    printAndSend = GuiUtils.createRadioButton("F6 - Imprimir y enviar");
    stampOnly = GuiUtils.createRadioButton("F7 - Ninguna (solo timbrar)");

    breakdownGroup = new ButtonGroup();
    byProduct = GuiUtils.createRadioButton("F8 - Por Producto");
    asConsumption = GuiUtils.createRadioButton("F9 - Como Consumo");

    lastSale.setFont(new Font(null, Font.BOLD, 16));
    byTicket.setFont(new Font(null, Font.BOLD, 16));
    ticketField.setFont(new Font(Font.MONOSPACED, Font.BOLD, 15));
    printOnly.setFont(new Font(null, Font.BOLD, 16));
    sendOnly.setFont(new Font(null, Font.BOLD, 16));
    printAndSend.setFont(new Font(null, Font.BOLD, 16));
    stampOnly.setFont(new Font(null, Font.BOLD, 16));
    byProduct.setFont(new Font(null, Font.BOLD, 16));
    asConsumption.setFont(new Font(null, Font.BOLD, 16));

    ticketGroup.add(lastSale);
    ticketGroup.add(byTicket);

    printGroup.add(printOnly);
    printGroup.add(sendOnly);
    printGroup.add(printAndSend);
    printGroup.add(stampOnly);

    breakdownGroup.add(byProduct);
    breakdownGroup.add(asConsumption);

    // byProduct stays enabled, so the by-product default that resetDefaults sets always remains
    // selectable.
    asConsumption.setEnabled(allowBreakdown);

    final JPanel panel = new JPanel(new MigLayout("insets 10", "[]"));
    panel.add(lastSale, "wrap");
    panel.add(byTicket, "wrap");
    panel.add(ticketField, "gapleft 20, grow, wrap 15");

    panel.add(new JXTitledSeparator("Acción a realizar con el CFDI timbrado"), "span, growx, wrap");
    panel.add(printOnly, "wrap");
    panel.add(sendOnly, "wrap");
    panel.add(printAndSend, "wrap");
    panel.add(stampOnly, "wrap 15");

    // The breakdown buttons and their group exist even when this section is skipped, so the
    // getters and key bindings still work against them.
    if (allowBreakdown) {
      panel.add(new JXTitledSeparator("Tipo de Desglose del CFDI"), "span, growx, wrap");
      panel.add(byProduct, "wrap");
      panel.add(asConsumption, "wrap 15");
    }
    panel.add(createAcceptCancelPanel(), "span, al c");

    // Enter moves focus down the options in the order they appear on screen; the last option,
    // asConsumption, hands focus to the accept button.
    bindEnterNavigation(lastSale, byTicket);
    bindEnterNavigation(byTicket, ticketField);
    bindEnterNavigation(printOnly, sendOnly);
    bindEnterNavigation(sendOnly, printAndSend);
    bindEnterNavigation(printAndSend, stampOnly);
    bindEnterNavigation(stampOnly, byProduct);
    bindEnterNavigation(byProduct, asConsumption);

    bindEnterNavigation(asConsumption, getAcceptButton());

    // Both sale-source buttons share one listener instance, so clicking either is handled the same
    // way.
    final ModeButtonListener modeButtonListener = new ModeButtonListener(this);
    lastSale.addActionListener(modeButtonListener);
    byTicket.addActionListener(modeButtonListener);

    // The keys are registered with WHEN_IN_FOCUSED_WINDOW, so they fire whichever component in the
    // window has focus, including the ticket field.
    final KeyStroke k1 = KeyStroke.getKeyStroke("pressed F2");
    final KeyStroke k2 = KeyStroke.getKeyStroke("pressed F3");
    final KeyStroke k3 = KeyStroke.getKeyStroke("pressed F4");
    final KeyStroke k4 = KeyStroke.getKeyStroke("pressed F5");
    final KeyStroke k5 = KeyStroke.getKeyStroke("pressed F6");
    final KeyStroke k6 = KeyStroke.getKeyStroke("pressed F7");
    final KeyStroke k7 = KeyStroke.getKeyStroke("pressed F8");
    final KeyStroke k8 = KeyStroke.getKeyStroke("pressed F9");

    // Each keystroke maps to an action name that only has to match a key in the ActionMap below.
    // F4 maps to select4, so there is no select3.
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k1, "select1");
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k2, "select2");
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k3, "select4");
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k4, "select5");
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k5, "select6");
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k6, "select7");
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k7, "select8");
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k8, "select9");

    // Each key gets its own action bound to one radio button; F8 and F9 are bound even when the
    // breakdown section is hidden.
    panel.getActionMap().put("select1", new RadioSelectAction(this, this.lastSale));
    panel.getActionMap().put("select2", new RadioSelectAction(this, this.byTicket));
    panel.getActionMap().put("select4", new RadioSelectAction(this, this.printOnly));
    panel.getActionMap().put("select5", new RadioSelectAction(this, this.sendOnly));
    panel.getActionMap().put("select6", new RadioSelectAction(this, this.printAndSend));
    panel.getActionMap().put("select7", new RadioSelectAction(this, this.stampOnly));
    panel.getActionMap().put("select8", new RadioSelectAction(this, this.byProduct));
    panel.getActionMap().put("select9", new RadioSelectAction(this, this.asConsumption));

    return panel;
  }

  @Override
  protected Action getAcceptAction() {
    return new AcceptAction3(this);
  }

  /**
   * Does nothing when the button is already selected, so focus is not moved again. Only the two
   * sale-source buttons refresh the ticket field, because they are the ones that change whether it
   * is usable.
   */
  void selectOption(JRadioButton button) {
    if (!button.isSelected()) {
      button.setSelected(true);
      if (button == lastSale || button == byTicket) {
        updateTicketField();
      }
    }
  }

  /**
   * In ticket mode the field is enabled and focused for typing; in last-sale mode it is disabled
   * and focus goes to the accept button.
   */
  final void updateTicketField() {
    ticketField.setEnabled(byTicket.isSelected());
    if (byTicket.isSelected()) {
      ticketField.requestFocus();
    } else {
      getAcceptButton().requestFocus();
    }
  }

  /**
   * Builds the layout, then restores the defaults on every call: last sale, empty ticket, print
   * only and by product. Returns whatever showDialog returns.
   */
  public boolean resetDefaults() {
    buildLayout();

    lastSale.setSelected(true);
    // Clears the ticket field so a folio from an earlier use is not submitted again.
    ticketField.setText(null);
    printOnly.setSelected(true);
    byProduct.setSelected(true);

    updateTicketField();

    getAcceptButton().requestFocus();
    return this.showDialog();
  }

  /**
   * True for print-only and print-and-send; stamp-only makes both this and isSendSelected false.
   */
  public boolean isPrintSelected() {
    return printOnly.isSelected() || printAndSend.isSelected();
  }

  public boolean isBreakdownSelected() {
    return asConsumption.isSelected();
  }

  /**
   * True for send-only and print-and-send.
   */
  public boolean isSendSelected() {
    return sendOnly.isSelected() || printAndSend.isSelected();
  }

  public VentaDto getSelectedSale() {
    return selectedSale;
  }

  public IngresoDto getSelectedIncome() {
    return selectedIncome;
  }

  @Override
  public void onConfirm() {
    final List<Filter> filtros = new ArrayList<>();

    if (lastSale.isSelected()) {
      // Limits the search to this terminal and to records with a ventacaja_id. They are ordered
      // newest first by date, and the first element is taken as the latest sale.
      filtros.add(FilterFactory.eq("e.terminal_id", caja.getId()));
      filtros.add(FilterFactory.notNull("e.ventacaja_id"));

      final List<VentaDto> ventas = salesService.findVentas(filtros, CollectionUtils.toList(new Order[] { Order.desc("e.fecha") }), 1, -1);
      // An empty result means the terminal has no sales yet, so confirmation is refused.
      if (ventas.size() == 0) {
        throw new RuntimeException("No existen ventas realizadas en la caja/terminal");
      }
      selectedSale = ventas.get(0);

    } else {
      // trimToNull turns blank input into null. Any value shorter than three characters is
      // rejected: for example, " 12 " trims to "12", which is length 2 and refused. Focus returns
      // to the field before the exception is thrown.
      String ticket = StringUtils.trimToNull(ticketField.getText());
      if (ticket == null || ticket.length() < 3) {
        ticketField.requestFocus();
        throw new RuntimeException("Escriba un ticket válido");
      }

      // The search matches the folio within the terminal's branch, using the eqOrIsNull filter on
      // sucursal_id.
      filtros.add(FilterBuilders.eqOrIsNull("e.sucursal_id", caja.getSucursalId()));
      filtros.add(FilterFactory.eq("e.folio", ticket));

      selectedSale = salesService.findVenta(filtros);
      if (selectedSale == null) {
        ticketField.requestFocus();
        throw new RuntimeException("No existe un ticket de venta o remisión con el número proporcionado en la sucursal");
      }
    }

    // Used in the user messages below; it is replaced with a longer text when a remission was
    // converted to a sale.
    String mensaje = selectedSale.getFolio();
    // A pending remission is refused. A cancelled one is followed to the sale it became. Any other
    // remission status goes on to the checks below as it is.
    if (selectedSale.isRemision()) {
      if ("Pendiente".equals(selectedSale.getStatus())) {
        throw new RuntimeException("La remisión " + selectedSale.getFolio() + " no ha sido cobrada");
      } else if ("Cancelada".equals(selectedSale.getStatus())) {

        // buscamos el número de venta en el registro
        if (StringUtils.indexOf(selectedSale.getObservaciones(), "Se convirtió en la Venta: ") < 0) {
          throw new RuntimeException("La remisión " + selectedSale.getFolio()
              + " no se puede convertir a venta para facturarse por que ha sido cancelada");
        }

        int pos = StringUtils.indexOf(selectedSale.getObservaciones(), "Se convirtió en la Venta: ");
        // Everything after the marker up to the end of the notes becomes the folio. For example,
        // notes ending in "Se convirtió en la Venta: A123" give folioVenta "A123".
        String folioVenta = StringUtils.substring(selectedSale.getObservaciones(), pos + "Se convirtió en la Venta: ".length());
        mensaje = folioVenta + " (convertida desde la remisión " + selectedSale.getFolio() + ")";

        // Buscamos la venta
        final VentaDto remision = selectedSale;
        final List<Filter> filtrosVenta = FilterBuilders.eqOrNull("e.sucursal_id", caja.getSucursalId());
        filtrosVenta.add(FilterFactory.eq("e.folio", folioVenta));

        // From here on, the status and type checks apply to the converted sale, not the remission.
        selectedSale = salesService.findVenta(filtrosVenta);
        if (selectedSale == null) {
          throw new RuntimeException("Error inesperado, la remisión " + remision.getFolio()
              + " se convirtió en la venta '" + folioVenta + "' pero no fué encontrada");
        }
      }
    }

    // Any status other than "Vigente" is refused.
    if (!"Vigente".equals(selectedSale.getStatus())) {
      throw new RuntimeException("La venta " + mensaje + " está cancelada");
    }

    // Returns cannot be stamped from this dialog.
    if ("Devolución".equals(selectedSale.getTipo())) {
      throw new RuntimeException("La venta " + mensaje + " es de tipo devolución, no se puede timbrar en esta opción");
    }

    // A positive ingresoId marks the sale as already invoiced, so the user must confirm acting on
    // the existing CFDI.
    if (selectedSale.getIngresoId() > 0) {
      // Pedir confirmación si la venta ya está facturada
      if (JOptionPane.showConfirmDialog(this, "El ticket '" + mensaje + "' ya se encuentra facturado, ¿Desea realizar las acciones sobre éste?",
          "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
        // Cancelling keeps the dialog open and returns without throwing; selectedSale remains set.
        setKeepOpen(true);
        return;
      }

      // Stamp-only on an already invoiced sale would do nothing, so one of print or send is
      // required.
      if (!isSendSelected() && !isPrintSelected()) {
        throw new RuntimeException("No se realizan acciones, indique si se imprime, envia o ambas");
      }
      // Loads the existing income record by the sale's ingresoId so callers can print or send it.
      selectedIncome = salesService.findIngreso(CollectionUtils.toList(new Filter[] { FilterFactory.eq("e.id", selectedSale.getIngresoId()) }));
    } else {
      // Cleared so an income loaded by an earlier confirm does not stay attached to a sale that is
      // not invoiced.
      selectedIncome = null;
    }

  }
}
