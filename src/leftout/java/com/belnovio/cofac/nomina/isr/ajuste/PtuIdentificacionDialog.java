/*
 * Edits one employee's PTU identification record for a year. load fills the form from an existing
 * IdentificacionPtuDto, or clears it for a new record, and then shows the dialog. onAccept
 * validates the entries and either saves a new record or updates the existing one. Some fields are
 * derived from others: the monthly salary comes from the last daily salary, the three-month cap
 * from the monthly salary, and the annual cap from the average of the PTU amounts. For years
 * before 2021 the PTU fields are emptied and made read-only, and their recalculation listeners are
 * detached.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.main.common.BaseDialog;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.action.UserInputListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PtuIdentificacionDialog extends BaseDialog {

  JTextField yearField;
  EntityChooserPanel<EmpleadoNominaDto> employeeSelector;
  JTextField daysField;
  BigDecimalTextField salarySumField;
  BigDecimalTextField lastSdField;
  BigDecimalTextField lastSdiField;
  BigDecimalTextField monthlySalaryField;
  BigDecimalTextField ptuLastYearField;
  BigDecimalTextField ptuPenultimateField;
  BigDecimalTextField ptuAntepenultimateField;
  BigDecimalTextField topeAnnualField;
  BigDecimalTextField tope3MonthsField;
  JTextField commentsField;
  CrudFacade service;
  List<EmpleadoNominaDto> employees;
  UserInputListener averageUpdater;
  UserInputListener ptuUpdater;
  /**
   * Set by load and read by updateMonthlySalary to decide whether the three-month cap follows the
   * salary.
   */
  int year;
  /**
   * Zero marks a new record; onAccept saves when it is zero and updates otherwise, and after a
   * save it holds the id that was returned.
   */
  int identificacionId;

  public PtuIdentificacionDialog(final Window parent, final CrudFacade service,
      final List<EmpleadoNominaDto> employees) {
    super(parent);
    this.service = service;
    this.employees = employees;
    setTitle("Identificación para PTU");
    setDescription("Indique la información de la incidencia");
  }

  @Override
  protected JComponent createContent() {
    // Columns shown in the employee chooser: number, first name and both surnames.
    final PojoColumn[] columns = new PojoColumn[] { new DefaultPojoColumn("numero", "Número").setSize("50"),
        new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
        new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno").setSize("150"),
        new DefaultPojoColumn("materno", "A. Materno", "Apellido materno").setSize("150"), };
    yearField = GuiUtils.createTextField();
    employeeSelector = new EntityChooserPanel<>(EmpleadoNominaDto.class, employees, columns,
        new EmpleadoTextFormatter(this));
    daysField = GuiUtils.createTextField();
    salarySumField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    lastSdField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    lastSdiField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    monthlySalaryField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    ptuLastYearField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    ptuPenultimateField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    ptuAntepenultimateField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    topeAnnualField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    tope3MonthsField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
    commentsField = GuiUtils.createTextField();
    JPanel panel = new JPanel(new MigLayout("insets 10", "[][100!][200!]"));
    panel.add(GuiUtils.createSimpleLabel("Año"), "al r");
    panel.add(GuiUtils.setReadOnly(yearField), "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Empleado"), "al r");
    panel.add(employeeSelector, "span, growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Días"), "al r");
    panel.add(daysField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Suma de Salarios"), "al r");
    panel.add(salarySumField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Último SD"), "al r");
    panel.add(lastSdField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Último SDI"), "al r");
    panel.add(lastSdiField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Salario Mensual"), "al r");
    panel.add(monthlySalaryField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("PTU Último Año"), "al r");
    panel.add(ptuLastYearField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("PTU Penúltimo Año"), "al r");
    panel.add(ptuPenultimateField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("PTU Antepenúltimo Año"), "al r");
    panel.add(ptuAntepenultimateField, "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Tope Promedio Anual"), "al r");
    panel.add(GuiUtils.setReadOnly(topeAnnualField), "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Tope 3 Meses"), "al r");
    panel.add(GuiUtils.setReadOnly(tope3MonthsField), "growx, wrap");
    panel.add(GuiUtils.createSimpleLabel("Comentarios"), "al r");
    panel.add(commentsField, "span, growx, wrap 15");
    panel.add(createButtonBar(), "span, align center");
    daysField.addKeyListener(new SoloNumerosKeyListener());
    // Enter-focus order runs from the employee, through the amounts and comments, to OK, including
    // the two read-only cap fields.
    chainFocus(employeeSelector.getFocusTarget(), daysField);
    chainFocus(daysField, salarySumField);
    chainFocus(salarySumField, lastSdField);
    chainFocus(lastSdField, lastSdiField);
    chainFocus(lastSdiField, monthlySalaryField);
    chainFocus(monthlySalaryField, ptuLastYearField);
    chainFocus(ptuLastYearField, ptuPenultimateField);
    chainFocus(ptuPenultimateField, ptuAntepenultimateField);
    chainFocus(ptuAntepenultimateField, topeAnnualField);
    chainFocus(topeAnnualField, tope3MonthsField);
    chainFocus(tope3MonthsField, commentsField);
    chainFocus(commentsField, getOkButton());
    // This listener stays attached for every year, so editing the daily salary always updates the
    // monthly salary.
    lastSdField.addUserInputListener(field -> updateMonthlySalary());
    // Both lambdas are kept in fields so that load can remove the same instances it added; a fresh
    // lambda would not match and the listeners would pile up over repeated loads.
    averageUpdater = c -> updateAverage();
    ptuUpdater = c -> updateTope3Months();
    return panel;
  }

  /**
   * Example: a daily salary of 500.00 gives 500 × 30.4 = 15,200.00 per month. From 2021 on, the
   * three-month cap then becomes 45,600.00.
   */
  private void updateMonthlySalary() {
    final BigDecimal ultimoSd = CurrencyUtils.getAmount(this.lastSdField);
    // monthly salary = daily salary * 30.4 days
    this.monthlySalaryField.setValue(CurrencyUtils
        .roundMoney(NumericUtils.bgMuliply(ultimoSd, NumericUtils.newBg(30.4))));
    // The cap is refreshed here directly, so it follows the salary even when the monthly field was
    // filled by code rather than typed.
    if (year >= 2021) {
      updateTope3Months();
    }
  }

  /**
   * Only amounts above zero count toward the divisor, while all three are summed. For 12,000, 0
   * and 9,000 the count is 2 and the sum is 21,000, so the cap is 10,500.00.
   */
  private void updateAverage() {
    final BigDecimal ptuUltimo = CurrencyUtils.getAmount(this.ptuLastYearField);
    final BigDecimal ptuPenultimo = CurrencyUtils.getAmount(this.ptuPenultimateField);
    final BigDecimal ptuAntepenultimo = CurrencyUtils.getAmount(this.ptuAntepenultimateField);
    int count = 0;
    if (NumericUtils.gtZero(ptuUltimo)) {
      count++;
    }
    if (NumericUtils.gtZero(ptuPenultimo)) {
      count++;
    }
    if (NumericUtils.gtZero(ptuAntepenultimo)) {
      count++;
    }
    // With no positive amount the cap is zero, and the division by a zero count is never reached.
    if (count == 0) {
      this.topeAnnualField.setValue(NumericUtils.ZERO);
    } else {
      this.topeAnnualField.setValue(CurrencyUtils.roundMoney(NumericUtils.bgDivide(
          CurrencyUtils.sumAmounts(ptuUltimo, new BigDecimal[] { ptuPenultimo, ptuAntepenultimo }), count)));
    }
  }

  /**
   * The cap is three times the monthly salary, rounded to money.
   */
  private void updateTope3Months() {
    final BigDecimal salarioMensual = CurrencyUtils.getAmount(this.monthlySalaryField);
    this.tope3MonthsField
        .setValue(CurrencyUtils.roundMoney(NumericUtils.bgMuliply(salarioMensual, 3)));
  }

  /**
   * Returns the showAndConfirm result; a null dto starts a new record with an id of 0.
   */
  public boolean load(final int year, final IdentificacionPtuDto dto) {
    initLayout();
    this.year = year;
    this.identificacionId = dto != null ? dto.getId() : 0;
    yearField.setText(Integer.toString(year));
    if (dto != null) {
      // The employee is chosen by matching its id, and the loop stops at the first match.
      for (EmpleadoNominaDto e : employees) {
        if (e.getId() == dto.getEmpleadoId()) {
          employeeSelector.select(e);
          break;
        }
      }
      daysField.setText(Integer.toString(dto.getDias()));
      salarySumField.setValue(dto.getSalarios());
      lastSdField.setValue(dto.getUltimoSd());
      lastSdiField.setValue(dto.getUltimoSdi());
      monthlySalaryField.setValue(dto.getSalarioMensual());
      commentsField.setText(dto.getComentarios());
      // Editing locks the employee and puts the focus on the days field; a new record unlocks the
      // chooser and focuses it instead.
      employeeSelector.setEnabled(false);
      daysField.requestFocusInWindow();
    } else {
      employeeSelector.select(null);
      daysField.setText(null);
      salarySumField.setValue(NumericUtils.ZERO);
      lastSdField.setValue(NumericUtils.ZERO);
      lastSdiField.setValue(NumericUtils.ZERO);
      monthlySalaryField.setValue(NumericUtils.ZERO);
      commentsField.setText(null);
      employeeSelector.setEnabled(true);
      employeeSelector.getFocusTarget().requestFocusInWindow();
    }
    // The derived-field listeners are removed first so that each load attaches them at most once.
    monthlySalaryField.removeUserInputListener(ptuUpdater);
    ptuLastYearField.removeUserInputListener(averageUpdater);
    ptuPenultimateField.removeUserInputListener(averageUpdater);
    ptuAntepenultimateField.removeUserInputListener(averageUpdater);
    // Before 2021 the PTU amounts and both caps are blanked and made read-only, with no listeners.
    // From 2021 on they are loaded or zeroed, made editable, and the listeners are attached.
    if (year < 2021) {
      ptuLastYearField.setValue(null);
      ptuPenultimateField.setValue(null);
      ptuAntepenultimateField.setValue(null);
      topeAnnualField.setValue(null);
      tope3MonthsField.setValue(null);
      ptuLastYearField.setEditable(false);
      ptuPenultimateField.setEditable(false);
      ptuAntepenultimateField.setEditable(false);
    } else {
      ptuLastYearField.setValue(dto != null ? dto.getPtuPagadaUltimoAnio() : NumericUtils.ZERO);
      ptuPenultimateField.setValue(dto != null ? dto.getPtuPagadaPenultimoAnio() : NumericUtils.ZERO);
      ptuAntepenultimateField.setValue(dto != null ? dto.getPtuPagadaAntepenultimoAnio() : NumericUtils.ZERO);
      topeAnnualField.setValue(dto != null ? dto.getTopePtuPromedioAnual() : NumericUtils.ZERO);
      tope3MonthsField.setValue(dto != null ? dto.getTopePtuTresMeses() : NumericUtils.ZERO);
      ptuLastYearField.setEditable(true);
      ptuPenultimateField.setEditable(true);
      ptuAntepenultimateField.setEditable(true);
      monthlySalaryField.addUserInputListener(ptuUpdater);
      ptuLastYearField.addUserInputListener(averageUpdater);
      ptuPenultimateField.addUserInputListener(averageUpdater);
      ptuAntepenultimateField.addUserInputListener(averageUpdater);
    }
    return showAndConfirm();
  }

  public int getIdentificacionId() {
    return identificacionId;
  }

  @Override
  protected void onAccept() {
    // The year comes from the read-only field that load filled, not from the year field of this
    // object.
    final int ano = Integer.parseInt(yearField.getText());
    final EmpleadoNominaDto selected = employeeSelector.getSelected();
    int dias = 0;
    final BigDecimal salarios = CurrencyUtils.getAmount(this.salarySumField);
    final BigDecimal ultimoSd = CurrencyUtils.getAmount(this.lastSdField);
    final BigDecimal ultimoSdi = CurrencyUtils.getAmount(this.lastSdiField);
    final BigDecimal salarioMensual = CurrencyUtils.getAmount(this.monthlySalaryField);
    // These are read with getValue rather than getAmount, so they go to the DTO exactly as the
    // fields hold them.
    final BigDecimal ptuUltimo = (BigDecimal) ptuLastYearField.getValue();
    final BigDecimal ptuPenultimo = (BigDecimal) ptuPenultimateField.getValue();
    final BigDecimal ptuAntepenultimo = (BigDecimal) ptuAntepenultimateField.getValue();
    final BigDecimal topeAnual = (BigDecimal) topeAnnualField.getValue();
    final BigDecimal tope3Meses = (BigDecimal) tope3MonthsField.getValue();
    if (selected == null) {
      throw new RuntimeException("Seleccione un empleado");
    }
    // An empty or non-numeric entry leaves dias at 0, which the next check rejects.
    try {
      dias = Integer.parseInt(daysField.getText().trim());
    } catch (NumberFormatException e) {
    }
    // The days count, the salary sum and the monthly salary must be above zero, while the daily
    // salary and integrated daily salary may be zero. The first failed check throws and stops the
    // save.
    if (dias <= 0) {
      throw new RuntimeException("El número de dias debe ser mayor que cero");
    }
    if (NumericUtils.lteZero(salarios)) {
      throw new RuntimeException("El monto por salarios debe ser mayor que cero");
    }
    if (NumericUtils.ltZero(ultimoSd)) {
      throw new RuntimeException("El último salario diario debe ser igual o mayor que cero");
    }
    if (NumericUtils.ltZero(ultimoSdi)) {
      throw new RuntimeException("El último salario diario integrado debe ser igual o mayor que cero");
    }
    if (NumericUtils.lteZero(salarioMensual)) {
      throw new RuntimeException("El salario mensual debe ser mayor que cero");
    }
    final IdentificacionPtuDto ident = new IdentificacionPtuDto();
    ident.setId(this.identificacionId);
    ident.setAnio(ano);
    ident.setEmpleadoId(selected.getId());
    ident.setDias(dias);
    ident.setSalarios(salarios);
    ident.setUltimoSd(ultimoSd);
    ident.setUltimoSdi(ultimoSdi);
    ident.setSalarioMensual(salarioMensual);
    ident.setPtuPagadaUltimoAnio(ptuUltimo);
    ident.setPtuPagadaPenultimoAnio(ptuPenultimo);
    ident.setPtuPagadaAntepenultimoAnio(ptuAntepenultimo);
    ident.setTopePtuPromedioAnual(topeAnual);
    ident.setTopePtuTresMeses(tope3Meses);
    ident.setComentarios(StringUtils.trimToEmpty(commentsField.getText()));
    // A new record takes the id returned by saveIdentificacionPtu, which getIdentificacionId then
    // exposes.
    if (ident.getId() == 0) {
      this.identificacionId = service.saveIdentificacionPtu(ident);
    } else {
      service.updateIdentificacionPtu(ident);
    }
  }
}
