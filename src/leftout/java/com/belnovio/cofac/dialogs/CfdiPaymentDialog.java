/*
 * Adds or modifies one payment applied to an income CFDI (ingreso). In add mode the combo lists
 * only the ingresos whose id is not in ingresoIds, nothing is preselected, and the amount stays
 * locked until onIngresoChanged fills the installment number, prior balance and amount, either
 * from that ingreso's entry in pagosByIngreso or from its total. In edit mode the combo holds just
 * the existing payment's ingreso and is disabled. Editing the amount triggers recalculateSaldo;
 * onConfirm validates, then creates or updates pago, which getPago returns.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class CfdiPaymentDialog extends FormDialog {

  List<IngresoDto> ingresos;
  /**
   * Ids left out of the add-mode combo.
   */
  Set<Integer> ingresoIds;
  /**
   * Keyed by ingreso id; an entry gives the installment number and unpaid balance that the next
   * payment continues from.
   */
  Map<Integer, MovimientoPagoIngresoDto> pagosByIngreso;
  /**
   * Null means add mode; onConfirm assigns the new payment here, so after acceptance it is never
   * null.
   */
  MovimientoPagoIngresoDto pago;

  JComboBox ingresoCombo;
  JTextField parcialidadField;
  BigDecimalTextField saldoAnteriorField;
  BigDecimalTextField importePagadoField;
  BigDecimalTextField saldoInsolutoField;

  public CfdiPaymentDialog(Window owner, List<IngresoDto> ingresos, Set<Integer> ingresoIds,
      Map<Integer, MovimientoPagoIngresoDto> pagosByIngreso,
      MovimientoPagoIngresoDto pago) {
    super(owner);
    this.ingresos = ingresos;
    this.ingresoIds = ingresoIds;
    this.pagosByIngreso = pagosByIngreso;
    this.pago = pago;
    setTitle("CFDI");
    setFormTitle(pago == null ? "Agregar CFDI" : "Modificar CFDI");
    setFormDescription("Los campos con asterisco (*) son obligatorios");
  }

  @Override
  protected JComponent createContent() {
    ingresoCombo = GuiUtils.createComboBox();
    parcialidadField = GuiUtils.createTextField();
    saldoAnteriorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    importePagadoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    saldoInsolutoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

    if (pago == null) {
      for (var c : ingresos) {
        if (!ingresoIds.contains(c.getId())) {
          var item = new NamedObject(c.getId(), c.getSerie() + c.getFolio() + " - " + c.getUuid(), c);
          ingresoCombo.addItem(item);
        }
      }
      // Leaves the combo empty so the user has to pick an ingreso, and the amount field is
      // read-only until that happens.
      ingresoCombo.setSelectedIndex(-1);
      importePagadoField.setEditable(false);
    } else {
      // This item carries no IngresoDto object, which is fine because onConfirm only calls
      // getObject when pago is null.
      var item = new NamedObject(pago.getIngresoId(),
          pago.getIngresoSerie() + pago.getIngresoFolio() + " - " + pago.getIngresoUuid());
      ingresoCombo.addItem(item);
      ingresoCombo.setSelectedIndex(0);
      ingresoCombo.setEnabled(false);
      parcialidadField.setText(Integer.toString(pago.getParcialidad()));
      saldoAnteriorField.setValue(pago.getSaldoAnterior());
      importePagadoField.setValue(pago.getImportePagado());
      saldoInsolutoField.setValue(pago.getSaldoInsoluto());
    }

    JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[280]"));
    panel.add(GuiUtils.createBoldLabel("CFDI Global (*)"), "right");
    panel.add(ingresoCombo, "span, growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Parcialidad (*)"), "right");
    panel.add(GuiUtils.setReadOnly(parcialidadField), "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Saldo Anterior (*)"), "right");
    panel.add(GuiUtils.setReadOnly(saldoAnteriorField), "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Importe Pagado (*)"), "right");
    panel.add(importePagadoField, "growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Saldo Insoluto (*)"), "right");
    panel.add(GuiUtils.setReadOnly(saldoInsolutoField), "growx, wrap");
    panel.add(createAcceptCancelPanel(), "span, center");

    // Listeners are attached only after the fields are filled, so the initial values do not fire
    // them.
    addWindowListener(new WindowActivatedListener(this));
    bindEnterNavigation((JComponent) ingresoCombo.getEditor().getEditorComponent(), importePagadoField);
    bindEnterNavigation(importePagadoField, getAcceptButton());
    ingresoCombo.addItemListener(new ItemSelectionListener2(this));
    importePagadoField.addUserInputListener(new ComponentUpdateListener(this));

    return panel;
  }

  /**
   * Sets defaults that pay the whole pending balance: a previous payment with installment 2 and
   * unpaid balance 500 gives installment 3, prior balance 500, amount 500 and unpaid 0.
   */
  final void onIngresoChanged() {
    var item = (NamedObject) ingresoCombo.getSelectedItem();
    var ingreso = ((IngresoDto) item.getObject());

    importePagadoField.setEditable(true);
    var p = pagosByIngreso.get(item.getId());
    if (p != null) {
      parcialidadField.setText(Integer.toString(p.getParcialidad() + 1));
      saldoAnteriorField.setValue(p.getSaldoInsoluto());
      // the pending balance is paid in full by default
      importePagadoField.setValue(p.getSaldoInsoluto());
      saldoInsolutoField.setValue(NumericUtils.ZERO);
    } else {
      // First payment against this ingreso: the prior balance and the amount both start at its
      // total.
      parcialidadField.setText(Integer.toString(1));
      saldoAnteriorField.setValue(ingreso.getTotal());
      importePagadoField.setValue(ingreso.getTotal());
      saldoInsolutoField.setValue(NumericUtils.ZERO);
    }
  }

  /**
   * Runs on user input in the amount field and recomputes the unpaid balance from the prior
   * balance and the amount.
   */
  final void recalculateSaldo() {
    var anterior = NumericUtils.safeBg((BigDecimal) saldoAnteriorField.getValue());
    var pagado = NumericUtils.safeBg((BigDecimal) importePagadoField.getValue());
    saldoInsolutoField.setValue(NumericUtils.bgDel(anterior, pagado));
  }

  final void focusImporte() {
    importePagadoField.requestFocus();
  }

  public MovimientoPagoIngresoDto getPago() {
    return pago;
  }

  /**
   * Rejects input by throwing a RuntimeException with the message, in this order: no ingreso, an
   * amount of zero or less, then an amount above the prior balance.
   */
  @Override
  public void onConfirm() {
    var item = (NamedObject) ingresoCombo.getSelectedItem();
    if (item == null) {
      throw new RuntimeException("El ingreso es requerido");
    }
    
    var importePagado = NumericUtils.safeBg((BigDecimal) importePagadoField.getValue());
    if (NumericUtils.lteZero(importePagado)) {
      throw new RuntimeException("El importe pagado debe ser mayor que cero");
    }
    
    var saldoAnterior = NumericUtils.safeBg((BigDecimal) saldoAnteriorField.getValue());
    if (NumericUtils.gt(importePagado, saldoAnterior)) {
      throw new RuntimeException("El importe pagado es mayor al saldo anterior");
    }
    
    // Only a new payment copies the ingreso data, installment and prior balance; in edit mode
    // those are kept and only the two amounts change.
    if (pago == null) {
      var ingreso = (IngresoDto) item.getObject();
      pago = new MovimientoPagoIngresoDto();
      // Zero marks a payment that has not been saved yet.
      pago.setPagoIngresoId(0);
      pago.setIngresoId(ingreso.getId());
      pago.setIngresoModalidad(ingreso.getModalidad());
      pago.setIngresoUuid(ingreso.getUuid());
      pago.setIngresoSerie(ingreso.getSerie());
      pago.setIngresoFolio(ingreso.getFolio());
      pago.setIngresoMoneda(ingreso.getMoneda());
      pago.setTipoCambio(ingreso.getTipoCambio());
      pago.setIngresoMetodoPago(ingreso.getMetodoPago());
      // The text was written by onIngresoChanged as an integer, so parsing it succeeds.
      pago.setParcialidad(Integer.parseInt(parcialidadField.getText()));
      pago.setSaldoAnterior(saldoAnterior);
    }
    pago.setImportePagado(importePagado);
    // Takes the unpaid balance shown on screen, which recalculateSaldo keeps in step with the
    // amount.
    pago.setSaldoInsoluto((BigDecimal) saldoInsolutoField.getValue());
  }

}
