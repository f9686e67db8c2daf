/*
 * Collects the data needed to terminate an employee and hands a settlement request to the payroll
 * calculator. The data covers the termination date and reason, the salary and seniority figures,
 * and the pending earnings and deductions. buildContentPanel creates the form, seeds the salary
 * fields from today's salary event, wires the listeners and calls updatePeriodAndSeniority. That
 * method finds the latest payroll calculation and the period holding the termination date,
 * computes seniority, then calls updateVacationAmounts to load vacation and premium records and
 * fill every amount field. runPreCalculation shows a preview on a background thread.
 * acceptTermination validates and either saves a plain termination or runs the settlement
 * calculation, and stores the resulting id in calculoId.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cfdi.SatUtil;
import com.belnovio.aux.aux.labor.TerminationReason;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.accountpicker.CatalogoPicker;
import com.belnovio.cofac.accountpicker.options.ComboOptions;
import com.belnovio.cofac.dialogs.EmpresaTableDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.empresa.nominas.PrimaVacacionalDto;
import com.belnovio.cofac.dto.empresa.nominas.VacacionesDto;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Font;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXHyperlink;
import org.json.JSONObject;

/**
 * buildContentPanel and acceptTermination override BaseDialog hooks. The remaining fields hold
 * state that the methods below share: the period, the previous calculation, the loaded vacation
 * lists and the pre-calculation flag.
 */
public class EmployeeTerminationDialog extends BaseDialog
{

	/**
	 * Fallback source for the payroll period when calculoService has none, and for the default
	 * CFDI series when the configured value is empty.
	 */
	ConfigService payrollService;
	/**
	 * Supplies the salary event, previous payroll calculations, periods, vacation and premium
	 * records and configuration values.
	 */
	DataService calculoService;
	/**
	 * Receives the finished CalculoFiniquitoDto in acceptTermination, through either
	 * saveCalculoFiniquito or calculateFiniquito.
	 */
	CrudFacade payrollCalculator;
	EmpleadoNominaDto employee;
	/**
	 * Payroll period that contains the termination date, set by updatePeriodAndSeniority. While it
	 * is null, runPreCalculation and acceptTermination both refuse to continue. buildSettlementDto
	 * reads its year, period and periodicity.
	 */
	PeriodoNominaDto period;

	JXDatePicker terminationDatePicker;
	JLabel periodLabel;
	CatalogoPicker<NamedDescription> reasonField;
	JCheckBox modifySalaryCheck;
	BigDecimalTextField dailySalaryField;
	BigDecimalTextField integrationFactorField;
	BigDecimalTextField integratedSalaryField;
	BigDecimalTextField contributionBaseField;
	BigDecimalTextField seniorityField;
	JTextField seniorityWeeksField;
	JCheckBox generateCfdiCheck;
	BigDecimalTextField pendingPayrollDaysField;
	BigDecimalTextField daySevenField;
	BigDecimalTextField pendingVacationDaysField;
	BigDecimalTextField pendingPremiumDaysField;
	JXHyperlink vacationDetailsLink;
	JXHyperlink premiumDetailsLink;
	BigDecimalTextField pendingAguinaldoDaysField;
	BigDecimalTextField overtimeDaysField;
	BigDecimalTextField overtimeHoursField;
	BigDecimalTextField savingsBoxField;
	BigDecimalTextField savingsFundEmployeeField;
	BigDecimalTextField savingsFundEmployerField;
	BigDecimalTextField punctualityBonusField;
	BigDecimalTextField attendanceBonusField;

	BigDecimalTextField productivityBonusField;

	BigDecimalTextField foodVouchersField;
	BigDecimalTextField cashFoodVouchersField;
	BigDecimalTextField otherEarningsField;

	BigDecimalTextField infonavitField;
	BigDecimalTextField fonacotField;
	BigDecimalTextField salaryAdvanceField;
	BigDecimalTextField companyLoansField;
	BigDecimalTextField otherDeductionsField;

	JTextField cfdiSeriesField;

	/**
	 * Id returned by the save or calculate call in acceptTermination. It stays 0 until an
	 * acceptance gets that far.
	 */
	int calculoId;

	/**
	 * Only stores the collaborators and sets the header; the form is built later in
	 * buildContentPanel. The header formats the hire date, so employee and its fechaIngreso must
	 * be non-null here.
	 */
	public EmployeeTerminationDialog(Window window, ConfigService payrollService, DataService calculoService,
			CrudFacade payrollCalculator, EmpleadoNominaDto employee)
	{
		super(window);
		this.payrollService = payrollService;
		this.calculoService = calculoService;
		this.payrollCalculator = payrollCalculator;
		this.employee = employee;
		setTitle("Baja de Empleado");
		setHeaderTitle(employee.getNumero() + " : " + employee.getPersonaNombre() + " (" + employee.getPeriodicidad() + ")");
		setHeaderDescription("Fecha de Ingreso: " + FormatUtils.SimpleDateFormat.format(employee.getFechaIngreso()));
	}

	@Override
	protected JComponent buildContentPanel()
	{
		// The salary event is read for today's date, not for the termination date, and changing
		// the date later does not re-read it. The four salary fields keep these values unless the
		// user edits them.
		salaryEvent = calculoService.getEventoSalario(employee.getId(), new Date());
		terminationDatePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, new Date());
		periodLabel = GuiUtils.createSimpleLabel();
		// Choices come from TerminationReason.catalog and show a code column and a description
		// column. Only the selected entry's description is copied into the settlement DTO.
		reasonField = new CatalogoPicker<>(NamedDescription.class, TerminationReason.catalog.getEntries(),
				new PojoColumn[] {
						new DefaultPojoColumn("name", "Clave").setSize("50"),
						new DefaultPojoColumn("description", "Descripci\u00f3n").setSize("400"),
				},
				new ComboOptions(true));
		modifySalaryCheck = GuiUtils.createCheckBox("Modificar Informaci\u00f3n de Antig\u00fcedad y Salarios");
		dailySalaryField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		integrationFactorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		integratedSalaryField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		contributionBaseField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		seniorityField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		seniorityWeeksField = GuiUtils.createTextField();
		generateCfdiCheck = GuiUtils.createCheckBox("Calcular CFDI de Finiquito");
		pendingPayrollDaysField = GuiUtils.createBigDecimal(4, 3, SatUtil.ThreeDecimalsFormat);
		daySevenField = GuiUtils.createBigDecimal(4, 3, SatUtil.ThreeDecimalsFormat);
		pendingVacationDaysField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
		vacationDetailsLink = new JXHyperlink(new ViewDetailsAction(this));
		pendingPremiumDaysField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
		premiumDetailsLink = new JXHyperlink(new ViewPremiumDetailsAction(this));
		pendingAguinaldoDaysField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);
		overtimeDaysField = GuiUtils.createBigDecimal(10, 0, FormatUtils.MillionNoDecimalsFormat);
		overtimeHoursField = GuiUtils.createBigDecimal(10, 0, FormatUtils.MillionNoDecimalsFormat);
		savingsBoxField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		savingsFundEmployeeField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		savingsFundEmployerField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		punctualityBonusField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		attendanceBonusField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		productivityBonusField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		foodVouchersField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		cashFoodVouchersField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		otherEarningsField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		infonavitField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		fonacotField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		salaryAdvanceField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		companyLoansField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		otherDeductionsField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
		cfdiSeriesField = GuiUtils.createTextField();

		// Salary fields start read-only and the CFDI box starts checked. As a result, the first
		// updatePeriodAndSeniority call fills the amount fields instead of clearing them.
		modifySalaryCheck.setSelected(false);
		generateCfdiCheck.setSelected(true);
		vacationDetailsLink.setText("ver detalles");
		premiumDetailsLink.setText("ver detalles");

		// Seeds the salary fields from the event. These four values go into the DTO as they stand
		// at acceptance, edited or not.
		dailySalaryField.setValue(salaryEvent.getSalarioDiario());
		integrationFactorField.setValue(salaryEvent.getFactorIntegracion());
		integratedSalaryField.setValue(salaryEvent.getSalarioDiarioIntegrado());
		contributionBaseField.setValue(salaryEvent.getSalarioBaseCotizacion());
		// A series equal to the "<Usar Predeterminado>" placeholder is swapped for the configured
		// default. Any other value is shown unchanged.
		cfdiSeriesField.setText(resolveDefaultValue(employee.getCfdiSerie(), "__290__", "__040__"));

		// Six columns: a label column, a fixed 90-pixel field column, then a second label column
		// followed by fixed 90 and 100 columns and a growing last one.
		JPanel contentPanel = new JPanel(new MigLayout("insets 10", "[]5[90!]15[][90!][100!][150, grow]"));
		contentPanel.add(GuiUtils.createSimpleLabel("Fecha de Baja"));
		contentPanel.add(terminationDatePicker, "growx");
		contentPanel.add(GuiUtils.createSimpleLabel("Periodo de Baja"), "al r, gapright 10");
		contentPanel.add(periodLabel, "span 2, growx, wrap");

		contentPanel.add(GuiUtils.createSimpleLabel("Motivo de Baja"));
		contentPanel.add(reasonField, "span 4, growx, wrap 3");

		contentPanel.add(modifySalaryCheck, "span, align left, wrap");
		contentPanel.add(GuiUtils.createSimpleLabel("Antig\u00fcedad"));
		contentPanel.add(seniorityField, "growx");
		contentPanel.add(GuiUtils.createSimpleLabel("Ant. en Semanas"));
		contentPanel.add(seniorityWeeksField, "growx, wrap");
		contentPanel.add(GuiUtils.createSimpleLabel("Salario Diario"));
		contentPanel.add(dailySalaryField, "growx");
		contentPanel.add(GuiUtils.createSimpleLabel("Salario Integrado"));
		contentPanel.add(integratedSalaryField, "growx, wrap");
		contentPanel.add(GuiUtils.createSimpleLabel("Factor Integraci\u00f3n"));
		contentPanel.add(integrationFactorField, "growx");
		contentPanel.add(GuiUtils.createSimpleLabel("Sal. Base de Cotizaci\u00f3n"));
		contentPanel.add(contributionBaseField, "growx, wrap 10");

		contentPanel.add(new JSeparator(SwingConstants.HORIZONTAL), "span, growx, wrap");

		contentPanel.add(generateCfdiCheck, "span 2, align left");
		contentPanel.add(GuiUtils.createSimpleLabel("Serie para el CFDI"), "al r");
		contentPanel.add(cfdiSeriesField, "growx, wrap 5");

		// Earnings fill the first three columns (label, 80-pixel field, link or second field), and
		// deductions fill the last two. Rows without a link use "skip 1" to keep the deduction
		// label in its column.
		JPanel earningsPanel = new JPanel(new MigLayout("insets 0", "[]5[80!][]30[]5[80!]"));
		earningsPanel.add(GuiUtils.createBoldLabel("Percepciones"), "span 3, growx, al r");
		earningsPanel.add(GuiUtils.createBoldLabel("Deducciones"), "span 2, growx, al r, wrap");
		earningsPanel.add(GuiUtils.createSimpleLabel("D\u00edas Pendientes de N\u00f3mina"), "al r");
		earningsPanel.add(pendingPayrollDaysField, "growx");
		earningsPanel.add(GuiUtils.createSimpleLabel("Infonavit (importe)"), "skip 1, al r");
		earningsPanel.add(infonavitField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("D\u00eda Siete Pendiente"), "al r");
		earningsPanel.add(daySevenField, "growx");
		earningsPanel.add(GuiUtils.createSimpleLabel("Fonacot (importe)"), "skip 1, al r");
		earningsPanel.add(fonacotField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("D\u00edas Pendientes de Vacaciones"), "al r");
		earningsPanel.add(pendingVacationDaysField, "growx");
		earningsPanel.add(vacationDetailsLink);
		earningsPanel.add(GuiUtils.createSimpleLabel("Anticipo de Salarios (importe)"), "al r");
		earningsPanel.add(salaryAdvanceField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("D\u00edas Pendientes de Prima Vacacional"), "al r");
		earningsPanel.add(pendingPremiumDaysField, "growx");
		earningsPanel.add(premiumDetailsLink);
		earningsPanel.add(GuiUtils.createSimpleLabel("Prestamos de la Empresa (importe)"), "al r");
		earningsPanel.add(companyLoansField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("D\u00edas Pendientes de Aguinaldo"), "al r");
		earningsPanel.add(pendingAguinaldoDaysField, "growx");
		earningsPanel.add(GuiUtils.createSimpleLabel("Otras Deducciones (importe)"), "skip 1, al r");
		earningsPanel.add(otherDeductionsField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("Horas"), "skip 1, al c");
		earningsPanel.add(GuiUtils.createSimpleLabel("D\u00edas"), "al c, wrap");
		earningsPanel.add(GuiUtils.createSimpleLabel("Horas Extras Dobles"), "al r");
		earningsPanel.add(overtimeHoursField, "growx");
		earningsPanel.add(overtimeDaysField, "growx, wrap");
		earningsPanel.add(GuiUtils.createSimpleLabel("Caja de Ahorro (importe)"), "al r");
		earningsPanel.add(savingsBoxField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("Empleado"), "skip 1, al c");
		earningsPanel.add(GuiUtils.createSimpleLabel("Patr\u00f3n"), "al c, wrap");
		earningsPanel.add(GuiUtils.createSimpleLabel("Fondo de Ahorro (importe)"), "al r");
		earningsPanel.add(savingsFundEmployeeField, "growx");
		earningsPanel.add(savingsFundEmployerField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("Premios por Puntualidad (importe)"), "al r");
		earningsPanel.add(punctualityBonusField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("Premios por Asistencia (importe)"), "al r");
		earningsPanel.add(attendanceBonusField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("Bono por Productividad (importe)"), "al r");
		earningsPanel.add(productivityBonusField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("Vales de Despensa (importe)"), "al r");
		earningsPanel.add(foodVouchersField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("Vales de Despensa en Efectivo (importe)"), "al r");
		earningsPanel.add(cashFoodVouchersField, "growx, wrap");

		earningsPanel.add(GuiUtils.createSimpleLabel("Otras Percepciones (importe)"), "al r");
		earningsPanel.add(otherEarningsField, "growx, wrap");

		// The pre-calculation button is inserted at index 0, followed by a 10-pixel strut, ahead
		// of the buttons that createButtonPanel already added.
		JPanel buttonPanel = createButtonPanel();
		buttonPanel.add(GuiUtils.createButton(new PreCalculoAction(this)), 0);
		buttonPanel.add(Box.createHorizontalStrut(10), 1);

		// The earnings panel goes inside a borderless scroll pane, so its long list of rows does
		// not stretch the dialog.
		contentPanel.add(SwingTableUtils.wrapInNoBorderScroll(earningsPanel), "span, growx, wrap 15");
		contentPanel.add(buttonPanel, "span, align center");

		// Listens to the picker's "date" property. Every date change can re-run the period,
		// seniority and amount calculation, which overwrites typed amounts.
		terminationDatePicker.addPropertyChangeListener("date", new DateChangeListener(this));

		modifySalaryCheck.addActionListener(new ForwardingActionListener(this));
		// Applies the read-only state for the initial unchecked box, because the action listener
		// only fires on later clicks.
		setSalaryFieldsEditable();

		generateCfdiCheck.addActionListener(new GenerateCfdiListener(this));

		// Must run after every field exists, since it sets the period label, the seniority fields
		// and, through updateVacationAmounts, all amount fields.
		updatePeriodAndSeniority();

		// focus order of the amount fields
		linkFocus(pendingPayrollDaysField, daySevenField);
		linkFocus(daySevenField, pendingVacationDaysField);
		linkFocus(pendingVacationDaysField, pendingPremiumDaysField);
		linkFocus(pendingPremiumDaysField, pendingAguinaldoDaysField);
		linkFocus(pendingAguinaldoDaysField, overtimeDaysField);
		linkFocus(overtimeDaysField, overtimeHoursField);
		linkFocus(overtimeHoursField, savingsBoxField);
		linkFocus(savingsBoxField, savingsFundEmployeeField);
		linkFocus(savingsFundEmployeeField, savingsFundEmployerField);
		linkFocus(savingsFundEmployerField, punctualityBonusField);
		linkFocus(punctualityBonusField, attendanceBonusField);
		linkFocus(attendanceBonusField, productivityBonusField);
		linkFocus(productivityBonusField, foodVouchersField);
		linkFocus(foodVouchersField, cashFoodVouchersField);
		linkFocus(cashFoodVouchersField, otherEarningsField);
		linkFocus(otherEarningsField, getAcceptButton());

		return contentPanel;
	}

	/**
	 * Returns value unchanged unless it equals the placeholder. In that case it takes the
	 * configuration value under defaultUsageKey and, if that is empty, the payroll service default
	 * under defaultKey. A null value simply comes back as null.
	 */
	private String resolveDefaultValue(String value, String defaultUsageKey, String defaultKey)
	{
		String serie = value;
		if ("<Usar Predeterminado>".equals(serie))
		{
			serie = calculoService.getConfigValue(defaultUsageKey);
			// An empty configuration value means none was set, so the payroll service default is
			// used instead.
			if (serie.length() == 0)
			{
				serie = payrollService.getDefaultValue(defaultKey);
			}
		}
		return serie;
	}

	/**
	 * Most recent payroll calculation for the employee's periodicity, or null. When present,
	 * updateVacationAmounts counts pending payroll days from its end date.
	 */
	CalculoNominaDto previousCalculation;
	/**
	 * Salary event loaded in buildContentPanel for today's date; it is the only source of the
	 * initial salary figures.
	 */
	EventoSalarioDto salaryEvent;

	/**
	 * Recomputes everything that depends on the termination date and ends by refreshing the
	 * amounts. With no date it clears the previous calculation and the seniority fields, but
	 * leaves period as it was.
	 */
	final void updatePeriodAndSeniority()
	{
		Date terminationDate = terminationDatePicker.getDate();
		if (terminationDate != null)
		{
			// The latest calculation is found by filtering on periodicity alone and ordering by
			// end date, newest first. The first row of the result, if any, is kept.
			List<Filter> filters = FilterFactory.toList(
					FilterFactory.eq("e.periodicidad", employee.getPeriodicidad()));
			List<Order> orders = Arrays.asList(Order.desc("e.termino"));
			List<CalculoNominaDto> lastCalculations = calculoService.findCalculosNomina(filters, orders, 1, -1);
			previousCalculation = lastCalculations.size() > 0 ? lastCalculations.get(0) : null;

			// The period must start on or before the termination date and end on or after it, with
			// the same periodicity. The calculation service is asked first, and the payroll
			// service only when it finds nothing.
			filters = FilterFactory.toList(FilterFactory.lte("e.inicio", terminationDate),
					FilterFactory.gte("e.termino", terminationDate),
					FilterFactory.eq("e.periodicidad", employee.getPeriodicidad()));
			period = calculoService.findPeriodoNomina(filters);
			if (period == null)
			{
				period = payrollService.getPeriodoNomina(filters);
			}

			// whole years plus the fraction of the current year
			int seniority = AnioConfig.yearsBetween(employee.getFechaIngreso(), terminationDate);
			// Example: with a hire date of 2015-03-10 and a termination date of 2020-09-15, if
			// yearsBetween gives 5, the anniversary is 2020-03-10 and 189 days have elapsed. 2020
			// has 366 days, so 189/366 = 0.516 and the field shows 5.52.
			Calendar c = DateUtils.getCalendar();
			c.setTime(employee.getFechaIngreso());
			c.add(Calendar.YEAR, seniority);
			int elapsed = (int) DateUtils.getDatesDifferenceInDays(c.getTime(), terminationDate);

			c.setTime(terminationDate);
			// The fraction uses the length of the termination year, 365 or 366, so the same number
			// of elapsed days gives a slightly smaller fraction in a leap year.
			int daysInYear = c.getActualMaximum(Calendar.DAY_OF_YEAR);
			BigDecimal seniorityValue = NumericUtils.bgDivide(NumericUtils.newBg(elapsed),
					NumericUtils.newBg(daysInYear));
			seniorityField.setValue(
					NumericUtils.bgRound(NumericUtils.bgAdd(NumericUtils.newBg(seniority), seniorityValue), 2));
			// Weeks are computed independently by CurrencyUtils.weeksBetween from the same two
			// dates, not derived from the decimal seniority.
			seniorityWeeksField.setText(
					FormatUtils.ExcelFormat.format(CurrencyUtils.weeksBetween(employee.getFechaIngreso(),
							terminationDate)));
		}
		else
		{
			previousCalculation = null;
			seniorityField.setValue(null);
			seniorityWeeksField.setText(null);
		}

		// The label reflects whatever period is current. When no date is picked, that can be the
		// period from an earlier date.
		periodLabel.setText(
				period != null ? String.format("A\u00f1o: %s, Periodo: %s", period.getAnio(), period.getPeriodo()) :
						"No existen periodos configurados");

		updateVacationAmounts();
	}

	/**
	 * Toggles only editability, never the values. Turning the box off keeps any figures the user
	 * typed, and those still reach the DTO.
	 */
	final void setSalaryFieldsEditable()
	{
		boolean editable = modifySalaryCheck.isSelected();
		seniorityField.setEditable(editable);
		seniorityWeeksField.setEditable(editable);
		dailySalaryField.setEditable(editable);
		integrationFactorField.setEditable(editable);
		integratedSalaryField.setEditable(editable);
		contributionBaseField.setEditable(editable);
	}

	/**
	 * Vacation rows loaded by updateVacationAmounts and adjusted in place. They are null while the
	 * CFDI box is unchecked, and showVacationRecords displays exactly this list.
	 */
	List<VacacionesDto> vacations;
	/**
	 * Vacation premium rows, handled the same way as vacations and displayed by
	 * showPremiumRecords.
	 */
	List<PrimaVacacionalDto> vacationPremiums;

	/**
	 * Fills every amount field when the CFDI box is checked and a date is set, and clears them to
	 * null when not.
	 * Values the user typed are overwritten each time this runs.
	 */
	final void updateVacationAmounts()
	{
		boolean selected = generateCfdiCheck.isSelected();
		if (selected && terminationDatePicker.getDate() != null)
		{
			Date terminationDate = terminationDatePicker.getDate();

			// Records are filtered by employee id and employee version, so only rows for the
			// current version count.
			List<Filter> filters = FilterFactory.toList(
					FilterFactory.eq("e.empleado_id", employee.getId()),
					FilterFactory.eq("e.version", employee.getVersion()));
			// Ascending year order matters. The loops below prorate the first anniversary after
			// the termination date and zero every later one.
			List<Order> orders = Order.toList(Order.asc("e.anio"));
			vacations = calculoService.findVacaciones(filters, orders, -1, -1);
			vacationPremiums = calculoService.findPrimasVacacionales(filters, orders, -1, -1);
			// Pending payroll days stay 0 when neither a previous calculation nor a period is
			// known.
			int payrollDays = 0;
			if (previousCalculation != null)
			{
				// Counted from the end of the last calculation, which was already paid. So a
				// calculation ending 2020-08-31 and a termination on 2020-09-15 give 15 days.
				payrollDays = (int) DateUtils.getDatesDifferenceInDays(
						previousCalculation.getTermino(), terminationDate);
			}
			else if (period != null)
			{
				// Counted from the first day of the period, both ends included, hence the +1. A
				// period starting 2020-09-01 with termination on 2020-09-15 gives 14 + 1 = 15.
				payrollDays = (int) DateUtils.getDatesDifferenceInDays(period.getInicio(), terminationDate) + 1;
			}

			BigDecimal vacationDays = NumericUtils.ZERO;
			BigDecimal premiumDays = NumericUtils.ZERO;

			Calendar c = DateUtils.getCalendar();
			boolean adjusted = false;
			// Rows with an anniversary on or before the termination date keep their stored
			// proportion. The first later row is prorated, and every row after it gets a zero
			// proportion. Each row then adds bgDel of its proportion and its paid days to the
			// total.
			for (VacacionesDto vacationdto : vacations)
			{
				if (adjusted)
				{
					vacationdto.setProporcionDiasDevengados(NumericUtils.ZERO);
				}
				else if (DateUtils.gt(vacationdto.getFechaAniversario(), terminationDate))
				{
					// adjust the vacation days amount
					c.setTime(vacationdto.getFechaAniversario());
					c.add(Calendar.YEAR, -1);
					// The previous anniversary is one year before this one. If even that is after
					// the termination date, no days have been earned.
					int elapsed = DateUtils.gt(c.getTime(), terminationDate) ? 0 : (int) DateUtils.getDatesDifferenceInDays(c.getTime(), terminationDate);
					// Example: 189 days since the previous anniversary and 12 vacation days give
					// 189 × 12 / 365 = 6.2136, rounded to 6.21. This uses a fixed 365, unlike the
					// seniority and aguinaldo math.
					BigDecimal days = NumericUtils.bgDivide(
							NumericUtils.bgMuliply(NumericUtils.newBg(elapsed),
									vacationdto.getDiasVacaciones()),
							365);
					days = NumericUtils.bgRound(days, 2);
					// Writing elapsed days and the proportion back into the row lets the details
					// table show the figures that were used.
					vacationdto.setDiasDevengados(elapsed);
					vacationdto.setProporcionDiasDevengados(days);

					adjusted = true;
				}
				vacationDays = NumericUtils.bgAdd(vacationDays,
						NumericUtils.bgDel(vacationdto.getProporcionDiasDevengados(), vacationdto.getDiasPagados()));
			}
			boolean adjusted2 = false;
			// Same walk as for vacations, over the premium rows, with their own adjusted2 flag so
			// the two lists are prorated independently.
			for (PrimaVacacionalDto premiumdto : vacationPremiums)
			{
				if (adjusted2)
				{
					premiumdto.setProporcionDiasDevengados(NumericUtils.ZERO);
				}
				else if (DateUtils.gt(premiumdto.getFechaAniversario(), terminationDate))
				{
					// adjust the vacation premium amount
					c.setTime(premiumdto.getFechaAniversario());
					c.add(Calendar.YEAR, -1);
					int elapsed = DateUtils.gt(c.getTime(), terminationDate) ? 0 : (int) DateUtils.getDatesDifferenceInDays(c.getTime(), terminationDate);
					// The prorated base is the percent amount of the vacation days at the row's
					// prima. If 12 days at a prima of 25 yield 3, then 189 elapsed days give 189 ×
					// 3 / 365 = 1.5534, rounded to 1.55.
					BigDecimal total = NumericUtils.bgAmountOfPercent(
							NumericUtils.newBg(premiumdto.getDiasVacaciones()), premiumdto.getPrima());
					BigDecimal days = NumericUtils.bgDivide(
							NumericUtils.bgMuliply(NumericUtils.newBg(elapsed), total),
							365);
					days = NumericUtils.bgRound(days, 2);
					premiumdto.setDiasDevengados(elapsed);
					premiumdto.setProporcionDiasDevengados(days);

					adjusted2 = true;
				}
				premiumDays = NumericUtils.bgAdd(premiumDays,
						NumericUtils.bgDel(premiumdto.getProporcionDiasDevengados(), premiumdto.getDiasPagados()));
			}

			// aguinaldo proportional to the days worked in the current year
			c.setTime(terminationDate);
			// Counting starts on January 1 of the termination year, or on the hire date if that is
			// later. Both ends are included. Example: termination 2020-09-15 gives 258 + 1 = 259
			// days, and with 15 aguinaldo days that is 259 × 15 / 366 = 10.6147, rounded to 10.61.
			c.set(Calendar.DAY_OF_YEAR, 1);
			int daysInYear = c.getActualMaximum(Calendar.DAY_OF_YEAR);
			Date firstDay = c.getTime();
			if (DateUtils.gt(employee.getFechaIngreso(), firstDay))
			{
				c.setTime(employee.getFechaIngreso());
			}
			int elapsed = (int) DateUtils.getDatesDifferenceInDays(c.getTime(), terminationDate) + 1;
			BigDecimal aguinaldo = NumericUtils.bgRound(
					NumericUtils.bgDivide(
							NumericUtils.bgMuliply(NumericUtils.newBg(elapsed),
									employee.getDiasAguinaldo()),
							daysInYear),
					2);
			// Only payroll, vacation, premium and aguinaldo days are derived. Every other amount
			// is reset to zero for the user to fill in.
			pendingPayrollDaysField.setValue(NumericUtils.newBg(payrollDays));
			daySevenField.setValue(NumericUtils.ZERO);
			pendingVacationDaysField.setValue(vacationDays);
			pendingPremiumDaysField.setValue(premiumDays);
			pendingAguinaldoDaysField.setValue(aguinaldo);
			overtimeDaysField.setValue(NumericUtils.ZERO);
			overtimeHoursField.setValue(NumericUtils.ZERO);
			savingsBoxField.setValue(NumericUtils.ZERO);
			savingsFundEmployeeField.setValue(NumericUtils.ZERO);
			savingsFundEmployerField.setValue(NumericUtils.ZERO);
			punctualityBonusField.setValue(NumericUtils.ZERO);
			attendanceBonusField.setValue(NumericUtils.ZERO);
			productivityBonusField.setValue(NumericUtils.ZERO);
			foodVouchersField.setValue(NumericUtils.ZERO);
			cashFoodVouchersField.setValue(NumericUtils.ZERO);
			otherEarningsField.setValue(NumericUtils.ZERO);
			infonavitField.setValue(NumericUtils.ZERO);
			fonacotField.setValue(NumericUtils.ZERO);
			salaryAdvanceField.setValue(NumericUtils.ZERO);
			companyLoansField.setValue(NumericUtils.ZERO);
			otherDeductionsField.setValue(NumericUtils.ZERO);
		}
		else
		{
			// Clearing the lists and fields to null means the details links would show nothing.
			// buildSettlementDto then reads these null fields through safeBg.
			vacations = null;
			vacationPremiums = null;
			pendingPayrollDaysField.setValue(null);
			daySevenField.setValue(null);
			pendingVacationDaysField.setValue(null);
			pendingPremiumDaysField.setValue(null);
			pendingAguinaldoDaysField.setValue(null);
			overtimeDaysField.setValue(null);
			overtimeHoursField.setValue(null);
			savingsBoxField.setValue(null);
			savingsFundEmployeeField.setValue(null);
			savingsFundEmployerField.setValue(null);
			punctualityBonusField.setValue(null);
			attendanceBonusField.setValue(null);
			productivityBonusField.setValue(null);
			foodVouchersField.setValue(null);
			cashFoodVouchersField.setValue(null);
			otherEarningsField.setValue(null);
			infonavitField.setValue(null);
			fonacotField.setValue(null);
			salaryAdvanceField.setValue(null);
			companyLoansField.setValue(null);
			otherDeductionsField.setValue(null);
		}
		// Enablement follows the CFDI box alone. With the box checked but no date, the fields are
		// enabled yet hold null values.
		pendingPayrollDaysField.setEnabled(selected);
		daySevenField.setEnabled(selected);
		pendingVacationDaysField.setEnabled(selected);
		vacationDetailsLink.setEnabled(selected);
		pendingPremiumDaysField.setEnabled(selected);
		premiumDetailsLink.setEnabled(selected);
		pendingAguinaldoDaysField.setEnabled(selected);
		overtimeDaysField.setEnabled(selected);
		overtimeHoursField.setEnabled(selected);
		savingsBoxField.setEnabled(selected);
		savingsFundEmployeeField.setEnabled(selected);
		savingsFundEmployerField.setEnabled(selected);
		punctualityBonusField.setEnabled(selected);
		attendanceBonusField.setEnabled(selected);
		productivityBonusField.setEnabled(selected);
		foodVouchersField.setEnabled(selected);
		cashFoodVouchersField.setEnabled(selected);
		otherEarningsField.setEnabled(selected);
		infonavitField.setEnabled(selected);
		fonacotField.setEnabled(selected);
		salaryAdvanceField.setEnabled(selected);
		companyLoansField.setEnabled(selected);
		otherDeductionsField.setEnabled(selected);
		cfdiSeriesField.setEnabled(selected);
	}

	/**
	 * Delegates to the base dialog's accepted flag.
	 */
	public boolean isConfirmed()
	{
		return isAccepted();
	}

	public int getCalculoId()
	{
		return calculoId;
	}

	/**
	 * Reads every amount through readDecimalField, validates, and builds the DTO. Validation
	 * failures surface as RuntimeExceptions carrying a Spanish message. It needs a non-null period
	 * and selected reason, which both callers check beforehand.
	 */
	protected CalculoFiniquitoDto buildSettlementDto()
	{

		CalculoFiniquitoDto dto;
		BigDecimal payrollDays = readDecimalField(pendingPayrollDaysField);
		BigDecimal daySeven = readDecimalField(daySevenField);
		BigDecimal vacationDays = readDecimalField(pendingVacationDaysField);
		BigDecimal premiumDays = readDecimalField(pendingPremiumDaysField);
		BigDecimal aguinaldoDays = readDecimalField(pendingAguinaldoDaysField);
		BigDecimal overtimeDays = readDecimalField(overtimeDaysField);
		BigDecimal overtimeHours = readDecimalField(overtimeHoursField);
		BigDecimal savingsBox = readDecimalField(savingsBoxField);
		BigDecimal savingsEmployee = readDecimalField(savingsFundEmployeeField);
		BigDecimal savingsEmployer = readDecimalField(savingsFundEmployerField);
		BigDecimal punctualityBonus = readDecimalField(punctualityBonusField);
		BigDecimal attendanceBonus = readDecimalField(attendanceBonusField);
		BigDecimal productivityBonus = readDecimalField(productivityBonusField);
		BigDecimal foodVouchers = readDecimalField(foodVouchersField);
		BigDecimal foodCashVouchers = readDecimalField(cashFoodVouchersField);
		BigDecimal otherEarnings = readDecimalField(otherEarningsField);

		// The all-zero and savings fund rules apply only when a CFDI is requested. The overtime
		// pairing rules below apply in both modes.
		if (generateCfdiCheck.isSelected())
		{
			if (NumericUtils.eqZero(payrollDays) &&
					NumericUtils.eqZero(daySeven) &&
					NumericUtils.eqZero(vacationDays) &&
					NumericUtils.eqZero(vacationDays) &&
					NumericUtils.eqZero(premiumDays) &&
					NumericUtils.eqZero(aguinaldoDays) &&
					NumericUtils.eqZero(overtimeDays) &&
					NumericUtils.eqZero(savingsBox) &&
					NumericUtils.eqZero(savingsEmployee) &&
					NumericUtils.eqZero(savingsEmployer) &&
					NumericUtils.eqZero(punctualityBonus) &&
					NumericUtils.eqZero(attendanceBonus) &&
					NumericUtils.eqZero(productivityBonus) &&
					NumericUtils.eqZero(foodVouchers) &&
					NumericUtils.eqZero(foodCashVouchers) &&
					NumericUtils.eqZero(otherEarnings))
				throw new RuntimeException("Todas las cantidades son cero");
			// Both savings fund parts must be zero or both positive. For example, 500 from the
			// employee with 0 from the employer is rejected.
			boolean bothAreZeroOrGreaterThanZero =
					(NumericUtils.eqZero(savingsEmployee) && NumericUtils.eqZero(savingsEmployer)) ||
							(NumericUtils.gtZero(savingsEmployee) && NumericUtils.gtZero(savingsEmployer));
			if (!bothAreZeroOrGreaterThanZero)
				throw new RuntimeException(
						"El fondo de ahorro debe ser la parte empleado y patr\u00f3n en cero, o ambas mayor que cero");
		}
		// Overtime days and hours must be given together. 2 days with 0 hours fails here, and 0
		// days with 6 hours fails in the next check.
		if (NumericUtils.gtZero(overtimeDays) && NumericUtils.eqZero(overtimeHours))
		{
			throw new RuntimeException("Debe indicar las horas extras realizadas cuando indica el n\u00famero de d\u00edas "
					+ "laborados con horas extras");
		}
		if (NumericUtils.gtZero(overtimeHours) && NumericUtils.eqZero(overtimeDays))
		{
			throw new RuntimeException("Debe indicar el n\u00famero de d\u00edas laborados con horas extras cuando proporciona "
					+ "el n\u00famero de horas extras");
		}
		dto = new CalculoFiniquitoDto();
		dto.setEmpleadoId(employee.getId());
		dto.setEmpleadoNumero(employee.getNumero());
		dto.setPersonaId(employee.getPersonaId());
		dto.setPersonaNombre(employee.getPersonaNombre());
		dto.setFechaBaja(terminationDatePicker.getDate());
		// Year, period and periodicity come from the looked-up period rather than from the
		// employee record.
		dto.setAnio(period.getAnio());
		dto.setPeriodo(period.getPeriodo());
		dto.setPeriodicidad(period.getPeriodicidad());
		// Stores the reason's description text, not its code.
		dto.setMotivo(reasonField.getSelected().getDescription());
		// The casts assume the fields hold BigDecimal values; an empty salary field is passed on
		// as null.
		dto.setSalarioDiario((BigDecimal) dailySalaryField.getValue());
		dto.setFactorIntegracion((BigDecimal) integrationFactorField.getValue());
		dto.setSalarioDiarioIntegrado((BigDecimal) integratedSalaryField.getValue());
		dto.setSalarioBaseCotizacion((BigDecimal) contributionBaseField.getValue());
		dto.setAntiguedad((BigDecimal) seniorityField.getValue());
		// An empty weeks field becomes 0, and a non-integer entry such as "12.5" aborts the build.
		dto.setAntiguedadEnSemanas(readIntField(seniorityWeeksField));
		dto.setGenerarCfdi(generateCfdiCheck.isSelected());
		dto.setDiasPagados(payrollDays);
		// The series is trimmed, and a null text becomes an empty string.
		dto.setSerie(StringUtils.trimToEmpty(cfdiSeriesField.getText()));

		// All amounts, earnings and deductions alike, travel as one JSON string under fixed
		// Spanish keys. Renaming a key changes what the receiver of setParametros gets.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("DiasNomina", payrollDays);
		jsonObject.put("DiaSiete", daySeven);
		jsonObject.put("DiasVacaciones", vacationDays);
		jsonObject.put("DiasPrimaVacacional", premiumDays);
		jsonObject.put("DiasAguinaldo", aguinaldoDays);
		jsonObject.put("DiasHorasExtrasDobles", overtimeDays);
		jsonObject.put("HorasExtrasDobles", overtimeHours);
		jsonObject.put("CajaAhorro", savingsBox);
		jsonObject.put("FondoAhorroEmpleado", savingsEmployee);
		jsonObject.put("FondoAhorroPatron", savingsEmployer);
		jsonObject.put("PremiosPuntualidad", punctualityBonus);
		jsonObject.put("PremiosAsistencia", attendanceBonus);
		jsonObject.put("BonoProductividad", productivityBonus);
		jsonObject.put("ValesDespensa", foodVouchers);
		jsonObject.put("ValesDespensaEfectivo", foodCashVouchers);
		jsonObject.put("OtrasPercepciones", otherEarnings);
		jsonObject.put("Infonavit", readDecimalField(infonavitField));
		jsonObject.put("Fonacot", readDecimalField(fonacotField));
		jsonObject.put("AnticipoSalarios", readDecimalField(salaryAdvanceField));
		jsonObject.put("PrestamosEmpresa", readDecimalField(companyLoansField));
		jsonObject.put("OtrasDeducciones", readDecimalField(otherDeductionsField));

		dto.setParametros(jsonObject.toString());
		return dto;
	}

	/**
	 * Returns 0 for blank or whitespace-only text. Any other text must parse as a plain int, or a
	 * RuntimeException names the offending value.
	 */
	private int readIntField(JTextField dayField)
	{
		String s = StringUtils.trimToEmpty(dayField.getText());
		if (s.length() > 0)
		{
			try
			{
				return Integer.parseInt(s);
			}
			catch (NumberFormatException ex)
			{
				throw new RuntimeException("El valor no es un n\u00famero entero: " + s);
			}
		}
		return 0;
	}

	/**
	 * Every amount read goes through NumericUtils.safeBg, including the null values left when the
	 * CFDI box is unchecked.
	 */
	private BigDecimal readDecimalField(BigDecimalTextField vacationDays)
	{
		return NumericUtils.safeBg((BigDecimal) vacationDays.getValue());
	}

	/**
	 * Opens a table of the vacation rows as adjusted by the last updateVacationAmounts run. Each
	 * column's first argument names a VacacionesDto property that the table reads.
	 */
	final void showVacationRecords()
	{
		PojoColumn[] dayColumns = new PojoColumn[] { new DefaultPojoColumn("fechaAniversario", "Aniversario",
				"La fecha de aniversario en el a\u00f1o", FormatUtils.SimpleDateFormat),
				new DefaultPojoColumn("anio", "A\u00f1o"),
				new DefaultPojoColumn("antiguedadAniversario", "Antig\u00fcedad", "A\u00f1os de antig\u00fcedad al aniversario"),
				new DefaultPojoColumn("diasVacaciones", "D\u00edas",
						"D\u00edas de vacaciones que corresponden seg\u00fan la antig\u00fcedad"),
				new DefaultPojoColumn("diasDevengados", "Transcurridos",
						"Dias calendario transcurridos desde el aniversario anterior"),
				new DefaultPojoColumn("proporcionDiasDevengados", "Ganados",
						"D\u00edas de vacaciones ganados seg\u00fan los d\u00edas calendario transcurridos",
						FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("diasPagados", "Pagados", "D\u00edas pagados en recibos de n\u00f3mina",
						FormatUtils.MillionFormatSixDigits), };
		PojoTable dayTable = new PojoTable(VacacionesDto.class, dayColumns, false, true);
		// Sets the preferred viewport size before the table is wrapped; the explicit 800 × 400
		// dialog size below controls the final size.
		dayTable.getPreferredScrollableViewportSize().setSize(100, 50);
		EmpresaTableDialog dialog = new EmpresaTableDialog(this, dayTable);
		dialog.setTitle("Registros de Vacaciones");
		dialog.setHeaderTitle(employee.getNumero() + " : " + employee.getPersonaNombre());
		dialog.setHeaderDescription("Fecha de Ingreso: " + FormatUtils.SimpleDateFormat.format(employee.getFechaIngreso()));
		// initContent must run before showData so the table is in place when the rows arrive.
		dialog.initContent();
		dialog.setSize(800, 400);
		dialog.showData(vacations);
	}

	/**
	 * Same as showVacationRecords for the premium rows, with an extra column for the prima
	 * percentage.
	 */
	final void showPremiumRecords()
	{
		PojoColumn[] dayColumns = new PojoColumn[] { new DefaultPojoColumn("fechaAniversario", "Aniversario",
				"La fecha de aniversario en el a\u00f1o", FormatUtils.SimpleDateFormat),
				new DefaultPojoColumn("anio", "A\u00f1o"),
				new DefaultPojoColumn("antiguedadAniversario", "Antig\u00fcedad", "A\u00f1os de antig\u00fcedad al aniversario"),
				new DefaultPojoColumn("diasVacaciones", "D\u00edas",
						"D\u00edas de vacaciones que corresponden seg\u00fan la antig\u00fcedad"),
				new DefaultPojoColumn("prima", "Prima",
						"Porcentaje de prima vacacional otorgada",
						FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("diasDevengados", "Transcurridos",
						"Dias calendario transcurridos desde el aniversario anterior"),
				new DefaultPojoColumn("proporcionDiasDevengados", "Ganados",
						"D\u00edas de prima vacacional ganados seg\u00fan los d\u00edas calendario transcurridos",
						FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("diasPagados", "Pagados", "D\u00edas pagados en recibos de n\u00f3mina",
						FormatUtils.MillionFormatSixDigits), };
		PojoTable dayTable = new PojoTable(PrimaVacacionalDto.class, dayColumns, false, true);
		dayTable.getPreferredScrollableViewportSize().setSize(100, 50);
		EmpresaTableDialog dialog = new EmpresaTableDialog(this, dayTable);
		dialog.setTitle("Registros de Prima Vacacional");
		dialog.setHeaderTitle(employee.getNumero() + " : " + employee.getPersonaNombre());
		dialog.setHeaderDescription("Fecha de Ingreso: " + FormatUtils.SimpleDateFormat.format(employee.getFechaIngreso()));
		dialog.initContent();
		dialog.setSize(800, 400);
		dialog.showData(vacationPremiums);
	}

	/**
	 * Set to true after runPreCalculation shows its dialog; acceptTermination only offers a
	 * pre-calculation while it is false.
	 */
	boolean preCalculated;

	/**
	 * Created on first use and then reused, so repeated pre-calculations replace the content of
	 * the same window.
	 */
	TextDialog calculationDialog;

	/**
	 * Checks the CFDI box, date, period and reason in that order, failing on the first problem. It
	 * then starts PrecalculoTask on its own thread and shows the results dialog.
	 */
	final void runPreCalculation()
	{
		if (!generateCfdiCheck.isSelected())
		{
			throw new RuntimeException("Marque la casilla de Calcular CFDI de Finiquito");
		}

		Date terminationDate = terminationDatePicker.getDate();
		if (terminationDate == null)
		{
			throw new RuntimeException("La fecha de baja es inv\u00e1lida");
		}
		if (period == null)
		{
			throw new RuntimeException(
					"No existen los periodos para el a\u00f1o donde cae la baja, debe crearlos primero");
		}
		if (reasonField.getSelected() == null)
		{
			throw new RuntimeException("Indique el motivo de la baja");
		}

		String periodicity = employee.getPeriodicidad();
		int year = period.getAnio();
		int month = period.getPeriodo();
		final TextDialog dialog;
		// The results window is non-modal, monospaced and unwrapped, so the text report keeps its
		// column alignment.
		if (calculationDialog == null)
		{
			calculationDialog = new TextDialog(this);
			calculationDialog.setModal(false);
			calculationDialog.initContent();
			calculationDialog.setSize(800, 500);
			calculationDialog.setTitle("C\u00e1lculo de N\u00f3mina (Baja)");
			calculationDialog.getTextArea().setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
			calculationDialog.getTextArea().setWrapStyleWord(false);
			calculationDialog.getTextArea().setLineWrap(false);
		}
		dialog = calculationDialog;

		dialog.setHeaderTitle(
				"C\u00e1lculo (Baja) " + periodicity + ", A\u00f1o: " + year + ", Periodo: " + FormatUtils.TwoDigitsFormat
						.format(month));
		dialog.setHeaderDescription("Fecha de la Baja: " + FormatUtils.SimpleDateFormat.format(terminationDate) + " (PRE-CALCULO)");
		// The task receives this dialog and the results window. Starting it before showDialog lets
		// the window be on screen while the calculation runs.
		Thread calculationThread = new Thread(new PrecalculoTask(this, dialog));
		calculationThread.setName("CalculoNominaBajaThread");
		calculationThread.start();
		dialog.showDialog();
		// The flag is set as soon as the dialog has been shown, whatever the task's outcome.
		preCalculated = true;
	}

	/**
	 * Checks the date, reason and period, in a different order than runPreCalculation. Without a
	 * CFDI it confirms, then saves the settlement. With a CFDI it may first offer a
	 * pre-calculation, then runs calculateFiniquito and stores the resulting calculation id.
	 */
	@Override
	public void acceptTermination()
	{
		if (terminationDatePicker.getDate() == null)
		{
			throw new RuntimeException("La fecha de baja es inv\u00e1lida");
		}
		if (reasonField.getSelected() == null)
		{
			throw new RuntimeException("Indique el motivo de la baja");
		}
		if (period == null)
		{
			throw new RuntimeException(
					"No existen los periodos para el a\u00f1o donde cae la baja, debe crearlos primero");
		}

		CalculoFiniquitoDto dto;
		if (!generateCfdiCheck.isSelected())
		{
			int i = JOptionPane.showConfirmDialog(this,
					"\u00bfDesea dar de baja el empleado sin generar finiquito?", "Confirmaci\u00f3n",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// Any answer other than OK, including closing the prompt, keeps the dialog open and
			// saves nothing.
			if (i != JOptionPane.OK_OPTION)
			{
				setKeepOpen(true);
				return;
			}

			// Without a CFDI, buildSettlementDto skips the all-zero and savings fund checks, and
			// the DTO is sent to saveCalculoFiniquito.
			dto = buildSettlementDto();
			calculoId = payrollCalculator.saveCalculoFiniquito(dto);
		}
		else
		{
			// The prompt appears only until a pre-calculation has been run once in this dialog.
			if (!preCalculated)
			{
				int i = JOptionPane.showOptionDialog(this,
						"Es recomendable realizar un pre-c\u00e1lculo de la baja, \u00bfDesea realizarlo?",
						"Advertencia", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
						null,
						new String[] { "Realizar Pre-C\u00e1lculo", "Realizar la Baja", "Cancelar" },
						null);
				// Option 0 runs the pre-calculation and keeps the dialog open; option 2 only keeps
				// it open. Option 1, or any other result, goes on to the calculation.
				if (i == 0)
				{
					runPreCalculation();
					setKeepOpen(true);
					return;
				}
				else if (i == 2)
				{
					setKeepOpen(true);
					return;
				}
			}

			dto = buildSettlementDto();
			// The id comes from the calculation result's CalculoDto, unlike the no-CFDI path,
			// which takes it directly from saveCalculoFiniquito.
			calculoId = payrollCalculator.calculateFiniquito(dto, true).getCalculoDto().getId();
		}
	}

}
