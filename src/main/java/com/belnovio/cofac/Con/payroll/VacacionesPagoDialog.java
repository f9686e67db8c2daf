/*
 * Schedules a vacation payment for one employee: the user picks a payment date and a number of
 * days, prefilled with the maximum allowed. onConfirm validates both inputs and, only if they
 * pass, saves through RecordService.savePagoVacaciones and keeps the returned PagoVacacionesDto
 * for getPago.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PagoVacacionesDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class VacacionesPagoDialog extends FormDialog {
  
  /* services */
  RecordService service;
  
  /* model */
  int indice;
  EmpleadoNominaDto empleado;
  /**
   * Upper bound for the days to pay, and also the initial value of the days field.
   */
  BigDecimal diasMaximos;
  
  /* view */
  DatePickerField fechaPagoPicker;
  BigDecimalTextField diasPagarField;
  
  /* result */
  PagoVacacionesDto pagoResultado;
  
  /**
   * anioGeneracion only feeds the form title; indice is passed on to the save call, and empleado
   * supplies the description.
   */
  public VacacionesPagoDialog(Window parentWindow, RecordService service,
      int indice, EmpleadoNominaDto empleado, int anioGeneracion, BigDecimal diasMaximos) {
    super(parentWindow);
    this.service = service;
    this.indice = indice;
    this.empleado = empleado;
    this.diasMaximos = diasMaximos;
    setTitle("Vacaciones Trabajadas");
    setFormTitle("Programar Pago de Vacaciones del " + anioGeneracion);
    setFormDescription("No de empleado: " + empleado.getNumero() + ", " + empleado.getPersonaNombre());
  }
  
  @Override
  protected JComponent createContent() {

    fechaPagoPicker = new DatePickerField();
    diasPagarField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
    diasPagarField.setValue(diasMaximos);
    
    JPanel p = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[100!][130!]"));
    
    p.add(GuiUtils.createSimpleLabel("Fecha para el Pago"));
    p.add(fechaPagoPicker, "growx");
    
    p.add(GuiUtils.createSimpleLabel("Dias a Pagar"));
    p.add(diasPagarField, "growx, wrap 15");

    p.add(createAcceptCancelPanel(), "span, align center");
    
    return p;

  }

  /**
   * Null until onConfirm has saved successfully.
   */
  public PagoVacacionesDto getPago() {
    return pagoResultado;
  }
  
  @Override
  public void onConfirm() {
    // Checks run in order: date present, days above zero, then the upper bound. The first failure
    // throws a RuntimeException with a user-facing message, and nothing is saved.
    LocalDate fechaPago = fechaPagoPicker.getLocalDate();
    if (fechaPago == null) {
      throw new RuntimeException("La fecha de pago es inválida");
    }
    BigDecimal dias = NumericUtils.safeBg(diasPagarField.getValue());
    if (NumericUtils.lteZero(dias)) {
      throw new RuntimeException("Los días son inválidos");
    }
    // The bound is inclusive: with diasMaximos of 6, entering 6 passes while 6.5 throws; 0 or less
    // has already failed the check above.
    if (NumericUtils.gt(dias, diasMaximos)) {
      throw new RuntimeException("Los días a pagar no pueden ser mayores a: " +
          FormatUtils.TwoDigitsTwoDecimalsFormat.format(diasMaximos));
    }
    pagoResultado = service.savePagoVacaciones(indice, fechaPago, dias);
  }

}
