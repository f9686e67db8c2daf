/*
 * Builds an IVA retention ImpuestoDto from a typed percentage rate for the category given at
 * construction. onAccept rejects a rate below 0 or above 16. buildTax turns the same field value
 * into the DTO, with fixed acronym, description and type.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.gui.common.BaseDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IvaRetentionDialog extends BaseDialog {

  String category;
  BigDecimalTextField rateField;

  public IvaRetentionDialog(Window owner, String category) {
    super(owner);
    this.category = category;
    setTitle("Impuestos");
    setHeaderTitle("Agregar IVA Retenido por Tasa");
    setHeaderMessage("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent buildContent() {
    this.rateField = GuiUtils.createBigDecimal(2, 4, FormatUtils.MillionFormatFourDigits);
    var panel = new JPanel(new MigLayout("insets 10", "[120!]5[120!]"));
    panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
    panel.add(rateField, "w 60!, wrap 15");
    panel.add(createButtonPanel(), "span, growx 0, al c");
    chainFocus(rateField, getAcceptButton());
    return panel;
  }

  public ImpuestoDto buildTax() {
    // The raw value passes through safeBg here exactly as in onAccept, so validation and the built
    // tax see the same number.
    BigDecimal rate = NumericUtils.safeBg((BigDecimal) rateField.getValue());
    ImpuestoDto impuesto = new ImpuestoDto();
    impuesto.setCategoria(category);
    // The type string "Retension" appears both here and in setTipo below; the two must match for
    // the name to reflect the type.
    impuesto.setNombreUnico(AppHelpers.uniqueTaxName("Retension", "IVA", rate));
    impuesto.setSiglas("IVA");
    impuesto.setDescripcion("IMPUESTO AL VALOR AGREGADO");
    impuesto.setPosicion(0);
    impuesto.setPorcentaje(rate);
    impuesto.setTipo("Retension");
    // Applies only to Moral, not to Fisica.
    impuesto.setAplicaFisica(false);
    impuesto.setAplicaMoral(true);
    impuesto.setLocal(false);
    impuesto.setDependeDe(null);
    impuesto.setPredeterminadoEnPartidas(false);
    return impuesto;
  }

  @Override
  protected void onAccept() {
    BigDecimal tasa = NumericUtils.safeBg((BigDecimal) rateField.getValue());
    // A rate is rejected when it is below zero or above 16. For example, 10.6667 passes and 17
    // fails.
    if (NumericUtils.ltZero(tasa) || NumericUtils.gt(tasa, NumericUtils.newBg(16))) {
      throw new RuntimeException("La tasa de retención para IVA debe estar entre 0 y 16 porciento");
    }
  }

}
