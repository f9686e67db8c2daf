/*
 * Form for delivering part of a pending product movement. It shows the movement's sold, delivered
 * and pending quantities and the warehouse stock, and prefills the quantity to deliver.
 * createContent reads the stock once through inventoryService and fills every field, and
 * openDialog builds the layout and shows the dialog. onConfirm checks the entered amount against
 * the values held in the read-only pending and stock fields, then passes it with the movement id
 * to deliveryService.calculateProductoCost.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class DeliverPendingDialog extends FormDialog {

  CatalogoDao inventoryService;
  ProductoMovimientoVirtualDto movement;
  RecordService deliveryService;

  JTextField productField;
  BigDecimalTextField soldField;
  BigDecimalTextField deliveredField;
  BigDecimalTextField pendingField;
  JTextField warehouseField;
  BigDecimalTextField stockField;
  BigDecimalTextField quantityField;

  public DeliverPendingDialog(Window owner,
                              CatalogoDao inventoryService,
                              RecordService deliveryService,
                              ProductoMovimientoVirtualDto movement) {
    super(owner);
    this.inventoryService = inventoryService;
    this.deliveryService = deliveryService;
    this.movement = movement;
    setTitle("Entregar Producto Pendiente");
    setFormTitle(movement.getProductoDescripcion());
    setFormDescription("Indique la cantidad a entregar");
  }

  @Override
  protected JComponent createContent() {
    // Stock is fetched once, when the content is built, so the shown stock and the later limit
    // check do not reflect changes made after the dialog opened.
    BigDecimal availableQuantity = inventoryService.calcularDecimal(
      movement.getProductoId(),
      movement.getAlmacenId(),
      "",
      movement.getEntidadId());
    productField = GuiUtils.createTextField();
    soldField = GuiUtils.createBigDecimal();
    deliveredField = GuiUtils.createBigDecimal();
    pendingField = GuiUtils.createBigDecimal();
    warehouseField = GuiUtils.createTextField();
    stockField = GuiUtils.createBigDecimal();
    quantityField = GuiUtils.createBigDecimal();

    JPanel panel = new JPanel(new MigLayout("insets 15", "[]5[400!]"));
    panel.add(GuiUtils.createSimpleLabel("Producto"), "al r");
    panel.add(GuiUtils.setReadOnly(productField), "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Cantidad Vendida"), "al r");
    panel.add(GuiUtils.setReadOnly(soldField), "w 120!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Cantidad Entregada"), "al r");
    panel.add(GuiUtils.setReadOnly(deliveredField), "w 120!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Cantidad Por Entregar"), "al r");
    panel.add(GuiUtils.setReadOnly(pendingField), "w 120!, wrap");
    panel.add(GuiUtils.createBoldLabel("Almacén de Entrega"), "al r");
    panel.add(GuiUtils.setReadOnly(warehouseField), "w 250!, wrap");
    panel.add(GuiUtils.createBoldLabel("Existencia en Almacén"), "al r");
    panel.add(GuiUtils.setReadOnly(stockField), "w 120!, wrap 15");
    panel.add(GuiUtils.createBoldLabel("Cantidad a Entregar"), "al r");
    panel.add(quantityField, "w 120!, wrap 15");
    panel.add(createAcceptCancelPanel(), "span, al c");

    productField.setText(movement.getProductoDescripcion());
    soldField.setValue(movement.getCantidad());
    deliveredField.setValue(movement.getEntregado());
    // Pending is the sold quantity minus getConsumido, not minus the delivered value shown above;
    // for example, sold 10 and consumed 4 gives 6.
    pendingField.setValue(CfdiReportUtils.subtractAmounts(movement.getCantidad(), movement.getConsumido()));
    warehouseField.setText(movement.getAlmacen());
    stockField.setValue(availableQuantity);
    // The quantity to deliver defaults to the whole pending amount, so accepting it unchanged
    // delivers everything still pending.
    quantityField.setValue(CfdiReportUtils.subtractAmounts(movement.getCantidad(), movement.getConsumido()));
    return panel;
  }

  public boolean openDialog() {
    buildLayout();
    // This must run after buildLayout, because quantityField is only assigned in createContent and
    // is null until the content is built.
    quantityField.requestFocus();
    return showDialog();
  }

  public BigDecimal getQuantityToDeliver() {
    return CfdiReportUtils.readFieldAmount(quantityField);
  }

  @Override
  protected void onConfirm() {
    // The checks run in order: zero, then over pending, then over stock, and only the first
    // failure is reported. For example, with pending 6 and stock 5, an entry of 6 is rejected at
    // the stock check while 5 is accepted. The limits are read back from the read-only fields, so
    // they match what is displayed. The amount reaches deliveryService only when all three checks
    // pass.
    BigDecimal toDeliver = getQuantityToDeliver();
    if (NumericUtils.eqZero(toDeliver)) {
      throw new RuntimeException("La cantidad a entregar debe ser mayor que 0");
    } else if (NumericUtils.gt(toDeliver, CfdiReportUtils.readFieldAmount(pendingField))) {
      throw new RuntimeException("La cantidad a entregar es mayor a lo pendiente");
    } else if (NumericUtils.gt(toDeliver, CfdiReportUtils.readFieldAmount(stockField))) {
      throw new RuntimeException("La cantidad a entregar es mayor a la existencia en inventario");
    }
    deliveryService.calculateProductoCost(movement.getId(), toDeliver);
  }
}
