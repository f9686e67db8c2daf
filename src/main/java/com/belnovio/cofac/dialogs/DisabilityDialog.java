/*
 * Collects one disability entry: a type from the CatalogoTipoIncapacidad combo, a day count, and a
 * discount capped by a limit. openWithLimit builds the layout, stores the cap, preselects defaults
 * and shows the dialog. onConfirm checks every value against those rules, and the getters return
 * what was entered.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.aux.catalog.CatalogoTipoIncapacidad;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class DisabilityDialog extends FormDialog {

  JComboBox conceptCombo;
  JTextField daysField;
  BigDecimalTextField discountField;
  /**
   * Upper bound stored by openWithLimit; onConfirm compares against it.
   */
  BigDecimal maxDiscount;

  public DisabilityDialog(Window parent) {
    super(parent);
    setTitle("Agregar Incapacidad");
    setFormTitle("Agregar Detalle de Incapacidad");
    setFormDescription("Seleccione el tipo, los dias y el descuento");
  }

  @Override
  protected JComponent createContent() {
    conceptCombo = GuiUtils.createComboBox();
    daysField = GuiUtils.createTextField();
    discountField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
    CatalogoTipoIncapacidad.tipos.fillComboBox(conceptCombo);
    new ComboBoxAutoCompletion(conceptCombo);
    daysField.setHorizontalAlignment(SwingConstants.RIGHT);
    discountField.setHorizontalAlignment(SwingConstants.RIGHT);
    daysField.addKeyListener(new SoloNumerosKeyListener());

    JPanel panel = new JPanel(new MigLayout("insets 10", "[60]5[80]5[120]"));

    panel.add(new JLabel("Concepto"));
    panel.add(conceptCombo, "span 2, growx, wrap");
    panel.add(new JLabel("Dias"));
    panel.add(daysField, "growx, wrap");
    panel.add(new JLabel("Descuento"));
    panel.add(discountField, "growx, wrap");
    panel.add(createAcceptCancelPanel(), "span 3, align center");

    return panel;
  }

  public boolean openWithLimit(BigDecimal allowedDiscount) {
    buildLayout();
    this.maxDiscount = allowedDiscount;
    // Index 1 is chosen only when at least two items exist; with one item or none nothing is
    // selected, and onConfirm then rejects.
    conceptCombo.setSelectedIndex(conceptCombo.getItemCount() > 1 ? 1 : -1);
    daysField.setText(Integer.toString(1));
    // The discount defaults to the full allowed amount.
    discountField.setValue(allowedDiscount);
    // Selecting the default "1" lets the first keystroke replace it.
    daysField.selectAll();
    daysField.requestFocus();
    return showDialog();
  }

  public String getSelectedConcept() {
    // The combo was filled from the catalog, so its items are cast to NamedDescription.
    var item = (NamedDescription) conceptCombo.getSelectedItem();
    if (item != null) {
      return item.getName();
    }
    return null;
  }

  public int getDays() {
    return CfdiReportUtils.parseIntOrZero(daysField.getText());
  }

  public BigDecimal getDiscount() {
    return NumericUtils.safeBg(discountField.getValue());
  }

  @Override
  public void onConfirm() {
    if (getSelectedConcept() == null) {
      throw new RuntimeException("Seleccione un tipo de incapacidad válido");
    }

    // Zero is rejected, so an unparsable entry read as zero also fails here.
    if (getDays() <= 0) {
      throw new RuntimeException("Los dias de incapacidad deben ser mayores a 0");
    }

    BigDecimal discount = getDiscount();

    if (NumericUtils.lteZero(discount)) {
      throw new RuntimeException("El descuento debe ser mayor que 0");
    }

    // The check is strict, so a discount equal to the limit passes; with a limit of 500, 500 is
    // accepted and 500.01 is not.
    if (NumericUtils.gt(discount, maxDiscount)) {
      throw new RuntimeException("El descuento no debe sobre pasar el limite de: " + FormatUtils.MillionFormat.format(maxDiscount));
    }

  }
}
