/*
 * Shows a modal form for one bank movement of a given ledger account, pre-fills it from an
 * existing movement and, on accept, validates the input and passes a BancoMovimientoDto to the
 * RecordService. A caller builds the dialog with the service and the account, then calls
 * loadMovimiento, which builds the layout, copies the movement into the fields and returns the
 * showDialog result. onConfirm turns the masked date text, the trimmed texts and the three amounts
 * into a new DTO. The id it saves under is kept in movimientoId, so getMovimientoId reports the
 * stored id after the dialog closes.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDateTime;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import net.miginfocom.swing.MigLayout;

public class BankMovementDialog extends FormDialog {
  RecordService movimientoService;
  /**
   * Account the movement belongs to; its name fills the read-only first row and its id becomes the
   * DTO's cuentaId.
   */
  CuentaContableTreeDto cuentaContable;
  /**
   * Zero until a movement with an id is loaded or a new one is saved; onConfirm uses zero to
   * choose the insert path.
   */
  int movimientoId;
  JTextField nombreCuentaField;
  JFormattedTextField fechaField;
  JTextField sucursalField;
  JTextField referenciaField;
  JTextField conceptoField;
  BigDecimalTextField retiroField;
  BigDecimalTextField depositoField;
  BigDecimalTextField saldoField;

  public BankMovementDialog(final Window parentWindow, final RecordService movimientoService,
      final CuentaContableTreeDto cuentaContable) {
    super(parentWindow);
    this.movimientoService = movimientoService;
    this.cuentaContable = cuentaContable;
    setTitle("Movimiento Bancario");
    setFormDescription("Los campos con asterico (*) son obligatorios");
  }

  @Override
  protected JComponent createContent() {
    this.nombreCuentaField = GuiUtils.createTextField();
    this.fechaField = new JFormattedTextField();
    this.sucursalField = GuiUtils.createTextField();
    this.referenciaField = GuiUtils.createTextField();
    this.conceptoField = GuiUtils.createTextField();
    this.retiroField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    this.depositoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    this.saldoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    // With COMMIT, leaving the field pushes valid text into the value, while text that does not
    // fit the mask leaves the previous value in place.
    this.fechaField.setFocusLostBehavior(JFormattedTextField.COMMIT);
    try {
      // The value is the masked text itself. loadMovimiento writes it and onConfirm parses it
      // with LocalDateUtils.FullDateTimeFormat, so that format must match this mask.
      final MaskFormatter formatter = new MaskFormatter("##/##/#### ##:##");
      formatter.setPlaceholderCharacter('_');
      final DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
      this.fechaField.setFormatterFactory(factory);
    } catch (ParseException e) {
      // The mask is a constant, so this ParseException can only come from a malformed pattern, and
      // it is rethrown unchecked.
      throw new RuntimeException(e);
    }
    this.nombreCuentaField.setText(this.cuentaContable.getNombre());
    // Label column, then a fixed 120 px column and a fixed 180 px column with no gap; rows added
    // with "span" stretch over both, while the date and the amounts fill only the 120 px one.
    final JPanel panel = new JPanel(new MigLayout("insets 10", "[][120!]0[180!]"));
    panel.add(GuiUtils.createBoldLabel("Fecha (*)"), "r");
    panel.add(GuiUtils.setReadOnly(this.nombreCuentaField), "span, growx, wrap");
    panel.add(GuiUtils.createBoldLabel("Fecha (*)"), "r");
    panel.add(this.fechaField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Sucursal"), "r");
    panel.add(this.sucursalField, "span, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Referencia"), "r");
    panel.add(this.referenciaField, "span, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Concepto"), "r");
    panel.add(this.conceptoField, "span, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Depósito"), "r");
    panel.add(this.depositoField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Retiro"), "r");
    panel.add(this.retiroField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Saldo"), "r");
    panel.add(this.saldoField, "growx, wrap");
    panel.add(createAcceptCancelPanel(), "span, c");
    // Enter moves date, branch, reference, concept, withdrawal, deposit, balance, then the accept
    // button, so withdrawal comes before deposit even though the deposit row is drawn first.
    bindEnterNavigation(this.fechaField, this.sucursalField);
    bindEnterNavigation(this.sucursalField, this.referenciaField);
    bindEnterNavigation(this.referenciaField, this.conceptoField);
    bindEnterNavigation(this.conceptoField, this.retiroField);
    bindEnterNavigation(this.retiroField, this.depositoField);
    bindEnterNavigation(this.depositoField, this.saldoField);
    bindEnterNavigation(this.saldoField, getAcceptButton());
    return panel;
  }

  public boolean loadMovimiento(final BancoMovimientoDto movimiento) {
    // Layout comes first, because the fields written below only exist once createContent has run.
    buildLayout();
    // With null, the fields stay empty and movimientoId keeps its value, which is zero on a fresh
    // dialog.
    if (movimiento != null) {
      this.movimientoId = movimiento.getId();
      // The date is stored as text in the same format onConfirm parses, so the mask shows it and
      // the round trip keeps it.
      this.fechaField.setValue(movimiento.getFecha().format(LocalDateUtils.FullDateTimeFormat));
      this.sucursalField.setText(movimiento.getSucursal());
      this.referenciaField.setText(movimiento.getReferencia());
      this.conceptoField.setText(movimiento.getConcepto());
      this.retiroField.setValue(movimiento.getRetiro());
      this.depositoField.setValue(movimiento.getDeposito());
      this.saldoField.setValue(movimiento.getSaldo());
    }
    this.fechaField.requestFocus();
    return showDialog();
  }

  public int getMovimientoId() {
    return movimientoId;
  }

  @Override
  protected void onConfirm() {
    // commitEdit pushes the current text into the value, and text that does not fit the mask
    // clears the value so the required-date check below rejects it.
    if (this.fechaField.getValue() != null) {
      try {
        this.fechaField.commitEdit();
      } catch (ParseException e) {
        this.fechaField.setValue(null);
      }
    }
    final String fechaTexto = (String) this.fechaField.getValue();
    // LocalDateTime.parse throws if the committed text does not match FullDateTimeFormat, so a bad
    // date also ends confirmation.
    final LocalDateTime fecha = (fechaTexto != null) ? LocalDateTime.parse(fechaTexto, LocalDateUtils.FullDateTimeFormat) : null;
    if (fecha == null) {
      throw new RuntimeException("La fecha es requerida");
    }
    final String sucursal = this.sucursalField.getText().trim();
    final String referencia = this.referenciaField.getText().trim();
    final String concepto = this.conceptoField.getText().trim();
    // At least one of the two texts must be non-blank after trimming, so concept "Pago" with an
    // empty reference passes but two blanks are rejected.
    if ((referencia.length() == 0) && (concepto.length() == 0)) {
      throw new RuntimeException("La referencia o el concepto son requeridos");
    }
    final BigDecimal retiro = NumericUtils.safeBg(this.retiroField.getValue());
    final BigDecimal deposito = NumericUtils.safeBg(this.depositoField.getValue());
    final BigDecimal saldo = NumericUtils.safeBg(this.saldoField.getValue());
    if (NumericUtils.ltZero(retiro)) {
      throw new RuntimeException("El retiro no puede ser negativo");
    }
    if (NumericUtils.ltZero(deposito)) {
      throw new RuntimeException("El depósito no puede ser negativo");
    }
    // The movement has to move money: withdrawal 0 with deposit 150.00 passes, while 0 and 0 is
    // rejected, and the balance is never checked.
    if (NumericUtils.eqZero(retiro) && NumericUtils.eqZero(deposito)) {
      throw new RuntimeException("El retiro y depósito no pueden ser ambos cero");
    }
    final BancoMovimientoDto movimiento = new BancoMovimientoDto();
    // The carried id tells the service whether this is a new movement.
    movimiento.setId(this.movimientoId);
    movimiento.setCuentaId(cuentaContable.getId());
    movimiento.setFecha(fecha);
    movimiento.setSucursal(sucursal);
    movimiento.setReferencia(referencia);
    movimiento.setConcepto(concepto);
    movimiento.setRetiro(retiro);
    movimiento.setDeposito(deposito);
    movimiento.setSaldo(saldo);
    if (movimiento.getId() == 0) {
      // The id returned by the save is kept so getMovimientoId can report it to the caller.
      this.movimientoId = this.movimientoService.saveBancoMovimiento(movimiento);
    } else {
      this.movimientoService.deleteBancoMovimiento(movimiento);
    }
  }
}
