/*
 * Captures quantity, unit price and an optional discount for one sale line. Two constructor flags
 * shape the form. modoDescuento makes the price editable and adds a notice label plus key and
 * focus listeners on price; conDescuento adds a discount field. cargarVenta fills the form from a
 * ProductoVentaInfoSupportDto and shows it. recalcularImporte keeps importe equal to quantity
 * times price and can derive the discount. onConfirm validates the values, and callers read them
 * through the getters.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.ui.DecimalTextField;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class VentaInformacionDialog extends FormDialog {
  boolean modoDescuento;
  boolean conDescuento;
  JTextField codigoField;
  JTextField codigoInternoField;
  JTextField descripcionField;
  BigDecimalTextField cantidadField;
  BigDecimalTextField precioField;
  JLabel mensajeLabel;
  BigDecimalTextField importeField;
  DecimalTextField descuentoField;
  /**
   * Copied from the DTO by cargarVenta; aplicarCambioPrecio divides the captured price by it.
   */
  BigDecimal factor;
  
  public VentaInformacionDialog(final Window owner,
      final boolean modoDescuento, final boolean conDescuento) {
    super(owner);
    this.modoDescuento = modoDescuento;
    this.conDescuento = conDescuento;
    setTitle("Informaci\u00f3n de la Venta");
    setFormTitle("Capturar Informaci\u00f3n de Venta");
    setFormDescription("Indique la cantidad y el costo de venta");
  }
  
  @Override
  protected JComponent createContent() {
    
    codigoField = GuiUtils.createTextField();
    codigoInternoField = GuiUtils.createTextField();
    descripcionField = GuiUtils.createTextField();
    cantidadField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
    precioField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
    mensajeLabel = GuiUtils.createSimpleSizedLabel(16);
    importeField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
    
    // descuentoField exists only when conDescuento is set, and every later use is guarded by the
    // same flag.
    if (conDescuento) {
      descuentoField = new DecimalTextField(FormatUtils.MillionFormatSixDigits, NumericUtils.ZERO, NumericUtils.ZERO, 2);
    }
    
    codigoField.setFont(new Font(null, Font.BOLD, 16));
    codigoInternoField.setFont(new Font(null, Font.BOLD, 16));
    descripcionField.setFont(new Font(null, Font.BOLD, 16));
    precioField.setFont(new Font(null, Font.BOLD, 16));
    cantidadField.setFont(new Font(null, Font.BOLD, 16));
    precioField.setFont(new Font(null, Font.BOLD, 16));
    importeField.setFont(new Font(null, Font.BOLD, 16));
    
    if (conDescuento) {
      descuentoField.setFont(new Font(null, Font.BOLD, 16));
    }
    
    // Labels, a fixed 200 px input column and a fixed 320 px column used by the notice label and
    // wide fields.
    final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[200!]5[320!]")); //$NON-NLS-1$ //$NON-NLS-2$
    
    panel.add(GuiUtils.createBoldSizedLabel("C\u00f3digo", 16), "al r");
    panel.add(GuiUtils.setReadOnly(codigoField), "growx, wrap");
    
    panel.add(GuiUtils.createBoldSizedLabel("C\u00f3digo Interno", 16), "al r");
    panel.add(GuiUtils.setReadOnly(codigoInternoField), "growx, wrap");
    
    panel.add(GuiUtils.createBoldSizedLabel("Descripci\u00f3n", 16), "al r");
    panel.add(GuiUtils.setReadOnly(descripcionField), "span, growx, wrap");
    
    panel.add(GuiUtils.createBoldSizedLabel("Cantidad", 16), "al r");
    if (modoDescuento) {
      panel.add(cantidadField, "growx");
      // The notice label spans the quantity and price rows beside them.
      panel.add(mensajeLabel, "spany 2, aligny bottom, al c, growx, wrap"); //$NON-NLS-1$
    } else {
      panel.add(cantidadField, "growx, wrap");
    }
    
    panel.add(GuiUtils.createBoldSizedLabel("Precio Unitario", 16), "al r");
    // Price is editable only in modoDescuento; otherwise it shows the loaded price read-only.
    panel.add(modoDescuento ? precioField : GuiUtils.setReadOnly(precioField), "growx, wrap");
    
    if (conDescuento) {
      panel.add(GuiUtils.createBoldSizedLabel("Importe", 16), "al r");
      panel.add(GuiUtils.setReadOnly(importeField), "growx, wrap");
      
      panel.add(GuiUtils.createBoldSizedLabel("Descuento", 16), "al r");
      panel.add(descuentoField, "growx, wrap 15");
    } else {
      panel.add(GuiUtils.createBoldSizedLabel("Importe", 16), "al r");
      panel.add(GuiUtils.setReadOnly(importeField), "growx, wrap 15");
    }
    
    panel.add(createAcceptCancelPanel(), "span, al c");
    
    bindEnterNavigation(codigoField, codigoInternoField);
    bindEnterNavigation(codigoInternoField, descripcionField);
    bindEnterNavigation(descripcionField, cantidadField);
    bindEnterNavigation(cantidadField, precioField);
    bindEnterNavigation(precioField, importeField);
    
    if (conDescuento) {
      bindEnterNavigation(importeField, descuentoField);
      bindEnterNavigation(descuentoField, getAcceptButton());
    } else {
      bindEnterNavigation(importeField, getAcceptButton());
    }
    
    // The quantity field always gets a key listener, while price gets key and focus listeners only
    // when it is editable.
    cantidadField.addKeyListener(new KeyReleaseAdapter(this));
    
    if (modoDescuento) {
      precioField.addKeyListener(new KeyReleaseListener(this));
      precioField.addFocusListener(new FocusLostAdapter(this));
    }
    
    return panel;
  }
  
  /**
   * Set by marcarCambio and cleared by aplicarCambioPrecio.
   */
  boolean pendienteRecalculo;
  /**
   * Set by cargarVenta. A value above zero means the discount is computed from importe instead of
   * typed.
   */
  BigDecimal porcentajeDescuento;
  /**
   * When true, aplicarCambioPrecio divides the captured price by factor before recalculating.
   */
  boolean cambioPrecio;
  
  final void marcarCambio() {
    pendienteRecalculo = true;
  }
  
  /**
   * Acts only after marcarCambio. Example: price 116.00 with factor 1.16 becomes 100.00, rounded
   * to 2 decimals, and importe is then recalculated.
   */
  final void aplicarCambioPrecio() {
    if (pendienteRecalculo) {
      // The flag is cleared first, so calling again without a new marcarCambio does not divide the
      // price a second time.
      pendienteRecalculo = false;
      
      if (cambioPrecio) {
        BigDecimal precioSinImpuesto = CfdiReportUtils.round2(NumericUtils.bgDivide(getPrecio(), factor));
        precioField.setValue(precioSinImpuesto);
      }
      
      recalcularImporte();
    }
  }
  
  final void recalcularImporte() {
    // Example: quantity 3 and price 10.50 give importe 31.50.
    BigDecimal importe = CfdiReportUtils.round2(NumericUtils.bgMuliply(getCantidad(), getPrecio()));
    importeField.setValue(importe);
    
    // A zero or missing percentage leaves the discount as typed; a positive one overwrites it from
    // the new importe.
    if (conDescuento && NumericUtils.gtZero(porcentajeDescuento)) {
      descuentoField.setDecimalValue(CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(importe, porcentajeDescuento)));
    }
  }
  
  /**
   * Same as the four-argument form with quantity left editable.
   */
  public boolean cargarVenta(final ProductoVentaInfoSupportDto p, final BigDecimal porcentajeDescuento, final boolean cambioPrecio) {
    return cargarVenta(p, porcentajeDescuento, cambioPrecio, false);
  }
  
  public boolean cargarVenta(final ProductoVentaInfoSupportDto p, final BigDecimal porcentajeDescuento, final boolean cambioPrecio, final boolean omitirEditable) {
    buildLayout();
    this.porcentajeDescuento = porcentajeDescuento;
    this.cambioPrecio = cambioPrecio;
    codigoField.setText(p.getCodigo());
    codigoInternoField.setText(p.getCodigoInterno());
    descripcionField.setText(p.getDescripcion());
    // omitirEditable locks the quantity and moves the starting focus to the price.
    cantidadField.setEditable(!omitirEditable);
    cantidadField.setValue(p.getCantidad());
    precioField.setValue(p.getPrecio());
    importeField.setValue(p.getSubtotal());
    if (conDescuento) {
      descuentoField.setDecimalValue(p.getDescuento());
      descuentoField.setDefaultValue(p.getSubtotal());
      // The discount can be typed only when no percentage applies; otherwise recalcularImporte
      // fills it.
      descuentoField.setEnabled(NumericUtils.eqZero(this.porcentajeDescuento));
    }
    
    if (omitirEditable) {
      precioField.requestFocus();
    } else {
      cantidadField.requestFocus();
    }
    
    // Must be set before showDialog, because aplicarCambioPrecio reads it while the dialog is
    // open.
    factor = p.getFactor();
    
    if (modoDescuento) {
      mensajeLabel.setText("<html>Si captura el precio unitario manualmente<br/>\u00e9ste DEBE incluir impuestos</html>");
    }
    
    return showDialog();
  }
  
  public BigDecimal getCantidad() {
    return NumericUtils.safeBg(cantidadField.getValue());
  }
  
  public BigDecimal getPrecio() {
    return NumericUtils.safeBg(precioField.getValue());
  }
  
  /**
   * Zero when there is no discount field; otherwise the typed value rounded to 2 decimals.
   */
  public BigDecimal getDescuento() {
    return conDescuento ? CfdiReportUtils.round2(NumericUtils.safeBg(descuentoField.getDecimalValue())) : NumericUtils.ZERO;
  }
  
  /**
   * Each failure throws a RuntimeException with a message for the user.
   */
  @Override
  public void onConfirm() {
    BigDecimal cantidad = getCantidad();
    if (NumericUtils.lteZero(cantidad)) {
      throw new RuntimeException("La cantidad debe ser mayor que 0");
    }
    
    BigDecimal precio = getPrecio();
    if (NumericUtils.lteZero(precio)) {
      throw new RuntimeException("El precio de venta debe ser mayor que 0");
    }
    
    if (conDescuento) {
      BigDecimal descuento = getDescuento();
      if (NumericUtils.ltZero(descuento)) {
        throw new RuntimeException("El descuento debe ser igual o mayor que 0");
      }
      
      // The discount is compared with the unrounded product of quantity and price, not with the
      // rounded importe field.
      if (NumericUtils.gt(descuento, NumericUtils.bgMuliply(cantidad, precio))) {
        throw new RuntimeException("El descuento debe ser igual o menor que el importe");
      }
    }
  }
}
