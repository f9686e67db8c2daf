/*
 * Dialog that schedules a change to an employee's daily salary and derives the dependent payroll
 * figures from it. createContent loads the salary event in force today and builds the fields.
 * Listeners on the date, the increment type and the editable amounts feed a one-way cascade:
 * onIncrementTypeChanged, then recalcDailySalary, then recalcIntegrationFactor, then
 * recalcIntegratedSalary, each ending by calling the next. clearForm resets every field from that
 * salary event and shows the dialog, and save validates the entered values, throwing on the first
 * invalid one. Because these all read salaryEvent, createContent must run first.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.gte;
import static com.belnovio.common.querier.FilterFactory.lte;
import static com.belnovio.common.querier.FilterFactory.toList;
import static com.belnovio.common.util.FormatUtils.MillionFormat;
import static com.belnovio.common.util.FormatUtils.MillionFormatFourDigits;
import static com.belnovio.common.util.FormatUtils.MillionFormatSixDigits;
import static com.belnovio.common.util.FormatUtils.SimpleDateFormat;
import static com.belnovio.common.util.GuiUtils.createBigDecimal;
import static com.belnovio.common.util.GuiUtils.createDatePicker;
import static com.belnovio.common.util.GuiUtils.createSimpleLabel;
import static com.belnovio.common.util.GuiUtils.setReadOnly;
import static com.belnovio.common.util.NumericUtils.bgRound;

import com.belnovio.cofac.accountpicker.CatalogoPicker;
import com.belnovio.cofac.components.options.ComboOptions;
import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.nomina.NominaCalculos;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class IncreaseSalaryDialog extends BaseDialog {

	public IncreaseSalaryDialog(Window owner, ConfigService service, DataService salaryService,
			EmpleadoNominaDto employee, List<TablaVacacionesDto> vacationTable) {
		super(owner);
		this.service = service;
		this.salaryService = salaryService;
		this.employee = employee;
		this.vacationTable = vacationTable;
		setTitle("Cambio de Salario");
		setSubtitle(employee.getNumero() + " : " + employee.getPersonaNombre());
		setHeader("Programar cambio de salario");
	}

	@Override
	protected JComponent createContent() {
		// The salary event in force on today's date, not on the chosen change date, is the base
		// for every increment and for the lower-salary warning in save.
		salaryEvent = salaryService.findEventoSalario(employee.getId(), new Date());
		final PojoColumn[] cols = { new DefaultPojoColumn("name", "Clave").setSize("50"),
				new DefaultPojoColumn("description", "Descripción").setSize("400") };
		lastSalaryField = createBigDecimal(9, 4, MillionFormatSixDigits);
		dateField = createDatePicker(SimpleDateFormat, null);
		incrementTypeCombo = new ActionEventDisableableComboBox(false);
		incrementValueField = createBigDecimal(9, 2, MillionFormat);
		dailySalaryField = createBigDecimal(9, 2, MillionFormat);
		integrationFactorField = createBigDecimal(9, 4, MillionFormatFourDigits);
		integratedSalaryField = createBigDecimal(9, 2, MillionFormat);
		contributionBaseField = createBigDecimal(9, 2, MillionFormat);
		// Both pickers list catalog entries with a code column and a description column; the
		// getters later return the chosen entry's description, not its code.
		salaryTypeField = new CatalogoPicker<NamedDescription>(NamedDescription.class,
				com.belnovio.catalogos.nomina.tipos.salario.TipoSalario.list(), cols, new ComboOptions(true));
		paymentTypeField = new CatalogoPicker<NamedDescription>(NamedDescription.class,
				com.belnovio.catalogos.nomina.tipos.pago.TipoPago.list(), cols, new ComboOptions(true));
		// The item text is compared literally: "Ninguno" locks the amount fields, and the selected
		// string goes unchanged to NominaCalculos.calcularIncremento, so renaming an item affects
		// both.
		incrementTypeCombo.addItem("Ninguno");
		incrementTypeCombo.addItem("Fijo");
		incrementTypeCombo.addItem("Porcentaje");
		incrementTypeCombo.addItem("Suma");
		final var container = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[150!]"));
		container.add(createSimpleLabel("Último Salario Diario"));
		container.add(setReadOnly(lastSalaryField), "growx");
		container.add(createSimpleLabel("Fecha de Cambio"));
		container.add(dateField, "growx");
		container.add(createSimpleLabel("Tipo de Incremento"));
		container.add(incrementTypeCombo, "growx");
		container.add(createSimpleLabel("Valor de Incremento"));
		container.add(incrementValueField, "growx");
		container.add(createSimpleLabel("Salario Diario"));
		container.add(dailySalaryField, "growx");
		container.add(createSimpleLabel("Factor de Integración"));
		container.add(integrationFactorField, "growx");
		container.add(createSimpleLabel("Salario Diario Integrado"));
		container.add(integratedSalaryField, "growx");
		container.add(createSimpleLabel("Salario Base de Cotización"));
		container.add(contributionBaseField, "growx");
		container.add(createSimpleLabel("Tipo de Salario"));
		container.add(salaryTypeField, "growx");
		container.add(createSimpleLabel("Tipo de Pago"));
		container.add(paymentTypeField, "growx");
		container.add(createButtonsPanel(), "span, align center");
		// Listeners are attached only after every field exists, because each one can enter the
		// recalculation chain, which reads several fields at once.
		dateField.addPropertyChangeListener("date", new DateChangeListener(this));
		incrementTypeCombo.addActionListener(new IncrementTypeActionListener(this));
		incrementValueField.addUserInputListener(new IncrementValueInputListener(this));
		dailySalaryField.addUserInputListener(new DailySalaryInputListener(this));
		integrationFactorField.addUserInputListener(new UserInputUpdateListener(this));
		// linkFields is called pairwise from the date down to the OK button, in the order the
		// fields appear on screen.
		linkFields(dateField, incrementTypeCombo);
		linkFields(incrementTypeCombo, incrementValueField);
		linkFields(incrementValueField, dailySalaryField);
		linkFields(dailySalaryField, integrationFactorField);
		linkFields(integrationFactorField, integratedSalaryField);
		linkFields(integratedSalaryField, contributionBaseField);
		linkFields(contributionBaseField, salaryTypeField.getComponent());
		linkFields(salaryTypeField.getComponent(), paymentTypeField.getComponent());
		linkFields(paymentTypeField, getOkButton());
		return container;
	}

	/**
	 * For "Ninguno", the increment and daily salary fields become read-only, the increment is
	 * reset to zero and the current daily salary is written into the integrated-salary field; any
	 * other type makes them editable again. It always ends with recalcDailySalary, so the whole
	 * cascade reflects the new type.
	 */
	final void onIncrementTypeChanged() {
		final var type = (String) incrementTypeCombo.getSelectedItem();
		incrementValueField.setEditable(!"Ninguno".equals(type));
		dailySalaryField.setEditable(!"Ninguno".equals(type));
		if ("Ninguno".equals(type)) {
			incrementValueField.setValue(NumericUtils.ZERO);
			integratedSalaryField.setValue(salaryEvent.getSalarioDiario());
		}
		recalcDailySalary();
	}

	/**
	 * The new daily salary is calcularIncremento applied to the event's daily salary with the
	 * selected type and increment value; a missing type or increment value gives zero instead. In
	 * both cases the factor is recalculated next.
	 */
	final void recalcDailySalary() {
		final var incrementType = (String) incrementTypeCombo.getSelectedItem();
		final var incrementBase = (BigDecimal) incrementValueField.getValue();
		if (incrementType == null || incrementBase == null) {
			dailySalaryField.setValue(NumericUtils.ZERO);
		} else {
			final var dailySalary = salaryEvent.getSalarioDiario();
			final var newDailySalary = NominaCalculos.calcularIncremento(dailySalary, incrementType, incrementBase);
			dailySalaryField.setValue(newDailySalary);
		}
		recalcIntegrationFactor();

	}

	final void recalcIntegrationFactor() {
		// Without a change date the factor, integrated salary and contribution base keep their
		// earlier values, because the chain stops here.
		final var date = dateField.getDate();
		if (date == null)
			return;

		// Seniority runs from the hire date to the chosen change date; a negative result is
		// handled below by clearing the factor.
		int seniority = NominaCalculos.calcularAntiguedad(employee.getFechaIngreso(), date);
		// a seniority of zero is treated as one year
		if (seniority == 0) seniority = 1;
		final var salaryCalculation = NumericUtils.safeBg((BigDecimal) dailySalaryField.getValue());
		// A negative seniority or a daily salary that is not above zero clears the factor instead
		// of computing it.
		if (seniority < 0 || !NumericUtils.gtZero(salaryCalculation)) {
			integrationFactorField.setValue(null);
		} else {
			TablaVacacionesDto vacationTableEntry = null;
			// The first row whose inclusive range holds the seniority wins; for example, seniority
			// 3 against rows 1–1 and 2–4 picks the second. With no match the entry stays null and
			// is passed on as null.
			for (var tableEntry : vacationTable) {
				if (tableEntry.getAntiguedadInicial() <= seniority && seniority <= tableEntry.getAntiguedadFinal()) {
					vacationTableEntry = tableEntry;
					break;
				}
			}
			final var integrationFactor = NominaCalculos.calcularFactorIntegracion(employee.getDiasAguinaldo(),
					vacationTableEntry, salaryCalculation);
			integrationFactorField.setValue(integrationFactor);
		}
		// This runs both after computing and after clearing the factor, so the integrated salary
		// and contribution base are refreshed in both cases.
		recalcIntegratedSalary();
	}

	final void recalcIntegratedSalary() {
		final var date = dateField.getDate();
		final var dailySalaryCalculation = NumericUtils.safeBg((BigDecimal) dailySalaryField.getValue());
		final var integrationFactor = NumericUtils.safeBg((BigDecimal) integrationFactorField.getValue());
		// Any missing input clears both results rather than leaving figures from an earlier state
		// on screen.
		if (date == null || !NumericUtils.gtZero(dailySalaryCalculation) || !NumericUtils.gtZero(integrationFactor)) {
			integratedSalaryField.setValue(null);
			contributionBaseField.setValue(null);
		} else {
			// These filters select the period for the employee's periodicity whose start and end
			// dates enclose the change date, with both bounds included.
			final var filters = toList(new Filter[] { eq("e.periodicidad", employee.getPeriodicidad()),
					lte("e.inicio", date), gte("e.termino", date) });
			PeriodoNominaDto payrollPeriod = salaryService.findPeriodo(filters);
			// The same filters are tried on the config service when the data service finds no
			// period; only when both come back empty is an exception thrown, before any field is
			// updated.
			if (payrollPeriod == null) {
				payrollPeriod = service.findPeriodoFallback(filters);
				if (payrollPeriod == null) {
					throw new RuntimeException("No existen los periodos de nómina para la periodicidad "
							+ employee.getPeriodicidad() + " de la fecha " + SimpleDateFormat.format(date));
				}
			}
			// The minimum salary always comes from zone "A", for the range that encloses the
			// change date; the year of the period found above appears in this error message.
			final SalarioMinimoDto minimumSalary = service.findSalarioMinimo(toList(new Filter[] { eq("e.zona", "A"),
					lte("e.desde", date), gte("e.hasta", date) }));
			if (minimumSalary == null) {
				throw new RuntimeException(
						"No se han capturado los salarios mínimos para el " + payrollPeriod.getAnio());
			}
			// Both results are rounded to two decimals before display, so the getters and save see
			// the rounded figures; the contribution base also depends on the minimum salary.
			final var integratedDailySalaryCalculation = NominaCalculos.calcularSalarioDiarioIntegrado(
					dailySalaryCalculation, integrationFactor);
			integratedSalaryField.setValue(bgRound(integratedDailySalaryCalculation, 2));
			final var contributionBase = NominaCalculos.calcularSalarioBaseCotizacion(dailySalaryCalculation,
					integrationFactor, minimumSalary.getSalario());
			contributionBaseField.setValue(bgRound(contributionBase, 2));
		}
	}

	/**
	 * Resets the form from the current salary event and then returns whatever showDialog returns.
	 * Combo events are switched off while the index is reset to "Ninguno" and the amounts are
	 * zeroed. After they are switched back on, onIncrementTypeChanged is called once explicitly to
	 * apply editability and run the cascade. The salary and payment pickers are preselected with
	 * the catalog entries that match the event's codes.
	 */
	public boolean clearForm() {
		clearFields();
		incrementTypeCombo.setEventEnabled(false);
		lastSalaryField.setValue(salaryEvent.getSalarioDiario());
		dateField.setDate(null);
		incrementTypeCombo.setSelectedIndex(0);
		incrementValueField.setValue(NumericUtils.ZERO);
		dailySalaryField.setValue(NumericUtils.ZERO);
		integrationFactorField.setValue(NumericUtils.ZERO);
		integratedSalaryField.setValue(NumericUtils.ZERO);
		contributionBaseField.setValue(NumericUtils.ZERO);
		salaryTypeField.setSelected(com.belnovio.catalogos.nomina.tipos.salario.TipoSalario.find(salaryEvent.getTipoSalario()));
		paymentTypeField.setSelected(com.belnovio.catalogos.nomina.tipos.pago.TipoPago.find(salaryEvent.getTipoPago()));
		incrementTypeCombo.setEventEnabled(true);
		onIncrementTypeChanged();
		dateField.requestFocus();
		return showDialog();
	}

	public Date getApplyDate() {
		return dateField.getDate();
	}

	public String getIncrementType() {
		return (String) incrementTypeCombo.getSelectedItem();
	}

	public BigDecimal getIncrementValue() {
		return (BigDecimal) incrementValueField.getValue();
	}

	public BigDecimal getDailySalary() {
		return (BigDecimal) dailySalaryField.getValue();
	}

	public BigDecimal getIntegrationFactor() {
		return (BigDecimal) integrationFactorField.getValue();
	}

	public BigDecimal getIntegratedDailySalary() {
		return (BigDecimal) integratedSalaryField.getValue();
	}

	public BigDecimal getContributionBase() {
		return (BigDecimal) contributionBaseField.getValue();
	}

	/**
	 * Returns the description of the selected entry, or null when nothing is selected; save
	 * rejects null.
	 */
	public String getSalaryType() {
		return salaryTypeField.getSelected() != null ? salaryTypeField.getSelected().getDescription() : null;
	}

	public String getPaymentType() {
		return paymentTypeField.getSelected() != null ? paymentTypeField.getSelected().getDescription() : null;
	}

	/**
	 * The checks run in a fixed order, and the first failure throws a RuntimeException carrying
	 * its message, so later fields go unchecked. A null or non-positive amount fails through
	 * safeBg and lteZero.
	 */
	@Override
	public void save() {
		if (getApplyDate() == null) {
			throw new RuntimeException("La fecha de aplicación es inválida");
		}
		if (getIncrementType() == null) {
			throw new RuntimeException("El tipo de incremento es inválido");
		}
		if (getIncrementValue() == null) {
			throw new RuntimeException("El valor del incremento es inválido");
		}
		final var dailySalaryCalculation = NumericUtils.safeBg(getDailySalary());
		if (NumericUtils.lteZero(dailySalaryCalculation)) {
			throw new RuntimeException("El salario diario debe ser mayor que cero");
		}
		if (NumericUtils.lteZero(NumericUtils.safeBg(getIntegrationFactor()))) {
			throw new RuntimeException("El factor de integración debe ser mayor que cero");
		}
		if (NumericUtils.lteZero(NumericUtils.safeBg(getIntegratedDailySalary()))) {
			throw new RuntimeException("El salario diario integrado debe ser mayor que cero");
		}
		if (NumericUtils.lteZero(NumericUtils.safeBg(getContributionBase()))) {
			throw new RuntimeException("El salario base de cotización debe ser mayor que cero");
		}
		if (getSalaryType() == null) {
			throw new RuntimeException("El tipo de salario es requerido");
		}
		if (getPaymentType() == null) {
			throw new RuntimeException("El tipo de pago es requerido");
		}
		// a lower salary than the current one must be confirmed by the user
		if (NumericUtils.lt(dailySalaryCalculation, salaryEvent.getSalarioDiario())) {
			final var msg = "El nuevo salario nominal (" + MillionFormat.format(dailySalaryCalculation)
			+ ") es menor al actual ("
			+ MillionFormat.format(salaryEvent.getSalarioDiario()) + "). ¿Desea Continuar?";
			// Because lt is strict, an equal salary never reaches this prompt, while 300.00
			// current against 280.00 new does; any answer but OK, including closing the prompt,
			// marks the dialog cancelled instead of throwing.
			if (JOptionPane.showConfirmDialog(this, msg, "Confirmación", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				setCancelled(true);
			}
		}
	}

	/**
	 * Used for the fallback payroll-period lookup and for the minimum-salary lookup.
	 */
	ConfigService							service;

	/**
	 * Used for the employee's salary event and for the first payroll-period lookup.
	 */
	DataService								salaryService;

	EmpleadoNominaDto						employee;

	/**
	 * Salary event loaded by createContent and read by the recalculations, clearForm and save.
	 */
	EventoSalarioDto						salaryEvent;

	/**
	 * Rows are scanned in list order, so where ranges overlap the earlier row wins.
	 */
	List<TablaVacacionesDto>				vacationTable;

	BigDecimalTextField						lastSalaryField;

	JXDatePicker							dateField;

	ActionEventDisableableComboBox			incrementTypeCombo;

	BigDecimalTextField						incrementValueField;

	BigDecimalTextField						integrationFactorField;

	BigDecimalTextField						dailySalaryField;

	BigDecimalTextField						integratedSalaryField;

	BigDecimalTextField						contributionBaseField;

	CatalogoPicker<NamedDescription>	salaryTypeField;

	CatalogoPicker<NamedDescription>	paymentTypeField;
}
