/*
 * Dialog for scheduling a salary change for one employee. It shows the daily salary in effect
 * today and the employee's periodicity, lets the user pick a year and a payroll period, and takes
 * the new salary. refreshPeriods fills the period combo from the catalog DAO, falling back to the
 * period service when the catalog has none, and pairs each period with its payroll calculation.
 * Callers read getStartDate and getNewSalary after the dialog is accepted, and onConfirm rejects a
 * missing period or a salary that is not positive.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.ui.StatusCellRenderer;
import com.belnovio.cofac.payroll.period.PayrollPeriod;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.util2.PayrollReport;

public class IncomeChangeDialog extends FormDialog {
  DataAccess periodService;
  CatalogoDao payrollDao;
  EmpleadoNominaDto employee;
  BigDecimalTextField lastIncome;
  JTextField periodicity;
  JComboBox startYearCombo;
  JComboBox periodCombo;
  BigDecimalTextField newIncome;

  public IncomeChangeDialog(Window owner, DataAccess periodService,
      CatalogoDao payrollDao, EmpleadoNominaDto employee) {
    super(owner);
    this.periodService = periodService;
    this.payrollDao = payrollDao;
    this.employee = employee;
    setTitle("Cambio de Ingreso");
    setFormTitle(employee.getNumero() + " : " + employee.getPersonaNombre());
    setFormDescription("Programar cambio de ingreso del periodo");
  }

  @Override
  protected JComponent createContent() {
    // This local shadows the lastIncome field; the salary event in effect today supplies both the
    // read-only last income and the initial value of the new income.
    EventoSalarioDto lastIncome = payrollDao.findEventoSalarioPorFecha(employee.getId(),
        LocalDate.now());
    this.lastIncome = GuiUtils.createBigDecimal(9, 4, FormatUtils.MillionFormatSixDigits);
    this.periodicity = GuiUtils.createTextField();
    this.startYearCombo = GuiUtils.createComboBox();
    this.periodCombo = GuiUtils.createComboBox();
    this.newIncome = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
    this.periodCombo.setRenderer(new StatusCellRenderer());
    // Years run from 2014 through one year after PayrollReport.currentYear.
    for (int iYear = 2014; iYear <= PayrollReport.currentYear + 1; iYear++) {
      startYearCombo.addItem(iYear);
    }
    // The year is preselected before the action listener is registered, so selecting it here
    // triggers nothing.
    startYearCombo.setSelectedItem(PayrollReport.currentYear);
    this.lastIncome.setValue(lastIncome.getSalarioDiario());
    this.periodicity.setText(employee.getPeriodicidad());
    this.newIncome.setValue(lastIncome.getSalarioDiario());

    JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[][80!][80!][160!]"));
    mainPanel.add(GuiUtils.createSimpleLabel("Último Ingreso"));
    mainPanel.add(GuiUtils.setReadOnly(this.lastIncome), "span 2, growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("Periodicidad"));
    mainPanel.add(GuiUtils.setReadOnly(periodicity), "span 2, growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("Aplica Desde"));
    mainPanel.add(startYearCombo, "growx");
    mainPanel.add(periodCombo, "span 2, growx, wrap");
    mainPanel.add(GuiUtils.createSimpleLabel("Nuevo Ingreso"));
    mainPanel.add(this.newIncome, "span 2, growx, wrap 15");
    mainPanel.add(createAcceptCancelPanel(), "span, align center");

    this.startYearCombo.addActionListener(new ActionDelegate2(this));
    // Called explicitly because the initial year selection happened before any listener existed.
    this.refreshPeriods();
    bindEnterNavigation(startYearCombo, periodCombo);
    bindEnterNavigation(periodCombo, newIncome);
    bindEnterNavigation(newIncome, getAcceptButton());

    return mainPanel;
  }

  final void refreshPeriods() {
    String periodicidad = this.employee.getPeriodicidad();
    // The cast relies on the combo holding only the Integer years added in createContent.
    int year = ((Number) startYearCombo.getSelectedItem()).intValue();
    // The combo is cleared even when periodicity is null, leaving no selection so getStartDate
    // returns null and onConfirm rejects the form.
    periodCombo.removeAllItems();
    if (periodicidad != null) {
      // Periods are filtered by the employee's periodicity and the chosen year, in ascending
      // period order.
      List<PeriodoNominaDto> srcPeriods = this.payrollDao.findPeriodosNomina(
          CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad),
              FilterFactory.eq("e.anio", year)),
          CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
      // no periods found in the catalog: ask the period service
      if (srcPeriods.size() == 0) {
        srcPeriods = this.periodService.findPeriodosNomina(
            CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad),
                FilterFactory.eq("e.anio", year)),
            CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
      }

      // calculations of the year, keyed by period
      List<CalculoNominaDto> srcCalculations = this.payrollDao.findCalculosNomina(
          CollectionUtils.toList(FilterFactory.eq("e.periodicidad", periodicidad),
              FilterFactory.eq("e.anio", year)),
          CollectionUtils.toList(Order.asc("e.periodo")), -1, -1);
      // Calculations are keyed by period number; if two share a period, the later one wins.
      Map<Integer, CalculoNominaDto> calcMap = new HashMap<>();
      for (CalculoNominaDto calculation : srcCalculations) {
        calcMap.put(calculation.getPeriodo(), calculation);
      }
      for (PeriodoNominaDto period : srcPeriods) {
        // A period with no calculation is paired with null.
        PayrollPeriod payrollPeriod = new PayrollPeriod(calcMap.get(period.getPeriodo()), period);
        periodCombo.addItem(payrollPeriod);
      }
      // With fewer calculations than periods, the index equals the calculation count, which is the
      // first period past the calculated ones when they cover the earliest periods; for example 24
      // periods and 10 calculations select index 10, the 11th period. When every period has a
      // calculation, such as 10 of 10, the last one (index 9) is chosen. No periods and no
      // calculations give -1, which clears the selection.
      int selector = (calcMap.size() < srcPeriods.size() ? calcMap.size() : srcPeriods.size() - 1);
      periodCombo.setSelectedIndex(selector);
    }
  }

  public LocalDate getStartDate() {
    PayrollPeriod selected = (PayrollPeriod) periodCombo.getSelectedItem();
    // Null when no period is selected.
    return selected != null ? selected.getStart() : null;
  }

  public BigDecimal getNewSalary() {
    return NumericUtils.safeBg(newIncome.getValue());
  }

  @Override
  public void onConfirm() {
    if (getStartDate() == null) {
      throw new RuntimeException("Debe seleccionar un periodo apartir del cual aplica el nuevo sueldo");
    }
    // Zero or negative salaries are refused, as is a missing value.
    if (getNewSalary() == null || getNewSalary().signum() <= 0) {
      throw new RuntimeException("El nuevo sueldo del periodo debe ser mayor que cero");
    }
  }
}
