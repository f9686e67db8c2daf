/*
 * Lets the user pick an IEPS transfer rate from a fixed list and turns it into an ImpuestoDto for
 * the category given at construction. buildContent fills the combo with NamedObject entries whose
 * payload is the BigDecimal rate. onAccept rejects an empty selection. buildTax reads the selected
 * payload and sets every tax attribute from it.
 */
package com.belnovio.cofac.config.dialogs;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.gui.common.BaseDialog;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IepsTransferDialog extends BaseDialog {

  String category;
  /**
   * Its items are NamedObject entries; buildTax takes the BigDecimal rate from each entry's
   * object.
   */
  JComboBox<BigDecimal> rateCombo;

  public IepsTransferDialog(Window owner, String category) {
    super(owner);
    this.category = category;
    setTitle("Impuestos");
    setHeaderTitle("Agregar IEPS Trasladado por Tasa");
    setHeaderMessage("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent buildContent() {
    // Each entry pairs a numeric key, a label with two decimals and the percentage as a
    // BigDecimal. For example, key 265 shows "26.50" and carries 26.5.
    this.rateCombo = GuiUtils.createComboBox(Arrays.asList(new NamedObject[]{
        new NamedObject(0, "00.00", NumericUtils.newBg(0)),
        new NamedObject(3, "03.00", NumericUtils.newBg(3)),
        new NamedObject(6, "06.00", NumericUtils.newBg(6)),
        new NamedObject(7, "07.00", NumericUtils.newBg(7)),
        new NamedObject(8, "08.00", NumericUtils.newBg(8)),
        new NamedObject(9, "09.00", NumericUtils.newBg(9)),
        new NamedObject(25, "25.00", NumericUtils.newBg(25)),
        new NamedObject(265, "26.50", NumericUtils.newBg(26.5)),
        new NamedObject(30, "30.00", NumericUtils.newBg(30)),
        new NamedObject(304, "30.40", NumericUtils.newBg(30.4)),
        new NamedObject(50, "50.00", NumericUtils.newBg(50)),
        new NamedObject(53, "53.00", NumericUtils.newBg(53)),
        new NamedObject(160, "160.00", NumericUtils.newBg(160))
    }));
    var panel = new JPanel(new MigLayout("insets 10", "[120!]5[120!]"));
    panel.add(GuiUtils.createBoldLabel("Tasa Porcentual"), "al r");
    panel.add(rateCombo, "w 60!, wrap 15");
    panel.add(createButtonPanel(), "span, growx 0, al c");
    chainFocus(rateCombo, getAcceptButton());
    return panel;
  }

  public ImpuestoDto buildTax() {
    // With no selection this dereference throws; onAccept guards that case.
    BigDecimal tasa = (BigDecimal) ((NamedObject) rateCombo.getSelectedItem()).getObject();
    ImpuestoDto impuesto = new ImpuestoDto();
    impuesto.setCategoria(category);
    // The unique name is built from type, acronym and rate, so every rate in the list yields its
    // own name.
    impuesto.setNombreUnico(AppHelpers.uniqueTaxName("Traslado", "IEPS", tasa));
    impuesto.setSiglas("IEPS");
    impuesto.setDescripcion("IMPUESTO ESPECIAL SOBRE PRODUCCIÓN Y SERVICIOS");
    impuesto.setPosicion(0);
    impuesto.setPorcentaje(tasa);
    impuesto.setTipo("Traslado");
    // Applies to both Fisica and Moral, unlike the IVA retention dialog, which sets only Moral.
    impuesto.setAplicaFisica(true);
    impuesto.setAplicaMoral(true);
    impuesto.setLocal(false);
    impuesto.setDependeDe(null);
    impuesto.setPredeterminadoEnPartidas(false);
    return impuesto;
  }

  @Override
  protected void onAccept() {
    if (rateCombo.getSelectedItem() == null) {
      throw new RuntimeException("Seleccione una tasa válida");
    }
  }

}
