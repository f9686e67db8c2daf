/*
 * Dialog that finds the sale to print in the register's branch: either the most recent sale or a
 * sale found by its ticket folio. createContent builds two grouped radio buttons and a ticket
 * field, sets up Enter navigation and window-wide F2 and F3 keys, and attaches actions.
 * syncTicketField keeps the field enabled and focused only in ticket mode. onConfirm does the
 * lookup and stores the match in sale, which callers read through getSale.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Font;
import java.awt.Window;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PrintSaleDialog extends FormDialog {

  CatalogoDao service;
  CajaDto register;
  ButtonGroup group;
  JRadioButton lastSaleButton;
  JRadioButton ticketButton;
  JTextField ticketField;
  VentaDto sale;

  public PrintSaleDialog(Window owner,
                         CatalogoDao service,
                         CajaDto register) {
    super(owner);
    this.service = service;
    this.register = register;
    setTitle("Imprimir Venta");
    setFormTitle("Imprimir Ticket de Venta");
    setFormDescription("Indique el ticket de venta que desea imprimir");
  }

  @Override
  protected JComponent createContent() {
    group = new ButtonGroup();
    lastSaleButton = GuiUtils.createRadioButton("F2 - La última venta realizada");
    ticketButton = GuiUtils.createRadioButton("F3 - Utilizando el número de ticket");
    ticketField = GuiUtils.createTextField();
    lastSaleButton.setFont(new Font(null, Font.BOLD, 16));
    ticketButton.setFont(new Font(null, Font.BOLD, 16));
    ticketField.setFont(new Font(null, Font.BOLD, 16));

    // The ButtonGroup makes the two modes mutually exclusive, so checking one button's selected
    // state is enough to tell the mode elsewhere.
    group.add(lastSaleButton);
    group.add(ticketButton);

    JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[300!]"));
    panel.add(lastSaleButton, "wrap");
    panel.add(ticketButton);
    panel.add(ticketField, "growx, wrap 15");
    panel.add(createAcceptCancelPanel(), "span, al c");

    bindEnterNavigation(lastSaleButton, ticketButton);
    bindEnterNavigation(ticketButton, ticketField);
    bindEnterNavigation(ticketField, getAcceptButton());

    ReloadAction reloadAction = new ReloadAction(this);
    lastSaleButton.addActionListener(reloadAction);
    ticketButton.addActionListener(reloadAction);

    KeyStroke ks1 = KeyStroke.getKeyStroke("pressed F2");
    KeyStroke ks2 = KeyStroke.getKeyStroke("pressed F3");
    // WHEN_IN_FOCUSED_WINDOW lets F2 and F3 fire no matter which component inside the window has
    // focus.
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks1, "Ultima");
    panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks2, "Ticket");
    panel.getActionMap().put("Ultima", new RefreshAction(this));
    panel.getActionMap().put("Ticket", new ImportarCfdiAccion(this));
    return panel;
  }

  /**
   * The ticket field is usable only in ticket mode. Focus moves to it there, and otherwise moves
   * to the accept button.
   */
  final void syncTicketField() {
    ticketField.setEnabled(ticketButton.isSelected());
    if (ticketButton.isSelected()) {
      ticketField.requestFocus();
    } else {
      getAcceptButton().requestFocus();
    }
  }

  final void selectLastSale() {
    // The guard skips re-selecting and refocusing when last-sale mode is already active.
    if (!lastSaleButton.isSelected()) {
      lastSaleButton.setSelected(true);
      syncTicketField();
    }
  }

  final void selectTicketMode() {
    // Same guard as selectLastSale, applied to ticket mode.
    if (!ticketButton.isSelected()) {
      ticketButton.setSelected(true);
      syncTicketField();
    }
  }

  /**
   * Builds and shows the dialog with the ticket number option preselected.
   *
   * @return the result of showing the dialog
   */
  public boolean openDialog() {
    buildLayout();
    ticketButton.setSelected(true);
    // Clearing the text makes each opening start with an empty ticket.
    ticketField.setText(null);
    syncTicketField();
    ticketField.requestFocus();
    return showDialog();
  }

  public VentaDto getSale() {
    return sale;
  }

  @Override
  public void onConfirm() {
    if (lastSaleButton.isSelected()) {
      // Sorting by e.fecha in descending order and taking the first element gives the latest sale
      // of the branch; an empty result is rejected.
      List sales = service.findVentas(
        FilterBuilders.eq("e.sucursal_id", register.getSucursalId()),
        CollectionUtils.toList(Order.desc("e.fecha")), 1, -1);
      if (sales.size() == 0) {
        throw new RuntimeException("No existen ventas realizadas en la sucursal");
      }
      // sale is assigned only after a match is found, so a failed lookup leaves its earlier value
      // untouched.
      sale = (VentaDto) sales.get(0);
    } else {
      String ticket = StringUtils.trimToNull(ticketField.getText());
      // Trimmed text shorter than three characters is rejected; for example, " 12 " becomes "12"
      // and fails. Focus returns to the field before the exception is thrown.
      if (ticket == null || ticket.length() < 3) {
        ticketField.requestFocus();
        throw new RuntimeException("Escriba un ticket válido");
      }
      // The ticket lookup matches both the register's branch and the exact folio; findVenta
      // returning null means no such sale exists.
      List searchBuilders = FilterBuilders.eq("c.sucursal_id", register.getSucursalId());
      searchBuilders.add(FilterFactory.eq("e.folio", ticket));
      sale = service.findVenta(searchBuilders);
      if (sale == null) {
        ticketField.requestFocus();
        throw new RuntimeException("No existe venta con el ticket proporcionado en la sucursal");
      }
    }
  }

}
