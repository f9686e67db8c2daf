/*
 * Builds a Swing dialog that records an employee's termination and proposes the settlement amounts
 * paid with it. The constructor stores the services, the employee and the last payroll
 * calculation. createContent builds the form, seeds salaries and the CFDI series, then calls
 * onFechaBajaChanged. That method finds the payroll period holding the termination date, computes
 * seniority and paid days, and calls recalculateFiniquito. recalculateFiniquito fills the
 * perception and deduction fields from vacation, attendance, holiday, roster, overtime and
 * savings-balance data. The shared fields periodo, vacations, vacationCalc and the balances carry
 * results between these steps. onConfirm validates the form, turns it into a CalculoFiniquitoDto
 * through buildFiniquitoDto, and saves or calculates it, keeping the returned id in calculoId.
 */
package com.belnovio.cofac.Con.payroll;

import static com.belnovio.common.util.FormatUtils.MillionNoDecimalsFormat;
import static com.belnovio.common.util.FormatUtils.TwoDigitsTwoDecimalsFormat;
import static com.belnovio.common.util.GuiUtils.createBigDecimal;
import static com.belnovio.common.util.GuiUtils.createButton;
import static com.belnovio.common.util.GuiUtils.createCheckBox;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.createTextField;
import static com.belnovio.common.util.LocalDateUtils.DayMonthFormat;
import static com.belnovio.common.util.LocalDateUtils.SimpleDateFormat;
import static com.belnovio.common.util.LocalDateUtils.fromLocalDate;
import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.lt;
import static com.belnovio.common.util.NumericUtils.newBg;
import static com.belnovio.common.util.NumericUtils.safeBg;

import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.AsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.RolAsistenciaDto;
import com.belnovio.cofac.dto.empresa.nominas.TiempoExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.dto.empresa.nominas.support.SaldoMovimientosNominaDtoSupport;
import com.belnovio.cofac.dto.global.fiscal.DiaFestivoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXHyperlink;
import org.json.JSONObject;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.payroll.period.DescriptionTextFormatter;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.ui.PojoComboPanel;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.aux.aux.labor.TerminationReason;
import com.belnovio.certs.ConstantsHolder;

/**
 * Extends FormDialog: createContent supplies the form and onConfirm handles acceptance. Each exit
 * that returns early from onConfirm first calls setKeepOpen(true). The hyperlink and button
 * actions, CalculoParams, AguinaldoDetailsDialog and SeveranceCalcTask are all built with this
 * dialog as an argument.
 */
public class TerminationPayrollDialog extends FormDialog {

  AppContext sessionContext;
  DataAccess payrollService;
  ReportService2 saldoService;
  GenericQuerier helper;
  CatalogoDao dataService;
  /**
   * Used only in onConfirm: saveCalculoFiniquito when no CFDI is generated, calculateFiniquito
   * otherwise.
   */
  RecordService finiquitoService;

  EmpleadoNominaDto employee;
  CalculoNominaDto lastCalculo;
  /**
   * End of the last calculated period or, with no calculation, the day before IMSS registration.
   * recalculateFiniquito fills fields only for termination dates on or after it. Example:
   * registration on March 1 2021 gives February 28 2021, so registration day itself already
   * qualifies.
   */
  LocalDate lastPeriodEnd;

  /**
   * Salary event at today's date, loaded in createContent; its four salary values seed the salary
   * fields once and are not reloaded when the termination date changes.
   */
  EventoSalarioDto salaryEvent;
  /**
   * Payroll period that contains the termination date and matches the employee's periodicity. It
   * is null when no period matches or the date is cleared, and runPreCalculo and onConfirm both
   * refuse to continue while it is null.
   */
  PeriodoNominaDto periodo;

  /**
   * Last termination date processed by onFechaBajaChanged; committing the same date again skips
   * the period lookup and the recalculation.
   */
  LocalDate lastSelectedDate;
  /**
   * Vacation records queried on each recalculation and updated in place with accrued values; the
   * vacation and prima detail tables display this same list, and it is null after the fields are
   * cleared.
   */
  List<VacacionesDto> vacations;
  /**
   * Aguinaldo parameters built by recalculateFiniquito and read by the aguinaldo details; null
   * after clearing, which disables the aguinaldo link.
   */
  CalculoParams vacationCalc;

  /**
   * Per-year cache of the first payroll CFDI for the employee with period number 60; an empty
   * Optional records that the year has none, so the query is not repeated for that year during the
   * dialog's life.
   */
  Map<Integer, Optional<CfdiNominaDto>> cfdiByYear;
  /**
   * Per-year cache of attendance records, from the later of January 1 and IMSS registration
   * through December 31, kept for the dialog's life.
   */
  Map<Integer, List<AsistenciaDto>> attendanceByYear;
  SaldoMovimientosNominaDtoSupport fondoSaldo;
  /**
   * First row of the savings fund and savings box balance queries; both are reset to null at the
   * start of each recalculation, so buildFiniquitoDto writes zero balances when nothing was
   * loaded.
   */
  SaldoMovimientosNominaDtoSupport cajaSaldo;

  JLabel lastCalcLabel;
  DatePickerField fechaBajaPicker;
  JLabel periodoLabel;
  PojoComboPanel<NamedDescription> motivoTable;
  JCheckBox modifyCheckBox;
  BigDecimalTextField salarioDiarioField;
  BigDecimalTextField factorIntegracionField;
  BigDecimalTextField salarioIntegradoField;
  BigDecimalTextField salarioBaseCotizacionField;
  BigDecimalTextField antiguedadField;
  /**
   * Plain text field written with ExcelFormat and read back as an integer by readIntField when the
   * DTO is built.
   */
  JTextField antiguedadSemanasField;

  /**
   * Toggling this re-runs recalculateFiniquito; when off, the settlement fields are cleared and
   * disabled, and onConfirm saves without calculating.
   */
  JCheckBox generateCfdiCheckBox;

  DatePickerField fechaPagoPicker;
  BigDecimalTextField diasNominaPendientesField;
  BigDecimalTextField diaSieteField;
  BigDecimalTextField diasTotalesField;
  JXHyperlink diasTotalesLink;
  BigDecimalTextField descansoTrabajadoField;
  BigDecimalTextField diasVacacionesField;
  JXHyperlink diasVacacionesLink;
  BigDecimalTextField diasPrimaField;
  JXHyperlink diasPrimaLink;
  BigDecimalTextField diasAguinaldoField;
  JXHyperlink diasAguinaldoLink;
  BigDecimalTextField diasHorasExtrasDoblesField;
  BigDecimalTextField horasExtrasDoblesField;
  BigDecimalTextField cajaAhorroField;
  BigDecimalTextField cajaAhorroInteresesField;
  BigDecimalTextField fondoAhorroEmpleadoField;
  BigDecimalTextField fondoAhorroPatronField;
  BigDecimalTextField fondoAhorroInteresesField;
  BigDecimalTextField premiosPuntualidadField;
  BigDecimalTextField premiosAsistenciaField;
  BigDecimalTextField bonoProductividadField;
  BigDecimalTextField valesDespensaField;
  BigDecimalTextField valesDespensaEfectivoField;
  BigDecimalTextField otrasPercepcionesField;
  BigDecimalTextField infonavitField;
  BigDecimalTextField fonacotField;
  BigDecimalTextField anticipoSalariosField;
  JCheckBox prestamosEmpresaCheckBox;
  JCheckBox prestamosFondoCheckBox;
  JCheckBox prestamosCajaCheckBox;
  BigDecimalTextField otrasDeduccionesField;
  JTextField serieField;

  /**
   * Id returned by the service in onConfirm; stays 0 until a confirmation stores one.
   */
  int calculoId;
  /**
   * Created on the first pre-calculation and reused afterwards, so its window and settings survive
   * between runs.
   */
  TextAreaDialog calculoDialog;
  /**
   * Set by runPreCalculo; once true, onConfirm no longer offers the pre-calculation prompt.
   */
  boolean preCalculoDone;

  public TerminationPayrollDialog(
      Window window,
      AppContext sessionContext,
      DataAccess payrollService,
      ReportService2 saldoService,
      GenericQuerier helper,
      CatalogoDao dataService,
      RecordService finiquitoService,
      EmpleadoNominaDto employee,
      CalculoNominaDto lastCalculo) {
    // Only state is set here; the form components are built later in createContent, which also
    // reads lastCalculo and lastPeriodEnd.
    super(window);
    this.sessionContext = sessionContext;
    this.payrollService = payrollService;
    this.saldoService = saldoService;
    this.helper = helper;
    this.dataService = dataService;
    this.finiquitoService = finiquitoService;
    this.employee = employee;
    this.lastCalculo = lastCalculo;
    // Example: with no calculation and IMSS registration on June 1, lastPeriodEnd is May 31.
    lastPeriodEnd =
        lastCalculo != null ? lastCalculo.getTermino() : employee.getFechaAltaImss().minusDays(1);
    // Both caches start empty for each dialog instance and are keyed by the termination date's
    // year.
    cfdiByYear = new HashMap<>();
    attendanceByYear = new HashMap<>();

    setTitle("Baja de Empleado");
    setFormTitle(
        employee.getNumero()
            + " : "
            + employee.getPersonaNombre()
            + " ("
            + employee.getPeriodicidad()
            + ")");
    // When hire date and IMSS registration coincide, one date is shown; otherwise both are listed.
    if (employee.getFechaIngreso().isEqual(employee.getFechaAltaImss())) {
      setFormDescription(
          "Fecha de Ingreso y Alta IMSS: " + employee.getFechaIngreso().format(SimpleDateFormat));
    } else {
      setFormDescription(
          String.format(
              "Fecha de Ingreso: %s, Alta IMSS: %s",
              employee.getFechaIngreso().format(SimpleDateFormat),
              employee.getFechaAltaImss().format(SimpleDateFormat)));
    }
  }

  @Override
  protected JComponent createContent() {
    // Looked up for today, not for the termination date.
    salaryEvent = dataService.findEventoSalarioPorFecha(employee.getId(), LocalDate.now());

    lastCalcLabel =
        createSimpleLabel(
            lastCalculo != null
                ? String.format(
                    "Año: %s, Periodo: %s, [%s -> %s]",
                    lastCalculo.getAnio(),
                    lastCalculo.getPeriodo(),
                    lastCalculo.getInicio().format(DayMonthFormat),
                    lastCalculo.getTermino().format(DayMonthFormat))
                : "No existen cálculos de nómina del empleado");
    fechaBajaPicker = new DatePickerField();
    // Termination dates can be chosen from IMSS registration up to six months ahead of today.
    fechaBajaPicker.getMonthView().setLowerBound(fromLocalDate(employee.getFechaAltaImss()));
    fechaBajaPicker.getMonthView().setUpperBound(fromLocalDate(LocalDate.now().plusMonths(6)));
    periodoLabel = createSimpleLabel();
    // Reason choices come from the TerminationReason catalog; onConfirm stores the chosen entry's
    // description.
    motivoTable =
        new PojoComboPanel<>(
            NamedDescription.class,
            TerminationReason.catalog.getEntries(),
            new PojoColumn[] {
              new DefaultPojoColumn("name", "Clave").setSize("50"),
              new DefaultPojoColumn("description", "Descripción").setSize("400")
            },
            new DescriptionTextFormatter(true));
    modifyCheckBox = createCheckBox("Modificar Información de Antigüedad y Salarios");

    salarioDiarioField = createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    factorIntegracionField = createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    salarioIntegradoField = createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    salarioBaseCotizacionField = createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    antiguedadField = createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
    antiguedadSemanasField = createTextField();

    generateCfdiCheckBox = createCheckBox("Calcular CFDI de Finiquito");
    fechaPagoPicker = new DatePickerField();
    // Payment date has only a lower bound; onConfirm additionally requires it to be on or after
    // the termination date.
    fechaPagoPicker.getMonthView().setLowerBound(fromLocalDate(employee.getFechaAltaImss()));
    diasNominaPendientesField = createBigDecimal(4, 3, ConstantsHolder.THREE_DECIMAL_FORMAT);
    diaSieteField = createBigDecimal(4, 3, ConstantsHolder.THREE_DECIMAL_FORMAT);
    diasTotalesField = createBigDecimal();
    diasTotalesLink = new JXHyperlink(new WhatIsThisAction(this));
    descansoTrabajadoField = createBigDecimal();
    diasVacacionesField = createBigDecimal(2, 2, TwoDigitsTwoDecimalsFormat);
    diasVacacionesLink = new JXHyperlink(new ShowDetailsAction2(this));
    diasPrimaField = createBigDecimal(2, 2, TwoDigitsTwoDecimalsFormat);
    diasPrimaLink = new JXHyperlink(new ShowDetailsAction(this));
    diasAguinaldoField = createBigDecimal(2, 2, TwoDigitsTwoDecimalsFormat);
    diasAguinaldoLink = new JXHyperlink(new ShowDetailsAction3(this));
    diasHorasExtrasDoblesField = createBigDecimal(10, 0, MillionNoDecimalsFormat);
    horasExtrasDoblesField = createBigDecimal(10, 0, MillionNoDecimalsFormat);
    cajaAhorroField = createBigDecimal();
    cajaAhorroInteresesField = createBigDecimal();
    fondoAhorroEmpleadoField = createBigDecimal();
    fondoAhorroPatronField = createBigDecimal();
    fondoAhorroInteresesField = createBigDecimal();
    premiosPuntualidadField = createBigDecimal();
    premiosAsistenciaField = createBigDecimal();
    bonoProductividadField = createBigDecimal();
    valesDespensaField = createBigDecimal();
    valesDespensaEfectivoField = createBigDecimal();
    otrasPercepcionesField = createBigDecimal();
    infonavitField = createBigDecimal();
    fonacotField = createBigDecimal();
    anticipoSalariosField = createBigDecimal();
    prestamosEmpresaCheckBox = createCheckBox("");
    prestamosFondoCheckBox = createCheckBox("");
    prestamosCajaCheckBox = createCheckBox("");
    otrasDeduccionesField = createBigDecimal();
    serieField = createTextField();

    // Salary and seniority start read-only, and the CFDI option starts on so the first
    // onFechaBajaChanged fills the settlement fields.
    modifyCheckBox.setSelected(false);
    generateCfdiCheckBox.setSelected(true);
    diasVacacionesLink.setText("ver detalles");
    diasPrimaLink.setText("ver detalles");
    diasAguinaldoLink.setText("ver detalles");
    // Salary fields keep these values unless the modify checkbox is used; buildFiniquitoDto copies
    // whatever they hold.
    salarioDiarioField.setValue(salaryEvent.getSalarioDiario());
    factorIntegracionField.setValue(salaryEvent.getFactorIntegracion());
    salarioIntegradoField.setValue(salaryEvent.getSalarioDiarioIntegrado());
    salarioBaseCotizacionField.setValue(salaryEvent.getSalarioBaseCotizacion());

    String clvSerieNominas = "__290__";
    String clvSerieNominasDefault = "__040__";
    String serieNominasEmpleado = employee.getCfdiSerie();
    // Only the placeholder series is replaced; any other employee series is shown unchanged.
    serieNominasEmpleado =
        resolveSerie(serieNominasEmpleado, clvSerieNominas, clvSerieNominasDefault);
    serieField.setText(serieNominasEmpleado);

    JPanel panel1 = new JPanel(new MigLayout("insets 10", "[]5[90!]15[][90!][100!][150, grow]"));
    panel1.add(createSimpleLabel("Último Cálculo"), "skip 2, al r, gapright 10");
    panel1.add(lastCalcLabel, "span 2, growx, wrap");
    panel1.add(createSimpleLabel("Fecha de Baja"));
    panel1.add(fechaBajaPicker, "growx");
    panel1.add(createSimpleLabel("Periodo de Baja"), "al r, gapright 10");
    panel1.add(periodoLabel, "span 2, growx, wrap");
    panel1.add(createSimpleLabel("Motivo de Baja"));
    panel1.add(motivoTable, "span 4, growx, wrap 3");

    panel1.add(modifyCheckBox, "span, align left, wrap");
    panel1.add(createSimpleLabel("Antigüedad"));
    panel1.add(antiguedadField, "growx");
    panel1.add(createSimpleLabel("Ant. en Semanas"));
    panel1.add(antiguedadSemanasField, "growx, wrap");
    panel1.add(createSimpleLabel("Salario Diario"));
    panel1.add(salarioDiarioField, "growx");
    panel1.add(createSimpleLabel("Salario Integrado"));
    panel1.add(salarioIntegradoField, "growx, wrap");
    panel1.add(createSimpleLabel("Factor Integración"));
    panel1.add(factorIntegracionField, "growx");
    panel1.add(createSimpleLabel("Sal. Base de Cotización"));
    panel1.add(salarioBaseCotizacionField, "growx, wrap 10");

    panel1.add(new JSeparator(JSeparator.HORIZONTAL), "span, growx, wrap");
    panel1.add(generateCfdiCheckBox, "span 2, align left");
    panel1.add(createSimpleLabel("Fecha de Pago"), "al r");
    panel1.add(fechaPagoPicker, "growx");
    panel1.add(createSimpleLabel("Serie del CFDI"), "al r");
    panel1.add(serieField, "w 50!, wrap 5");

    // Six columns: a perception label with three value columns, then a deduction label and its
    // value. Rows that carry a link in the third column use skip 1 instead of skip 2 so the
    // deduction label still lands in the fifth column.
    JPanel panel2 = new JPanel(new MigLayout("insets 0", "[]5[80!]5[80!]5[80!]30[]5[80!]"));
    DefaultComponentFactory componentFactory = DefaultComponentFactory.getInstance();
    JComponent component = componentFactory.createSeparator("Percepciones");
    panel2.add(component, "span 4, growx, al r");

    component = componentFactory.createSeparator("Deducciones");
    panel2.add(component, "span 2, growx, al r, wrap");
    panel2.add(createSimpleLabel("Días de Nómina Pendientes"), "al r");
    panel2.add(diasNominaPendientesField, "growx");
    panel2.add(createSimpleLabel("Infonavit (importe)"), "skip 2, al r");
    panel2.add(infonavitField, "growx, wrap");
    panel2.add(createSimpleLabel("Día Siete Pendiente"), "al r");
    panel2.add(diaSieteField, "growx");
    panel2.add(createSimpleLabel("Fonacot (importe)"), "skip 2, al r");
    panel2.add(fonacotField, "growx, wrap");

    panel2.add(createSimpleLabel("Días Totales Pagados (para IMSS e ISR)"), "al r");
    panel2.add(diasTotalesField, "growx");
    panel2.add(diasTotalesLink, "span 2, al l");
    panel2.add(createSimpleLabel("Anticipo de Salarios (importe)"), "al r");
    panel2.add(anticipoSalariosField, "growx, wrap");

    panel2.add(createSimpleLabel("Descanso Trabajado (importe)"), "al r");
    panel2.add(descansoTrabajadoField, "growx");
    panel2.add(createSimpleLabel("Descontar Prestamos de la Empresa"), "skip 2, al r");
    panel2.add(prestamosEmpresaCheckBox, "growx, wrap");

    panel2.add(createSimpleLabel("Días Pendientes de Vacaciones"), "al r");
    panel2.add(diasVacacionesField, "growx");
    panel2.add(diasVacacionesLink);
    panel2.add(createSimpleLabel("Descontar Prestamos del Fondo de Ahorro"), "skip 1, al r");
    panel2.add(prestamosFondoCheckBox, "growx, wrap");

    panel2.add(createSimpleLabel("Días Pendientes de Prima Vacacional"), "al r");
    panel2.add(diasPrimaField, "growx");
    panel2.add(diasPrimaLink);
    panel2.add(createSimpleLabel("Descontar Prestamos de la Caja de Ahorro"), "skip 1, al r");
    panel2.add(prestamosCajaCheckBox, "growx, wrap");

    panel2.add(createSimpleLabel("Días Pendientes de Aguinaldo"), "al r");
    panel2.add(diasAguinaldoField, "growx");
    panel2.add(diasAguinaldoLink);
    panel2.add(createSimpleLabel("Otras Deducciones (importe)"), "skip 1, al r");
    panel2.add(otrasDeduccionesField, "growx, wrap");
    panel2.add(createSimpleLabel("Horas"), "skip 1, al c");
    panel2.add(createSimpleLabel("Días"), "al c, wrap");

    panel2.add(createSimpleLabel("Horas Extras Dobles"), "al r");
    panel2.add(horasExtrasDoblesField, "growx");
    panel2.add(diasHorasExtrasDoblesField, "growx, wrap");

    panel2.add(createSimpleLabel("Empleado"), "skip 1, al c");
    panel2.add(createSimpleLabel("Empresa"), "al c");
    panel2.add(createSimpleLabel("Interés"), "al c, wrap");

    panel2.add(createSimpleLabel("Caja de Ahorro (importe)"), "al r");
    panel2.add(cajaAhorroField, "growx");
    panel2.add(cajaAhorroInteresesField, "skip 1, growx, wrap");
    panel2.add(createSimpleLabel("Fondo de Ahorro (importe)"), "al r");
    panel2.add(fondoAhorroEmpleadoField, "growx");
    panel2.add(fondoAhorroPatronField, "growx");
    panel2.add(fondoAhorroInteresesField, "growx, wrap");

    panel2.add(createSimpleLabel("Premios por Puntualidad (importe)"), "al r");
    panel2.add(premiosPuntualidadField, "growx, wrap");
    panel2.add(createSimpleLabel("Premios por Asistencia (importe)"), "al r");
    panel2.add(premiosAsistenciaField, "growx, wrap");
    panel2.add(createSimpleLabel("Bono por Productividad (importe)"), "al r");
    panel2.add(bonoProductividadField, "growx, wrap");
    panel2.add(createSimpleLabel("Vales de Despensa (importe)"), "al r");
    panel2.add(valesDespensaField, "growx, wrap");
    panel2.add(createSimpleLabel("Vales de Despensa en Efectivo (importe)"), "al r");
    panel2.add(valesDespensaEfectivoField, "growx, wrap");
    panel2.add(createSimpleLabel("Otras Percepciones (importe)"), "al r");
    panel2.add(otrasPercepcionesField, "growx, wrap");

    // The pre-calculation button and a 10-pixel strut are inserted at indexes 0 and 1, ahead of
    // the accept and cancel buttons.
    JPanel panel3 = this.createAcceptCancelPanel();
    panel3.add(createButton(new PreCalculateDismissalAction(this)), 0);
    panel3.add(Box.createHorizontalStrut(10), 1);

    panel1.add(SwingHelper.createScrollPane(panel2), "span, growx, wrap 15");
    panel1.add(panel3, "span, align center");

    // Both dates default to the end of the last calculated period, or today when there is none.
    // The editors are made read-only, so dates change only through the calendar.
    LocalDate bajaDate = lastCalculo != null ? lastCalculo.getTermino() : LocalDate.now();
    fechaBajaPicker.setLocalDate(bajaDate);
    fechaBajaPicker.getEditor().setEditable(false);
    fechaPagoPicker.setLocalDate(bajaDate);
    fechaPagoPicker.getEditor().setEditable(false);

    // Only the commit command triggers recalculation; other commands fired by the picker are
    // ignored.
    fechaBajaPicker.addActionListener(
        event -> {
          if ("datePickerCommit".equals(event.getActionCommand())) {
            onFechaBajaChanged();
          }
        });

    // The initial dates were set before this listener existed, so onFechaBajaChanged is called
    // directly; lastSelectedDate is still null, so it counts as a change and fills everything.
    modifyCheckBox.addActionListener(event -> setEditableFields());
    setEditableFields();
    generateCfdiCheckBox.addActionListener(event -> recalculateFiniquito());
    onFechaBajaChanged();

    // Enter moves focus in form order from the termination date through perceptions and
    // deductions, ending on the accept button.
    bindEnterNavigation(fechaBajaPicker, motivoTable.getTextField());
    bindEnterNavigation(motivoTable.getTextField(), fechaPagoPicker);
    bindEnterNavigation(fechaPagoPicker, serieField);
    bindEnterNavigation(serieField, diasNominaPendientesField);
    bindEnterNavigation(diasNominaPendientesField, diaSieteField);
    bindEnterNavigation(diaSieteField, diasVacacionesField);
    bindEnterNavigation(diasVacacionesField, diasPrimaField);
    bindEnterNavigation(diasPrimaField, diasAguinaldoField);
    bindEnterNavigation(diasAguinaldoField, horasExtrasDoblesField);
    bindEnterNavigation(horasExtrasDoblesField, diasHorasExtrasDoblesField);
    bindEnterNavigation(diasHorasExtrasDoblesField, cajaAhorroField);
    bindEnterNavigation(cajaAhorroField, cajaAhorroInteresesField);
    bindEnterNavigation(cajaAhorroInteresesField, fondoAhorroEmpleadoField);
    bindEnterNavigation(fondoAhorroEmpleadoField, fondoAhorroPatronField);
    bindEnterNavigation(fondoAhorroPatronField, fondoAhorroInteresesField);
    bindEnterNavigation(fondoAhorroInteresesField, premiosPuntualidadField);
    bindEnterNavigation(premiosPuntualidadField, premiosAsistenciaField);
    bindEnterNavigation(premiosAsistenciaField, bonoProductividadField);
    bindEnterNavigation(bonoProductividadField, valesDespensaField);
    bindEnterNavigation(valesDespensaField, valesDespensaEfectivoField);
    bindEnterNavigation(valesDespensaEfectivoField, otrasPercepcionesField);
    bindEnterNavigation(otrasPercepcionesField, infonavitField);
    bindEnterNavigation(infonavitField, fonacotField);
    bindEnterNavigation(fonacotField, anticipoSalariosField);
    bindEnterNavigation(anticipoSalariosField, prestamosEmpresaCheckBox);
    bindEnterNavigation(prestamosEmpresaCheckBox, prestamosFondoCheckBox);
    bindEnterNavigation(prestamosFondoCheckBox, prestamosCajaCheckBox);
    bindEnterNavigation(prestamosCajaCheckBox, otrasDeduccionesField);
    bindEnterNavigation(otrasDeduccionesField, getAcceptButton());

    return panel1;
  }

  /**
   * Returns the employee's series unless it is the placeholder text. In that case it uses the name
   * stored under the first key, and when that name is empty, the name found under the default key.
   */
  private String resolveSerie(String serieNominasEmpleado, String clvSerieNominas,
      String clvSerieNominasDefault) {
    String serieNominas = serieNominasEmpleado;
    if ("<Usar Predeterminado>".equals(serieNominas)) {
      serieNominas = dataService.nombrePorClave(clvSerieNominas);
      if (serieNominas.length() == 0) {
        serieNominas = payrollService.findNameToken(clvSerieNominasDefault);
      }
    }
    return serieNominas;
  }

  /**
   * Recomputes the period, seniority, paid days, period label and settlement fields when the
   * committed date differs from the last processed one. A cleared date resets the period and
   * seniority. The warning about dates before the last calculated period is checked on every call.
   */
  private void onFechaBajaChanged() {
    LocalDate fecha = fechaBajaPicker.getLocalDate();
    // The first call always counts as changed when a date exists, because lastSelectedDate starts
    // null.
    boolean changed =
        fecha != null && (lastSelectedDate == null || !LocalDateUtils.eq(fecha, lastSelectedDate));
    if (changed) {
      // A period must start on or before and end on or after the date, with the employee's
      // periodicity; dataService is asked first and payrollService only when that returns null.
      List<Filter> filters =
          CollectionUtils.toList(
              FilterFactory.lte("e.inicio", fecha),
              FilterFactory.gte("e.termino", fecha),
              FilterFactory.eq("e.periodicidad", employee.getPeriodicidad()));
      periodo = dataService.findPeriodoNomina(filters);
      if (periodo == null) {
        periodo = payrollService.findPeriodoNomina(filters);
      }
      // Seniority is full years plus the fraction since the last anniversary. The fraction counts
      // the anniversary day and divides by the length of the year starting at that anniversary.
      // Example: with 5 full years, anniversary March 10 2020 and termination June 15 2020,
      // 98 / 365 = 0.268, giving 5.27.
      int years = PayrollReport.yearsBetweenLocalDates(employee.getFechaIngreso(), fecha);
      LocalDate aniversario = employee.getFechaIngreso().plusYears(years);
      long diasDiferencia = ChronoUnit.DAYS.between(aniversario, fecha) + 1;
      long diasDelAño = ChronoUnit.DAYS.between(aniversario, aniversario.plusYears(1));
      BigDecimal partialYear = bgDivide(newBg(diasDiferencia), newBg(diasDelAño));
      BigDecimal antiguedad = bgAdd(newBg(years), partialYear);
      antiguedad = bgRound(antiguedad, 2);
      antiguedadField.setValue(antiguedad);
      // Weeks come from CfdiReportUtils and are shown with ExcelFormat; buildFiniquitoDto parses
      // this text as an integer.
      BigDecimal weeks = CfdiReportUtils.weeksBetween(employee.getFechaIngreso(), fecha);
      antiguedadSemanasField.setText(FormatUtils.ExcelFormat.format(weeks));
      // Recorded only after the values are computed, so recommitting this date skips the whole
      // block.
      lastSelectedDate = fecha;
      // Days paid for IMSS and ISR are counted as follows. When the period starts after the last
      // calculation, they run from period start through termination, inclusive. When the period
      // overlaps calculated days, they are zero. With no calculation, they run from the later of
      // period start and IMSS registration, as the pending days do. Example: a period starting
      // June 8 with termination on June 15 gives 8. If no
      // period is found, the field keeps its previous value.
      if (periodo != null) {
        if (lastCalculo != null) {
          if (LocalDateUtils.gt(periodo.getInicio(), lastCalculo.getTermino())) {
            long difference = ChronoUnit.DAYS.between(periodo.getInicio(), fecha) + 1;
            diasTotalesField.setValue(newBg(difference));
          } else {
            diasTotalesField.setValue(ZERO);
          }
        } else {
          LocalDate desde = LocalDateUtils.gt(employee.getFechaAltaImss(), periodo.getInicio())
              ? employee.getFechaAltaImss() : periodo.getInicio();
          long difference = ChronoUnit.DAYS.between(desde, fecha) + 1;
          diasTotalesField.setValue(newBg(difference));
        }
      }
    } else if (fecha == null) {
      periodo = null;
      antiguedadField.setValue(null);
      antiguedadSemanasField.setText(null);
      lastSelectedDate = null;
    }
    // diasTotalesField was set above before this call; when recalculateFiniquito takes its
    // clearing branch, that value is wiped too.
    if (changed) {
      String text = "No existen periodos configurados";
      if (periodo != null) {
        text =
            String.format(
                "Año: %s, Periodo: %s, [%s -> %s]",
                periodo.getAnio(),
                periodo.getPeriodo(),
                periodo.getInicio().format(DayMonthFormat),
                periodo.getTermino().format(DayMonthFormat));
      }
      periodoLabel.setText(text);
      recalculateFiniquito();
    }
    // Example: last calculation ending June 15 and termination June 10 shows this warning; June 10
    // is before lastPeriodEnd, so recalculateFiniquito will also have cleared the fields.
    if (fecha != null && lastCalculo != null && LocalDateUtils.lt(fecha, lastCalculo.getTermino())) {
      JOptionPane.showMessageDialog(
          this,
          "La fecha de baja es menor a la fecha de término del último periodo calculado para el empleado",
          "Mensaje",
          JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * Seniority and the four salary fields become editable together; onFechaBajaChanged still
   * overwrites seniority on each date change either way.
   */
  private void setEditableFields() {
    boolean editable = modifyCheckBox.isSelected();
    antiguedadField.setEditable(editable);
    antiguedadSemanasField.setEditable(editable);
    salarioDiarioField.setEditable(editable);
    factorIntegracionField.setEditable(editable);
    salarioIntegradoField.setEditable(editable);
    salarioBaseCotizacionField.setEditable(editable);
  }

  /**
   * Fills or clears every settlement field from the current checkbox, date and period. It loads
   * vacations, cached CFDI and attendance, and savings balances, and walks day by day from period
   * start to termination when the date passes lastPeriodEnd. It also accrues vacation and prima
   * days and derives the aguinaldo parameters into vacationCalc.
   */
  private void recalculateFiniquito() {
    boolean enabled = generateCfdiCheckBox.isSelected();
    LocalDate fecha = fechaBajaPicker.getLocalDate();
    // Reset first so balances from an earlier date never reach the JSON built in buildFiniquitoDto
    // when this run loads none.
    fondoSaldo = null;
    cajaSaldo = null;
    // Fields are filled only when all of these hold: the checkbox is on, a date and a period
    // exist, and the termination date is on or after the end of the last calculated period. Any
    // other case clears every field and sets vacations and vacationCalc to null; the vacation
    // detail views then show no rows, and the aguinaldo details link is disabled.
    if (enabled && fecha != null && periodo != null && LocalDateUtils.gte(fecha, lastPeriodEnd)) {
      // These stay zero when the termination date equals lastPeriodEnd, because the day-by-day
      // walk below runs only for later dates.
      BigDecimal diasPendientes = ZERO;
      BigDecimal diaSiete = ZERO;
      BigDecimal descansoTrabajado = ZERO;
      BigDecimal horasExtras = ZERO;
      BigDecimal diasHorasExtras = ZERO;
      // Vacation records for the employee's id and version, in ascending year, queried again on
      // every recalculation before the loop below writes into them.
      var vacacionesFilters =
          Filters.on()
              .eq("e.empleado_id", employee.getId())
              .eq("e.version", employee.getVersion())
              .get();
      var vacacionesOrder = Orders.on().asc("e.anio").get();
      vacations = dataService.findVacaciones(vacacionesFilters, vacacionesOrder, -1, -1);
      // Only the first returned CFDI is kept, wrapped in an Optional so a year without one is
      // cached as empty.
      if (!cfdiByYear.containsKey(fecha.getYear())) {
        var filters =
            Filters.on()
                .eq("e.empleado_id", employee.getId())
                .eq("cal.anio", fecha.getYear())
                .eq("cal.periodo", 60)
                .get();
        List<CfdiNominaDto> dtos = dataService.findCfdisNomina(filters, null, 1, -1);
        cfdiByYear.put(
            fecha.getYear(),
            Optional.ofNullable(dtos.size() > 0 ? dtos.get(0) : null));
      }
      // The end time 23:59:59 on December 31 lets the range include records from the whole last
      // day.
      if (!attendanceByYear.containsKey(fecha.getYear())) {
        LocalDate firstDay = LocalDate.of(fecha.getYear(), Month.JANUARY, 1);
        if (firstDay.isBefore(employee.getFechaAltaImss())) {
          firstDay = employee.getFechaAltaImss();
        }
        LocalDate lastDay = LocalDate.of(fecha.getYear(), Month.DECEMBER, 31);
        var filters =
            Filters.on()
                .eq("e.empleado_id", employee.getId())
                .bw("e.fecha", firstDay.atStartOfDay(), lastDay.atTime(23, 59, 59))
                .get();
        List<AsistenciaDto> dtos = dataService.findAsistencias(filters, null, -1, -1);
        attendanceByYear.put(fecha.getYear(), dtos);
      }
      // Both balance queries use the employee id; only the first row of each result is used, cast
      // to SaldoMovimientosNominaDtoSupport.
      List<?> fondoResults =
          saldoService.getSaldoMovimientosNomina("Fondo", "Todas", null, false, employee.getId());
      List<?> caResults =
          saldoService.getSaldoMovimientosNomina("Caja", "Todas", null, false, employee.getId());
      if (!fondoResults.isEmpty()) {
        fondoSaldo = (SaldoMovimientosNominaDtoSupport) fondoResults.get(0);
      }
      if (!caResults.isEmpty()) {
        cajaSaldo = (SaldoMovimientosNominaDtoSupport) caResults.get(0);
      }
      // Only a termination after lastPeriodEnd has uncalculated days to walk.
      if (LocalDateUtils.gt(fecha, lastPeriodEnd)) {
        // Holidays between period start and termination that either have no company or belong to
        // the session's company, turned into SimpleDateFormat strings so they match the per-day
        // keys.
        List<String> diasFestivos =
            payrollService
                .findDiasFestivos(
                    Filters.on()
                        .bw("e.fecha", periodo.getInicio(), fecha)
                        .or()
                        .isNull("e.empresaid")
                        .eq("e.empresaid", sessionContext.getEmpresaId())
                        .finish()
                        .get(),
                    null,
                    -1,
                    -1)
                .stream()
                .map(DiaFestivoDto::getFecha)
                .map(item -> item.format(SimpleDateFormat))
                .collect(Collectors.toList());
        // Same employee and date range filter, reused for the roster and overtime queries.
        var filters =
            Filters.on()
                .eq("e.empleado_id", employee.getId())
                .bw("e.fecha", periodo.getInicio(), fecha)
                .get();

        // Roster entries keyed by formatted date; Collectors.toMap without a merge function throws
        // IllegalStateException if two entries share a date, and the same holds for attendance
        // below.
        Map<String, RolAsistenciaDto> rolAsistencias =
            dataService.findRolesAsistencia(filters, null, -1, -1)
                .stream()
                .collect(Collectors.toMap((dto) -> dto.getFecha().format(SimpleDateFormat), dto -> dto));
        // Attendance comes from the year cache, narrowed to the period start through termination.
        Map<String, AsistenciaDto> asistencias =
            attendanceByYear.get(fecha.getYear()).stream()
                .filter(dto -> LocalDateUtils.bw(dto.getFecha(), periodo.getInicio(), fecha))
                .collect(Collectors.toMap((dto) -> dto.getFecha().format(SimpleDateFormat), dto -> dto));
        List<TiempoExtraDto> tiemposExtras = dataService.findTiemposExtra(filters, null, -1, -1);

        // Days before IMSS registration are not walked.
        LocalDate day = periodo.getInicio();
        if (day.isBefore(employee.getFechaAltaImss())) {
          day = employee.getFechaAltaImss();
        }
        // sdi holds the daily salary field's value, so an edited salary changes the worked-rest
        // amount.
        BigDecimal sdi = CfdiReportUtils.readFieldAmount(salarioDiarioField);
        List<DayOfWeek> diasDescanso = new ArrayList<>();
        // Weekly rest days are parsed from the employee's comma-separated day names; a roster
        // entry for a date overrides them below.
        String[] parts = StringUtils.split(employee.getDiaDescanso(), ",");
        for (String part : parts) {
          part = StringUtils.trim(part);
          diasDescanso.add(CfdiReportUtils.dayNameToDayOfWeek(part));
        }
        // Example: period Monday 8 to Sunday 14, termination Sunday 14, Sunday as rest day, no
        // attendance, roster or holidays. Monday to Saturday each default to AT and add a pending
        // day; Sunday becomes DE and is skipped, giving 6 pending days.
        while (LocalDateUtils.lte(day, fecha)) {
          String key = SimpleDateFormat.format(day);
          RolAsistenciaDto rol = rolAsistencias.get(key);
          // A roster entry for the day decides rest; otherwise the weekly rest days do.
          boolean descanso =
              rol != null ? rol.isDescanso() : diasDescanso.contains(day.getDayOfWeek());
          boolean festivo = diasFestivos.contains(key);
          // An attendance record's type wins, even on rest days; without one, a rest day or
          // holiday becomes DE and any other day AT.
          String tipo = "AT";
          if (asistencias.containsKey(key)) {
            AsistenciaDto dto = asistencias.get(key);
            tipo = dto.getTipo();
          } else if (descanso || festivo) {
            tipo = "DE";
          }
          if ("FA".equals(tipo)
              || "IE".equals(tipo)
              || "IR".equals(tipo)
              || "IM".equals(tipo)
              || "IL".equals(tipo)) {
            // faltas e incapacidades no suman días
          } else if ("DE".equals(tipo) && festivo) {
            // A rest-type day that falls on a holiday still counts as a payroll day.
            diasPendientes = bgAdd(diasPendientes, ONE);
          } else if ("DE".equals(tipo) && !festivo) {
            // The increment must happen here because continue skips the one at the end of the
            // loop.
            day = day.plusDays(1);
            continue;
          } else if (festivo || descanso) {
            // A day worked on a rest day or holiday adds twice the daily salary; example: salary
            // 400 adds 800 for that day.
            descansoTrabajado = bgAdd(descansoTrabajado, bgMuliply(sdi, 2));
            // un día festivo que no es de descanso cuenta como día de nómina
            if (festivo && !descanso) {
              diasPendientes = bgAdd(diasPendientes, ONE);
            }
          } else {
            // Any other attendance type on an ordinary day counts as a payroll day.
            diasPendientes = bgAdd(diasPendientes, ONE);
          }
          day = day.plusDays(1);
        }
        // Day seven is the sixth part of pending days, rounded to two places: 3 days give 0.50, 6
        // give 1.00, 7 give 1.17.
        if (gtZero(diasPendientes)) {
            diaSiete = bgDivide(diasPendientes, 6);
            diaSiete = bgRound(diaSiete, 2);
        }
        // Overtime hours are summed over all rows, and the day count is the number of rows, one
        // per overtime record.
        horasExtras =
            tiemposExtras.stream()
                .map(TiempoExtraDto::getHoras)
                .reduce(ZERO, (acc, item) -> bgAdd(acc, item));
        diasHorasExtras = newBg(tiemposExtras.size());
      }
      BigDecimal diasVacaciones = ZERO;
      BigDecimal diasPrima = ZERO;
      // Records come in ascending year. After the first record whose anniversary is past the
      // termination date, each later record has its accrued days zeroed before its own check. A
      // later record whose previous anniversary is also past the date recomputes to zero days.
      boolean update = false;
      for (VacacionesDto dto : vacations) {
        if (update) {
          dto.setDiasDevengados(ZERO);
        }
        // An anniversary after the termination date marks a year still being earned. Accrued days
        // are the days since the previous anniversary (start day excluded, none if that is also
        // after the termination date) times the year's
        // vacation days, over 365, rounded to two places. For 146 days and 12 vacation days that
        // is 146 × 12 / 365 = 4.80. Prima days are the record's prima percentage of that amount.
        // The values are written into the records held in vacations, which the detail tables show.
        if (LocalDateUtils.gt(dto.getFechaAniversario(), fecha)) {
          LocalDate aniversario = dto.getFechaAniversario().minusYears(1);
          int dias = Math.max(0, (int) ChronoUnit.DAYS.between(aniversario, fecha));
          BigDecimal ganados = bgDivide(bgMuliply(newBg(dias), dto.getDiasVacaciones()), 365);
          ganados = bgRound(ganados, 2);
          BigDecimal ganadosPrima = bgAmountOfPercent(ganados, dto.getPrima());
          ganadosPrima = bgRound(ganadosPrima, 2);
          dto.setDiasTranscurridos(dias);
          dto.setDiasDevengados(ganados);
          dto.setDiasDevengadosPrima(ganadosPrima);
          update = true;
        }
        // Each record's pending vacation and prima days come from its accrued and paid values
        // through bgDel, and are summed over every record, past years included.
        BigDecimal dias = bgDel(dto.getDiasDevengados(), dto.getDiasPagados());
        diasVacaciones = bgAdd(diasVacaciones, dias);
        dias = bgDel(dto.getDiasDevengadosPrima(), dto.getDiasPagadosPrima());
        diasPrima = bgAdd(diasPrima, dias);
      }
      // CalculoParams fields hold these values: fecha is the start date, anios the length of that
      // start date's year (365 or 366), meses the days from start to termination, dias the count
      // of FA, FG and PS rows, and diasLaborados the count of IE rows. salario holds the aguinaldo
      // days earned.
      vacationCalc = new CalculoParams(this);
      // Start is January 1 of the termination year, or the hire date when that is later.
      vacationCalc.fecha = LocalDate.of(fecha.getYear(), Month.JANUARY, 1);
      if (LocalDateUtils.gt(employee.getFechaIngreso(), vacationCalc.fecha)) {
        vacationCalc.fecha = employee.getFechaIngreso();
      }
      List<AsistenciaDto> asistenciaList = attendanceByYear.get(fecha.getYear());
      vacationCalc.anios = vacationCalc.fecha.lengthOfYear();
      // Days counted inclusively; example: January 1 to March 31 of a non-leap year gives 90.
      vacationCalc.meses = (int) ChronoUnit.DAYS.between(vacationCalc.fecha, fecha) + 1;
      // Both counts cover every cached attendance row for the year.
      vacationCalc.dias = (int)asistenciaList.stream().filter((detail) -> "FA".equals(detail.getTipo()) || "FG".equals(detail.getTipo()) || "PS".equals(detail.getTipo())).count();
      vacationCalc.diasLaborados = (int)asistenciaList.stream().filter((detail) -> "IE".equals(detail.getTipo())).count();
      // Example: 90 days, 2 FA rows, no IE rows and 15 aguinaldo days give 88 × 15 / 365 = 3.62;
      // the divisor is a fixed 365 whatever anios holds.
      vacationCalc.salario = bgMuliply(newBg(vacationCalc.meses - vacationCalc.dias - vacationCalc.diasLaborados), employee.getDiasAguinaldo());
      vacationCalc.salario = bgDivide(vacationCalc.salario, 365);
      vacationCalc.salario = bgRound(vacationCalc.salario, 2);
      JSONObject extra = VentaJsonUtils.parseJsonOrEmpty(employee.getExtra());
      // When the employee's extra JSON has a sustitucion object whose an_agu matches the
      // termination year, its dap value is deducted from the aguinaldo days. A sustitucion object
      // without an_agu makes getInt throw JSONException.
      if (extra.has("sustitucion") && extra.getJSONObject("sustitucion").getInt("an_agu") == fecha.getYear()) {
         vacationCalc.salarioDiario = extra.getJSONObject("sustitucion").getBigDecimal("dap");
      } else {
         vacationCalc.salarioDiario = ZERO;
      }
      // The aguinaldo shown is salario less salarioDiario through bgDel. It drops to zero when the
      // year already has the cached CFDI with period number 60.
      vacationCalc.monto = bgDel(vacationCalc.salario, vacationCalc.salarioDiario);
      vacationCalc.calculado = cfdiByYear.get(fecha.getYear()).isPresent();
      if (vacationCalc.calculado) {
         vacationCalc.monto = ZERO;
      }

      // The payment date is reset to the termination date on every recalculation, replacing any
      // earlier choice.
      fechaPagoPicker.setLocalDate(fecha);
      diasNominaPendientesField.setValue(diasPendientes);
      diaSieteField.setValue(diaSiete);
      descansoTrabajadoField.setValue(descansoTrabajado);
      diasVacacionesField.setValue(diasVacaciones);
      diasPrimaField.setValue(diasPrima);
      diasAguinaldoField.setValue(vacationCalc.monto);
      horasExtrasDoblesField.setValue(horasExtras);
      diasHorasExtrasDoblesField.setValue(diasHorasExtras);
      // Savings fields take the loaded employee and company balances. Interest and all manually
      // entered amounts are reset to zero each time, so edits are lost when the date or checkbox
      // changes. The loan checkboxes keep their state in this branch.
      cajaAhorroField.setValue(cajaSaldo != null ? cajaSaldo.getSaldoEmpleado() : ZERO);
      cajaAhorroInteresesField.setValue(ZERO);
      fondoAhorroEmpleadoField.setValue(fondoSaldo != null ? fondoSaldo.getSaldoEmpleado() : ZERO);
      fondoAhorroPatronField.setValue(fondoSaldo != null ? fondoSaldo.getSaldoEmpresa() : ZERO);
      fondoAhorroInteresesField.setValue(ZERO);
      premiosPuntualidadField.setValue(ZERO);
      premiosAsistenciaField.setValue(ZERO);
      bonoProductividadField.setValue(ZERO);
      valesDespensaField.setValue(ZERO);
      valesDespensaEfectivoField.setValue(ZERO);
      otrasPercepcionesField.setValue(ZERO);
      infonavitField.setValue(ZERO);
      fonacotField.setValue(ZERO);
      anticipoSalariosField.setValue(ZERO);
      otrasDeduccionesField.setValue(ZERO);
    } else {
      // Clearing also unchecks the three loan checkboxes and empties diasTotalesField, which only
      // onFechaBajaChanged sets again.
      vacations = null;
      vacationCalc = null;
      diasNominaPendientesField.setValue(null);
      diaSieteField.setValue(null);
      diasTotalesField.setValue(null);
      descansoTrabajadoField.setValue(null);
      diasVacacionesField.setValue(null);
      diasPrimaField.setValue(null);
      diasAguinaldoField.setValue(null);
      horasExtrasDoblesField.setValue(null);
      diasHorasExtrasDoblesField.setValue(null);
      cajaAhorroField.setValue(null);
      cajaAhorroInteresesField.setValue(null);
      fondoAhorroEmpleadoField.setValue(null);
      fondoAhorroPatronField.setValue(null);
      fondoAhorroInteresesField.setValue(null);
      premiosPuntualidadField.setValue(null);
      premiosAsistenciaField.setValue(null);
      bonoProductividadField.setValue(null);
      valesDespensaField.setValue(null);
      valesDespensaEfectivoField.setValue(null);
      otrasPercepcionesField.setValue(null);
      infonavitField.setValue(null);
      fonacotField.setValue(null);
      anticipoSalariosField.setValue(null);
      prestamosEmpresaCheckBox.setSelected(false);
      prestamosFondoCheckBox.setSelected(false);
      prestamosCajaCheckBox.setSelected(false);
      otrasDeduccionesField.setValue(null);
    }

    // Enabled state follows the checkbox alone, so with it on the fields stay editable even after
    // being cleared. The aguinaldo details link follows vacationCalc.
    diasNominaPendientesField.setEnabled(enabled);
    diaSieteField.setEnabled(enabled);
    diasTotalesField.setEnabled(enabled);
    descansoTrabajadoField.setEnabled(enabled);
    diasVacacionesField.setEnabled(enabled);
    diasVacacionesLink.setEnabled(enabled);
    diasPrimaField.setEnabled(enabled);
    diasPrimaLink.setEnabled(enabled);
    diasAguinaldoField.setEnabled(enabled);
    diasAguinaldoLink.setEnabled(vacationCalc != null);
    horasExtrasDoblesField.setEnabled(enabled);
    diasHorasExtrasDoblesField.setEnabled(enabled);
    cajaAhorroField.setEnabled(enabled);
    cajaAhorroInteresesField.setEnabled(enabled);
    fondoAhorroEmpleadoField.setEnabled(enabled);
    fondoAhorroPatronField.setEnabled(enabled);
    fondoAhorroInteresesField.setEnabled(enabled);
    premiosPuntualidadField.setEnabled(enabled);
    premiosAsistenciaField.setEnabled(enabled);
    bonoProductividadField.setEnabled(enabled);
    valesDespensaField.setEnabled(enabled);
    valesDespensaEfectivoField.setEnabled(enabled);
    otrasPercepcionesField.setEnabled(enabled);
    infonavitField.setEnabled(enabled);
    fonacotField.setEnabled(enabled);
    anticipoSalariosField.setEnabled(enabled);
    prestamosEmpresaCheckBox.setEnabled(enabled);
    prestamosFondoCheckBox.setEnabled(enabled);
    prestamosCajaCheckBox.setEnabled(enabled);
    otrasDeduccionesField.setEnabled(enabled);
    // The series field follows the checkbox as well.
    serieField.setEnabled(enabled);
  }

  /**
   * Shows the dialog and returns its result; after a true result, getCalculoId holds the saved
   * calculation's id.
   */
  public boolean isAccepted() {
    return showDialog();
  }

  /**
   * Remains 0 unless onConfirm stored an id.
   */
  public int getCalculoId() {
    return calculoId;
  }

  /**
   * Reads every settlement field, checks it when a CFDI is requested and checks the overtime
   * pairing in all cases. It copies employee, dates, period, reason, salaries and seniority into a
   * CalculoFiniquitoDto, and puts all amounts and loan choices into a JSON string in parametros.
   * Any broken rule throws a RuntimeException with a Spanish message. It expects periodo and the
   * reason to be set, which onConfirm checks first.
   */
  protected CalculoFiniquitoDto buildFiniquitoDto() {
    BigDecimal diasNominaPendientes = readBigDecimal(diasNominaPendientesField);
    BigDecimal diaSietePendiente = readBigDecimal(diaSieteField);
    BigDecimal diasNominaTotales = readBigDecimal(diasTotalesField);
    BigDecimal descansoTrabajado = readBigDecimal(descansoTrabajadoField);
    BigDecimal diasVacaciones = readBigDecimal(diasVacacionesField);
    BigDecimal diasPrimaVacacional = readBigDecimal(diasPrimaField);
    BigDecimal diasAguinaldo = readBigDecimal(diasAguinaldoField);
    BigDecimal diasHorasExtrasDobles = readBigDecimal(diasHorasExtrasDoblesField);
    BigDecimal horasExtrasDobles = readBigDecimal(horasExtrasDoblesField);
    BigDecimal cajaAhorro = readBigDecimal(cajaAhorroField);
    BigDecimal cajaAhorroIntereses = readBigDecimal(cajaAhorroInteresesField);
    BigDecimal fondoAhorroEmpleado = readBigDecimal(fondoAhorroEmpleadoField);
    BigDecimal fondoAhorroPatron = readBigDecimal(fondoAhorroPatronField);
    BigDecimal fondoAhorroIntereses = readBigDecimal(fondoAhorroInteresesField);
    BigDecimal premiosPuntualidad = readBigDecimal(premiosPuntualidadField);
    BigDecimal premiosAsistencia = readBigDecimal(premiosAsistenciaField);
    BigDecimal bonoProductividad = readBigDecimal(bonoProductividadField);
    BigDecimal valesDespensa = readBigDecimal(valesDespensaField);
    BigDecimal valesDespensaEfectivo = readBigDecimal(valesDespensaEfectivoField);
    BigDecimal otrasPercepciones = readBigDecimal(otrasPercepcionesField);

    // The all-zero check covers only perceptions; deductions, total paid days and overtime hours
    // are not part of it.
    if (generateCfdiCheckBox.isSelected()) {
      boolean percepcionesVacias =
          eqZero(diasNominaPendientes)
              && eqZero(diaSietePendiente)
              && eqZero(descansoTrabajado)
              && eqZero(diasVacaciones)
              && eqZero(diasVacaciones)
              && eqZero(diasPrimaVacacional)
              && eqZero(diasAguinaldo)
              && eqZero(diasHorasExtrasDobles)
              && eqZero(cajaAhorro)
              && eqZero(cajaAhorroIntereses)
              && eqZero(fondoAhorroEmpleado)
              && eqZero(fondoAhorroPatron)
              && eqZero(fondoAhorroIntereses)
              && eqZero(premiosPuntualidad)
              && eqZero(premiosAsistencia)
              && eqZero(bonoProductividad)
              && eqZero(valesDespensa)
              && eqZero(valesDespensaEfectivo)
              && eqZero(otrasPercepciones);
      if (percepcionesVacias) {
        throw new RuntimeException("Todas las percepciones son cero");
      }

      // Total paid days must match pending days plus day seven. Example: 6 pending days and day
      // seven 1.00 allow totals from 6 to 7; 8 is rejected, as the help text's case of 6 days, 1
      // day seven and 7 for IMSS shows.
      if (eqZero(diasNominaPendientes)) {
        if (gtZero(diaSietePendiente)) {
          throw new RuntimeException("El Dia Siete Pendiente debe ser 0 ya que no existen Dias de Nómina Pendientes");
        } else if (gtZero(diasNominaTotales)) {
          throw new RuntimeException("Los Dias Totales Pagados deben ser 0 ya que no existen Dias de Nómina Pendientes");
        } 
      } else {
        if (lt(diasNominaTotales, diasNominaPendientes)) {
          throw new RuntimeException("Los Dias Totales Pagados deben ser igual o mayor Días de Nómina Pendientes");
        }

        BigDecimal diasTotales = bgAdd(diasNominaPendientes, bgRound(diaSietePendiente, 0, 0));
        if (gt(diasNominaTotales, diasTotales)) {
          throw new RuntimeException(
              "Los Dias Totales Pagados no deben ser mayor a " + diasTotales.intValue());
        }
      }
    }

    // Overtime hours and overtime days must be given together; this holds whether or not a CFDI is
    // generated.
    if (gtZero(diasHorasExtrasDobles) && eqZero(horasExtrasDobles)) {
      throw new RuntimeException(
          "Debe indicar las horas extras realizadas cuando indica el número de días laborados con horas extras");
    }
    if (gtZero(horasExtrasDobles) && eqZero(diasHorasExtrasDobles)) {
      throw new RuntimeException(
          "Debe indicar el número de días laborados con horas extras cuando proporciona el número de horas extras");
    }

    CalculoFiniquitoDto finiquito = new CalculoFiniquitoDto();
    finiquito.setEmpleadoId(employee.getId());
    finiquito.setEmpleadoNumero(employee.getNumero());
    finiquito.setPersonaId(employee.getPersonaId());
    finiquito.setPersonaNombre(employee.getPersonaNombre());
    finiquito.setFechaBaja(fechaBajaPicker.getLocalDate());
    finiquito.setFechaPago(fechaPagoPicker.getLocalDate());
    // Year, number and periodicity come from the period containing the termination date, not from
    // the last calculation.
    finiquito.setAnio(periodo.getAnio());
    finiquito.setPeriodo(periodo.getPeriodo());
    finiquito.setPeriodicidad(periodo.getPeriodicidad());
    finiquito.setMotivo(motivoTable.getValue().getDescription());
    finiquito.setSalarioDiario(salarioDiarioField.getValue());
    finiquito.setFactorIntegracion(factorIntegracionField.getValue());
    finiquito.setSalarioDiarioIntegrado(salarioIntegradoField.getValue());
    finiquito.setSalarioBaseCotizacion(salarioBaseCotizacionField.getValue());
    finiquito.setAntiguedad(antiguedadField.getValue());
    // Throws if the weeks text is not a whole number.
    finiquito.setAntiguedadEnSemanas(readIntField(antiguedadSemanasField));
    finiquito.setGenerarCfdi(generateCfdiCheckBox.isSelected());
    // Paid days are the pending payroll days, not the total paid days used for IMSS and ISR.
    finiquito.setDiasPagados(diasNominaPendientes);
    finiquito.setSerie(StringUtils.trimToEmpty(serieField.getText()));

    // Besides the entered amounts, the parameters carry the loaded savings balances separately,
    // zero when no balance row was loaded; they can differ from the edited fields.
    JSONObject json = new JSONObject();
    json.put("DiasNominaPendientes", diasNominaPendientes);
    json.put("DiaSietePendientes", diaSietePendiente);
    json.put("DiasNominaTotales", diasNominaTotales);
    json.put("DescansoTrabajado", descansoTrabajado);
    json.put("DiasVacaciones", diasVacaciones);
    json.put("DiasPrimaVacacional", diasPrimaVacacional);
    json.put("DiasAguinaldo", diasAguinaldo);
    json.put("DiasHorasExtrasDobles", diasHorasExtrasDobles);
    json.put("HorasExtrasDobles", horasExtrasDobles);
    json.put("CajaAhorro", cajaAhorro);
    json.put("CajaAhorroIntereses", cajaAhorroIntereses);
    json.put("CajaAhorroSaldo", cajaSaldo != null ? cajaSaldo.getSaldoEmpleado() : ZERO);
    json.put("FondoAhorroEmpleado", fondoAhorroEmpleado);
    json.put("FondoAhorroPatron", fondoAhorroPatron);
    json.put("FondoAhorroIntereses", fondoAhorroIntereses);
    json.put("FondoAhorroEmpleadoSaldo", fondoSaldo != null ? fondoSaldo.getSaldoEmpleado() : ZERO);
    json.put("FondoAhorroEmpresaSaldo", fondoSaldo != null ? fondoSaldo.getSaldoEmpresa() : ZERO);
    json.put("PremiosPuntualidad", premiosPuntualidad);
    json.put("PremiosAsistencia", premiosAsistencia);
    json.put("BonoProductividad", bonoProductividad);
    json.put("ValesDespensa", valesDespensa);
    json.put("ValesDespensaEfectivo", valesDespensaEfectivo);
    json.put("OtrasPercepciones", otrasPercepciones);
    json.put("Infonavit", readBigDecimal(infonavitField));
    json.put("Fonacot", readBigDecimal(fonacotField));
    json.put("AnticipoSalarios", readBigDecimal(anticipoSalariosField));
    json.put("IncluirPrestamosEmpresa", prestamosEmpresaCheckBox.isSelected());
    json.put("IncluirPrestamosFondo", prestamosFondoCheckBox.isSelected());
    json.put("IncluirPrestamosCaja", prestamosCajaCheckBox.isSelected());
    json.put("OtrasDeducciones", readBigDecimal(otrasDeduccionesField));
    finiquito.setParametros(json.toString());
    return finiquito;
  }

  /**
   * Blank text gives 0. Integer.parseInt accepts only an optional sign and digits, so text such as
   * 12.5 or 1,200 raises the RuntimeException that names the text.
   */
  private int readIntField(JTextField field) {
    String text = StringUtils.trimToEmpty(field.getText());
    int value = 0;
    if (text.length() > 0) {
      try {
        value = Integer.parseInt(text);
      } catch (NumberFormatException e) {
        throw new RuntimeException("El valor no es un número entero: " + text);
      }
    }
    return value;
  }

  private BigDecimal readBigDecimal(BigDecimalTextField field) {
    return safeBg(field.getValue());
  }

  /**
   * Shows an HTML message explaining day seven and IMSS days; its example of 6 pending days, 1 day
   * seven and 7 total matches the limits buildFiniquitoDto enforces.
   */
  final void showDiasHelp() {
    StringBuilder text = new StringBuilder();
    text.append("<html>");
    text.append(
        "Son los días efectivamente trabajados por el empleado que aplican para el pago del IMSS.");
    text.append(
        "<br>Si un empleado trabaja de lunes a miércoles y lo despiden, tiene derecho 3/6 del día de descanso o día siete,");
    text.append(
        "<br>es decir 3 días de nómina y 0.5 del dia siete, sin embargo este día no aplica para el pago del IMSS.");
    text.append(
        "<br>Por otro lado si el empleado traba de lunes a domingo y lo despiden, éste ultimo día domingo no debió trabajar");
    text.append(
        "<br>por ser su día de descanso, sin embargo ya que la relación laboral duró hasta este día, si aplica para el pago del IMSS,");
    text.append(
        "<br>en este caso su desgloce de nómina debe decir 6 días de nóminas pendientes, 1 día siete y total de días para IMSS de 7.");
    text.append("</html>");
    JOptionPane.showMessageDialog(this, text.toString(), "Mensaje", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Lists the vacation records with their accrued and paid days, showing the values
   * recalculateFiniquito wrote into the vacations list.
   */
  final void showVacacionesTable() {
    PojoColumn[] columns =
        new PojoColumn[] {
          new DefaultPojoColumn(
                  "fechaAniversario",
                  "Aniversario",
                  "La fecha de aniversario en el año",
                  CellRendererFactory.of(SimpleDateFormat)),
          new DefaultPojoColumn("anio", "Año"),
          new DefaultPojoColumn("antiguedadAniversario", "Antigüedad", "Años de antigüedad al aniversario"),
          new DefaultPojoColumn("diasVacaciones", "Días", "Días de vacaciones que corresponden según la antigüedad"),
          new DefaultPojoColumn("diasTranscurridos", "Transcurridos", "Dias calendario transcurridos desde el aniversario anterior"),
          new DefaultPojoColumn(
                  "diasDevengados",
                  "Ganados",
                  "Días de vacaciones ganados según los días calendario transcurridos",
                  CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
          new DefaultPojoColumn("diasPagados", "Pagados", "Días pagados en recibos de nómina", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        };
    PojoTable table = new PojoTable(VacacionesDto.class, columns, false, true);
    table.getPreferredScrollableViewportSize().setSize(100, 50);
    SingleTableDialog dialog = new SingleTableDialog(this, table);
    dialog.setTitle("Registros de Vacaciones");
    dialog.setFormTitle(employee.getNumero() + " : " + employee.getPersonaNombre());
    dialog.setFormDescription(
        "Fecha Alta IMSS: " + employee.getFechaAltaImss().format(SimpleDateFormat));
    dialog.buildLayout();
    dialog.setSize(800, 400);
    dialog.showWithItems(vacations);
  }

  /**
   * Same records as the vacation table, with the prima percentage and accrued and paid prima days.
   */
  final void showPrimaTable() {
    PojoColumn[] columns =
        new PojoColumn[] {
          new DefaultPojoColumn(
                  "fechaAniversario",
                  "Aniversario",
                  "La fecha de aniversario en el año",
                  CellRendererFactory.of(SimpleDateFormat)),
          new DefaultPojoColumn("anio", "Año"),
          new DefaultPojoColumn("antiguedadAniversario", "Antigüedad", "Años de antigüedad al aniversario"),
          new DefaultPojoColumn("diasVacaciones", "Días", "Días de vacaciones que corresponden según la antigüedad"),
          new DefaultPojoColumn("prima", "Prima", "Porcentaje de prima vacacional otorgada", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
          new DefaultPojoColumn("diasTranscurridos", "Transcurridos", "Dias calendario transcurridos desde el aniversario anterior"),
          new DefaultPojoColumn(
                  "diasDevengadosPrima",
                  "Ganados",
                  "Días de prima vacacional ganados según los días calendario transcurridos",
                  CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
          new DefaultPojoColumn("diasPagadosPrima", "Pagados", "Días pagados en recibos de nómina", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))
        };
    PojoTable table = new PojoTable(VacacionesDto.class, columns, false, true);
    table.getPreferredScrollableViewportSize().setSize(100, 50);
    SingleTableDialog dialog = new SingleTableDialog(this, table);
    dialog.setTitle("Registros de Prima Vacacional");
    dialog.setFormTitle(employee.getNumero() + " : " + employee.getPersonaNombre());
    dialog.setFormDescription(
        "Fecha Alta IMSS: " + employee.getFechaAltaImss().format(SimpleDateFormat));
    dialog.buildLayout();
    dialog.setSize(800, 400);
    dialog.showWithItems(vacations);
  }

  /**
   * Despite its name, this opens the aguinaldo details built in recalculateFiniquito. Its link is
   * disabled while vacationCalc is null, after the fields were cleared.
   */
  final void showVacacionesDetail() {
     new AguinaldoDetailsDialog(this, this).showDialog();
  }

  /**
   * Checks the same preconditions as onConfirm: CFDI checkbox, date, period and reason, throwing a
   * RuntimeException on the first that fails. It then prepares the non-modal result window with
   * this period and date, starts SeveranceCalcTask on a named thread and shows the window.
   * preCalculoDone is set once the task has started and the window is shown, not when the task
   * finishes.
   */
  final void runPreCalculo() {
    if (!generateCfdiCheckBox.isSelected()) {
        throw new RuntimeException("Marque la casilla de Calcular CFDI de Finiquito");
    }
    LocalDate fechaBaja = fechaBajaPicker.getLocalDate();
    if (fechaBaja == null) {
      throw new RuntimeException("La fecha de baja es inválida");
    }
    if (periodo == null) {
      throw new RuntimeException(
          "No existen los periodos para el año donde cae la baja, debe crearlos primero");
    }
    if (motivoTable.getValue() == null) {
        throw new RuntimeException("Indique el motivo de la baja");
    }
    String periodicidad = employee.getPeriodicidad();
    int anio = periodo.getAnio();
    int numero = periodo.getPeriodo();
    // The window is built once with a monospaced font and no wrapping; later runs only refresh its
    // title lines.
    if (calculoDialog == null) {
      calculoDialog = new TextAreaDialog(this);
      calculoDialog.setModal(false);
      calculoDialog.buildLayout();
      calculoDialog.setSize(800, 500);
      calculoDialog.setTitle("Cálculo de Nómina (Baja)");
      calculoDialog.getTextArea().setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
      calculoDialog.getTextArea().setWrapStyleWord(false);
      calculoDialog.getTextArea().setLineWrap(false);
    }
    calculoDialog.setFormTitle(
        "Cálculo (Baja) "
            + periodicidad
            + ", Año: "
            + anio
            + ", Periodo: "
            + FormatUtils.TwoDigitsFormat.format(numero));
    calculoDialog.setFormDescription(
        "Fecha de la Baja: "
            + SimpleDateFormat.format(fechaBaja)
            + " (PRE-CALCULO)");
    final TextAreaDialog finalDialog = calculoDialog;
    Thread thread = new Thread(
      new SeveranceCalcTask(TerminationPayrollDialog.this, finalDialog));
    thread.setName("CalculoNominaBajaThread");
    thread.start();
    finalDialog.resetAndShow();
    preCalculoDone = true;
  }

  /**
   * Validates the date, reason and period in that order. Without a CFDI, it asks for confirmation
   * and saves the settlement as entered. With a CFDI, it may offer a pre-calculation first, then
   * requires a payment date on or after the termination date and stores the id of the calculation
   * the service returns.
   */
  @Override
  public void onConfirm() {
    if (fechaBajaPicker.getLocalDate() == null) {
        throw new RuntimeException("La fecha de baja es inválida");
    }
    if (motivoTable.getValue() == null) {
        throw new RuntimeException("Indique el motivo de la baja");
    }
    if (periodo == null) {
        throw new RuntimeException("No existen los periodos para el año donde cae la baja, debe crearlos primero");
    }
    if (!generateCfdiCheckBox.isSelected()) {
      // Anything other than OK, including closing the dialog, keeps the form open without saving.
      if (JOptionPane.showConfirmDialog(
              this,
              "¿Desea dar de baja el empleado sin generar finiquito?",
              "Confirmación",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.WARNING_MESSAGE)
          != JOptionPane.OK_OPTION) {
        setKeepOpen(true);
        return;
      }
      CalculoFiniquitoDto finiquito = buildFiniquitoDto();
      calculoId = finiquitoService.saveCalculoFiniquito(finiquito);
    } else {
      if (!preCalculoDone) {
        // showOptionDialog returns the index of the chosen option, so index 0 compares with
        // YES_OPTION and index 2 with CANCEL_OPTION; choosing Realizar la Baja falls through to
        // the save.
        int action =
            JOptionPane.showOptionDialog(
                this,
                "Es recomendable realizar un pre-cálculo de la baja, ¿Desea realizarlo?",
                "Advertencia",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new String[] {"Realizar Pre-Cálculo", "Realizar la Baja", "Cancelar"},
                null);
        if (action == JOptionPane.YES_OPTION) {
          // The pre-calculation runs and the form stays open; preCalculoDone is now true, so the
          // next accept skips this prompt.
          runPreCalculo();
          setKeepOpen(true);
          return;
        } else if (action == JOptionPane.CANCEL_OPTION) {
          setKeepOpen(true);
          return;
        }
      }
      // The payment date rules apply only when a CFDI is generated.
      if (fechaPagoPicker.getLocalDate() == null) {
              throw new RuntimeException("La fecha de pago es requerida");
      }
      if (LocalDateUtils.lt(
              fechaPagoPicker.getLocalDate(),
              fechaBajaPicker.getLocalDate())) {
              throw new RuntimeException("La fecha de pago debe ser igual o mayor que la fecha de baja");
      }
      CalculoFiniquitoDto finiquito = buildFiniquitoDto();
      // The service calculates the settlement from the DTO, and the id is taken from the
      // calculation inside its result.
      calculoId = finiquitoService.calculateFiniquito(finiquito, true).getCalculoDto().getId();
    }
  }
}
