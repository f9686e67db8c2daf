/*
 * Collects the options for an aguinaldo calculation: pay-period type, year, a pre-calculation
 * flag, a payment date and an optional comma-separated list of employee numbers. resetForm
 * rebuilds the layout, clears the date and returns whatever showAndConfirm reports. onAccept
 * validates the inputs. When the pre-calculation box is ticked, it calls startCalculation, which
 * clears the shared CalculoNominaDialog, works out the calendar-year span of the payment date, and
 * starts a CalculoRunnable on a separate thread before calling execute on that dialog. The public
 * getters return the current selections and are read both by the run and by callers after the
 * dialog closes.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.main.common.BaseDialog;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class AguinaldoDialog extends BaseDialog {

  DataService config;
  CrudFacade service;
  EmpresaDto empresa;
  ActionEventDisableableComboBox periodoCombo;
  ActionEventDisableableComboBox yearCombo;
  JCheckBox preCalcCheck;
  JXDatePicker paymentDatePicker;
  JCheckBox selectEmployeesCheck;
  JTextField employeeIdsField;
  /**
   * Progress and result dialog, built once in createContent and reused for every run;
   * startCalculation clears whatever the previous run left in it.
   */
  CalculoNominaDialog calcDialog;

  public AguinaldoDialog(Window parent, DataService config, CrudFacade service, EmpresaDto empresa) {
    super(parent);
    this.config = config;
    this.service = service;
    this.empresa = empresa;
    setTitle("Ejecutar Cálculo de Aguinaldo");
    setHeader("Ejecutar Cálculo de Aguinaldo");
    setDescription("Indique las opciónes para el cálculo de aguinaldo");
  }

  @Override
  protected JComponent createContent() {
    // The calculation dialog is set up here, non-modal and tied to the company, so
    // startCalculation only has to reset it and call execute.
    calcDialog = new CalculoNominaDialog(this, config);
    calcDialog.setTitle("Cálculo de Aguinaldo");
    calcDialog.setModal(false);
    calcDialog.setEmpresa(empresa);
    calcDialog.initLayout();
    periodoCombo = new ActionEventDisableableComboBox(false);
    yearCombo = new ActionEventDisableableComboBox(false);
    preCalcCheck = GuiUtils.createCheckBox("Ejecutar PRE-CÁLCULO");
    paymentDatePicker = new JXDatePicker();
    paymentDatePicker.setFormats(new DateFormat[] { FormatUtils.SimpleDateFormat });
    selectEmployeesCheck = GuiUtils
        .createCheckBox("Habilitar el cálculo para algunos empleados (números separados por coma)");
    employeeIdsField = GuiUtils.createTextField();
    periodoCombo.addItem("Semanal");
    periodoCombo.addItem("Decenal");
    periodoCombo.addItem("Catorcenal");
    periodoCombo.addItem("Quincenal");
    periodoCombo.addItem("Mensual");
    // The years run from 2014 through the year after AnioConfig.anio. They are added as Integer
    // objects, which getYear casts back, so any other item type would fail there.
    for (int anio = 2014; anio <= AnioConfig.anio + 1; anio++) {
      yearCombo.addItem(anio);
    }
    yearCombo.setSelectedItem(AnioConfig.anio);
    JPanel panel = new JPanel(new MigLayout("insets 10", "[150!]10[100!]10[200!]"));
    panel.add(GuiUtils.createSimpleLabel("Seleccione el Periodo de Cálculo"), "wrap");
    panel.add(periodoCombo, "growx");
    panel.add(yearCombo, "growx, wrap 20");
    panel.add(preCalcCheck, "span, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "align r");
    panel.add(paymentDatePicker, "growx, wrap 20");
    panel.add(selectEmployeesCheck, "span, wrap");
    panel.add(employeeIdsField, "span, growx, wrap 20");
    panel.add(createButtonBar(), "span, align center");
    preCalcCheck.addActionListener(new PreCalcToggleListener(this));
    selectEmployeesCheck.addActionListener(new ForwardingActionListener2(this));
    return panel;
  }

  /**
   * Runs only while the picker is editable; a ticked pre-calculation box disables the date because
   * getPaymentDate then ignores the picker.
   */
  final void updatePaymentDateEnabled() {
    if (paymentDatePicker.isEditable()) {
      paymentDatePicker.setEnabled(!preCalcCheck.isSelected());
    }
  }

  final void updateEmployeeFieldEnabled() {
    final boolean useEmployeesList = selectEmployeesCheck.isSelected();
    employeeIdsField.setEnabled(useEmployeesList);
  }

  /**
   * Makes the dialog ready for reuse: the date is cleared and the picker made editable again, and
   * the combos' events stay off until the reset is done. The return value is the confirmation from
   * showAndConfirm.
   */
  public boolean resetForm() {
    initLayout();
    periodoCombo.setEventEnabled(false);
    yearCombo.setEventEnabled(false);
    paymentDatePicker.setDate(null);
    paymentDatePicker.setEditable(true);
    updateEmployeeFieldEnabled();
    periodoCombo.setEventEnabled(true);
    yearCombo.setEventEnabled(true);
    return showAndConfirm();
  }

  public String getPeriodo() {
    return (String) periodoCombo.getSelectedItem();
  }

  public int getYear() {
    return (Integer) yearCombo.getSelectedItem();
  }

  /**
   * Without pre-calculation this returns the picker's date, which is null until the user picks
   * one.
   */
  public Date getPaymentDate() {
    if (!preCalcCheck.isSelected()) {
      return paymentDatePicker.getDate();
    } else {
      // a pre-calculation is paid on December 15 of the selected year
      Calendar c = DateUtils.getCalendar();
      c.set(Calendar.YEAR, getYear());
      c.set(Calendar.MONTH, Calendar.DECEMBER);
      c.set(Calendar.DAY_OF_MONTH, 15);
      return c.getTime();
    }
  }

  /**
   * For the text "3, 7,,12" the split gives "3", " 7" and "12", which trim to 3, 7 and 12. A
   * non-numeric entry makes Integer.parseInt throw NumberFormatException.
   */
  public List<Integer> getEmployeeIds() {
    List<Integer> result = new ArrayList<>();
    if (selectEmployeesCheck.isSelected()) {
      String value = employeeIdsField.getText();
      String[] parts = StringUtils.split(value, ',');
      for (String part : parts) {
        if (StringUtils.trim(part).length() > 0) {
          result.add(Integer.parseInt(StringUtils.trim(part)));
        }
      }
    }
    // An empty result becomes null rather than an empty list, so callers have to test for null;
    // onAccept checks both cases.
    return result.size() == 0 ? null : result;
  }

  @Override
  public void onAccept() {
    // The date is required only when there is no pre-calculation, since the pre-calculation
    // supplies its own date.
    if (!preCalcCheck.isSelected() && paymentDatePicker.getDate() == null) {
      throw new RuntimeException("Indique una fecha de pago");
    }
    if (selectEmployeesCheck.isSelected() && (getEmployeeIds() == null || getEmployeeIds().size() == 0)) {
      throw new RuntimeException("Indique al menos un número de empleado");
    }
    // Only the pre-calculation path starts a run and marks the dialog result as true.
    if (preCalcCheck.isSelected()) {
      startCalculation();
      setResult(true);
    }
  }

  private void startCalculation() {
    // Clears the previous run's calculation, employee ids, details, pre-calculations and results
    // before the new worker starts filling them.
    calcDialog.setCalculo(null);
    calcDialog.setEmployeeIds(null);
    calcDialog.setDetalleList(null);
    calcDialog.setPrecalculos(null);
    calcDialog.setResultados(null);
    final int year = getYear();
    final String tipo = getPeriodo();
    final Date pmtDate = getPaymentDate();
    // period covers the whole calendar year of the payment date
    Calendar c = DateUtils.getCalendar();
    c.setTime(pmtDate);
    // Moving to the first day of the year and zeroing the time gives January 1 of the payment year
    // at 00:00:00.000.
    c.set(Calendar.DAY_OF_YEAR, 1);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    Date startDate = c.getTime();
    // Adding one year and then subtracting 1 ms gives the last millisecond of December 31 of the
    // same year, so the span covers the whole year.
    c.add(Calendar.YEAR, 1);
    c.add(Calendar.MILLISECOND, -1);
    final Date endDate = c.getTime();
    calcDialog.setCalculoLabel("Cálculo: " + tipo + ", Año: " + year);
    calcDialog.setPeriodoLabel("Del " + FormatUtils.DayMonthFormat.format(startDate) + " al "
        + FormatUtils.DayMonthFormat.format(endDate) + ", con fecha de pago el día: "
        + FormatUtils.DayMonthFormat.format(pmtDate));
    // The worker gets the year, period type and payment date captured above and runs in the
    // background. It is started before execute is called on the calculation dialog.
    final Thread worker = new Thread(new CalculoRunnable(this, year, tipo, pmtDate));
    worker.setName("CalculoAguinaldoThread");
    worker.start();
    calcDialog.execute(null, true);
  }
}
