/*
 * Form that shows a sold product's sold, delivered and pending quantities from its
 * ProductoVentaPorDevolverSupport. It takes two return amounts, one against the delivered quantity
 * and one against the pending quantity. The constructor stores the starting return amounts,
 * createContent places them in the editable fields, and onConfirm checks each entered amount
 * against its limit. The dialog changes no data itself; callers read getReturnDelivered and
 * getReturnPending after openDialog.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaPorDevolverSupport;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog to enter the quantities of a sold product to return.
 */
public class ReturnQuantityDialog extends FormDialog {

  ProductoVentaPorDevolverSupport support;
  /**
   * Starting values for the two editable return fields, copied into them when the content is
   * built.
   */
  BigDecimal initialReturn;
  BigDecimal initialPendingReturn;

  JTextField productField;
  BigDecimalTextField soldField;
  BigDecimalTextField deliveredField;
  BigDecimalTextField pendingField;
  BigDecimalTextField returnDeliveredField;
  BigDecimalTextField returnPendingField;

  public ReturnQuantityDialog(Window owner,
                              ProductoVentaPorDevolverSupport support,
                              BigDecimal initialReturn,
                              BigDecimal initialPendingReturn) {
    super(owner);
    this.support = support;
    this.initialReturn = initialReturn;
    this.initialPendingReturn = initialPendingReturn;
    setTitle("Asignar de Cantidades");
    setFormTitle("Indique las cantidades a devolver");
    setFormDescription("Los campos con (*) son requeridos");
  }

  @Override
  protected JComponent createContent() {
    productField = GuiUtils.createTextField();
    soldField = GuiUtils.createBigDecimal();
    deliveredField = GuiUtils.createBigDecimal();
    pendingField = GuiUtils.createBigDecimal();
    returnDeliveredField = GuiUtils.createBigDecimal();
    returnPendingField = GuiUtils.createBigDecimal();

    JPanel panel = new JPanel(new MigLayout("insets 15", "[]5[400!]"));
    panel.add(GuiUtils.createSimpleLabel("Producto"), "al r");
    panel.add(GuiUtils.setReadOnly(productField), "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Cantidad Vendida"), "al r");
    panel.add(GuiUtils.setReadOnly(soldField), "w 120!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Cantidad Entregada"), "al r");
    panel.add(GuiUtils.setReadOnly(deliveredField), "w 120!, wrap");
    panel.add(GuiUtils.createSimpleLabel("Cantidad Por Entregar"), "al r");
    panel.add(GuiUtils.setReadOnly(pendingField), "w 120!, wrap");
    panel.add(GuiUtils.createBoldLabel("Cantidad Entregada a Devolver"), "al r");
    panel.add(returnDeliveredField, "w 120!, wrap");
    panel.add(GuiUtils.createBoldLabel("Cantidad Por Entregar a Devolver"), "al r");
    panel.add(returnPendingField, "w 120!, wrap 15");
    panel.add(createAcceptCancelPanel(), "span, al c");
    productField.setText(support.getProductoDescripcion());
    soldField.setValue(support.getVendido());
    // The delivered field shows support.getReal and the pending field shows support.getVirtual;
    // onConfirm uses these same two values as its limits.
    deliveredField.setValue(support.getReal());
    pendingField.setValue(support.getVirtual());
    returnDeliveredField.setValue(initialReturn);
    returnPendingField.setValue(initialPendingReturn);
    return panel;
  }

  public boolean openDialog() {
    buildLayout();
    // Focus starts on the delivered-return field, the first editable one.
    returnDeliveredField.requestFocus();
    return showDialog();
  }

  public BigDecimal getReturnDelivered() {
    BigDecimal output = returnDeliveredField.getValue();
    // Each getter passes the raw field value through NumericUtils.safeBg before returning it, and
    // onConfirm compares these returned values rather than the raw field contents.
    output = NumericUtils.safeBg(output);
    return output;
  }

  public BigDecimal getReturnPending() {
    BigDecimal output = returnPendingField.getValue();
    output = NumericUtils.safeBg(output);
    return output;
  }

  @Override
  protected void onConfirm() {
    // The limits are inclusive because gt is a strict comparison. With real 3 and virtual 2,
    // returning 3 delivered and 2 pending passes, while 4 delivered fails at the first check. Only
    // the first exceeded limit is reported.
    if (NumericUtils.gt(getReturnDelivered(), support.getReal())) {
      throw new RuntimeException("La cantidad a devolver sobre lo entregado es mayor a lo disponible");
    } else if (NumericUtils.gt(getReturnPending(), support.getVirtual())) {
      throw new RuntimeException("La cantidad a devolver sobre lo pendiente de entregar es mayor a lo disponible");
    }
  }
}
