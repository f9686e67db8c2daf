/*
 * Dialog that schedules a new salary for one employee, starting from a chosen payroll period.
 * createContent reads the employee's current daily salary, fills the year list and, through
 * loadPeriods, the periods of the employee's periodicity for the chosen year, preselecting the
 * first period after those already calculated. Periods and calculations come from the DataService,
 * and the ConfigService is used only as a fallback source of periods. save validates the start
 * date and the salary, and the results are read through getSelectedStartDate and getNewSalary.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.cofac.accountpicker.PeriodoNominaRenderer;
import com.belnovio.cofac.accountpicker.items.PeriodoItem;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dialogs.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.DataService;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class SalaryChangeScheduleDialog extends BaseDialog {

	/**
	 * Fallback source of payroll periods when the payroll service returns none for the year.
	 */
	ConfigService periodService;

	DataService payrollService;

	/**
	 * Employee whose id, number, name and periodicity drive the lookups and titles.
	 */
	EmpleadoNominaDto employee;

	BigDecimalTextField lastDailySalaryField;
	JTextField periodicityField;
	JComboBox yearCombo;
	JComboBox periodCombo;
	BigDecimalTextField newSalaryField;
	
	public SalaryChangeScheduleDialog(Window parent, ConfigService periodService, DataService payrollService, EmpleadoNominaDto employee) {	
		super(parent);
		this.periodService = periodService;
		this.payrollService = payrollService;
		this.employee = employee;
		setTitle("Cambio de Sueldo");
		setSubtitle(employee.getNumero() + " : " + employee.getPersonaNombre());
		setMessage("Programar cambio de sueldo del periodo");
	}
	
	@Override
	protected JComponent createContent() {

		// Salary event in effect when the content is built; its daily salary fills both the
		// read-only field and the editable new-salary field.
		EventoSalarioDto evt = payrollService.getEventoSalario(employee.getId(), new Date());
		
		lastDailySalaryField = GuiUtils.createBigDecimal(9,4,FormatUtils.MillionFormatSixDigits);
		periodicityField = GuiUtils.createTextField();
		yearCombo = GuiUtils.createComboBox();
		periodCombo = GuiUtils.createComboBox();
		newSalaryField = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
		
		periodCombo.setRenderer(new PeriodoNominaRenderer());
		
		// Years run from 2014 up to one past the configured year, inclusive, so the following year
		// can be chosen too.
		for (int y=2014; y<=AnioConfig.anio+1; y++)
			yearCombo.addItem(Integer.valueOf(y));
		
		yearCombo.setSelectedItem(AnioConfig.anio);
		
		lastDailySalaryField.setValue(evt.getSalarioDiario());
		periodicityField.setText(employee.getPeriodicidad());
		newSalaryField.setValue(evt.getSalarioDiario());
		
		JPanel panel = new JPanel(new MigLayout("insets 10","[][80!][80!][160!]"));
		
		panel.add(GuiUtils.createSimpleLabel("\u00daltimo Salario Diario"));
		panel.add(GuiUtils.setReadOnly(lastDailySalaryField),"span 2, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Periodicidad"));
		panel.add(GuiUtils.setReadOnly(periodicityField),"span 2, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Aplica Desde"));		
		panel.add(yearCombo, "growx");
		panel.add(periodCombo, "span 2, growx, wrap");
		panel.add(GuiUtils.createSimpleLabel("Nuevo Sueldo"));
		panel.add(newSalaryField,"span 2, growx, wrap 15");
		panel.add(createButtonPanel(), "span, align center");
		
		// Registered after the initial year is set, so that preselection fires no action event;
		// loadPeriods is then called directly for the first fill.
		yearCombo.addActionListener(new CaptchaCallback(this));
		
		loadPeriods();
		
		chainFocus(yearCombo, periodCombo);
		chainFocus(periodCombo, newSalaryField);
		chainFocus(newSalaryField, getConfirmButton());

		return panel;
	}
	
	/**
	 * Rebuilds the period list for the current year. With no periodicity the combo stays empty, so
	 * getSelectedStartDate returns null and save refuses. Calculations are keyed by period number,
	 * so a later calculation for the same period replaces an earlier one and the map size counts
	 * distinct periods.
	 */
	final void loadPeriods() {
		
		final String periodicidad = employee.getPeriodicidad();
		final int year = ((Number) yearCombo.getSelectedItem()).intValue();
		
		periodCombo.removeAllItems();
		
		if (periodicidad!=null) {
			
			List<PeriodoNominaDto> periodos = payrollService.listPeriodosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicidad),FilterFactory.eq("e.anio",year)), Order.toList(Order.asc("e.periodo")), -1, -1);

			// The ConfigService is asked only when the payroll service has no periods for this
			// periodicity and year.
			if (periodos.size()==0)
				periodos = periodService.listPeriodosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicidad),FilterFactory.eq("e.anio",year)), Order.toList(Order.asc("e.periodo")), -1, -1);			
			
			List<CalculoNominaDto> calculosNomina = payrollService.listCalculosNomina(FilterFactory.toList(FilterFactory.eq("e.periodicidad", periodicidad),FilterFactory.eq("e.anio",year)), Order.toList(Order.asc("e.periodo")), -1, -1);

			Map<Integer,CalculoNominaDto> calcs = new HashMap<>();
			
			for (CalculoNominaDto calc : calculosNomina) {
				calcs.put(calc.getPeriodo(), calc);
			}			
			
			for (PeriodoNominaDto Periodo : periodos) {	
				// A period with no calculation gets a null calculation in its PeriodoItem.
				PeriodoItem periodo = new PeriodoItem(calcs.get(Integer.valueOf(Periodo.getPeriodo())), Periodo);
				periodCombo.addItem(periodo);
			}
			
			// preselect the first period after the already calculated ones, or the last period
			int selected = calcs.size()<periodos.size() ? calcs.size() : periodos.size()-1;
			// For example, 24 periods and 5 calculations select index 5, the sixth period; 24 and
			// 24 select index 23; with no periods and no calculations the value is -1, which
			// clears the selection.
			periodCombo.setSelectedIndex(selected);
		} // fi (periodicidad!=null)
		
	} // loadPeriods
	
	/**
	 * Returns the selected period's start date, or null when the combo has no selection.
	 */
	public Date getSelectedStartDate() {
		PeriodoItem start = (PeriodoItem) periodCombo.getSelectedItem();
		Date res = null;
		if (start!=null) {
			res=start.getFechaInicio();
		}
		return res;		
	}
	
	public BigDecimal getNewSalary() {
		return NumericUtils.safeBg((BigDecimal) newSalaryField.getValue());
	}
	
	@Override
	public void save() {
		if (getSelectedStartDate()==null)
			throw new RuntimeException("Debe seleccionar un periodo apartir del cual aplica el nuevo sueldo");
		// signum rejects both zero and negative amounts; 0.00 gives 0 and fails.
		if (getNewSalary().signum()<=0)
			throw new RuntimeException("El nuevo sueldo del periodo debe ser mayor que cero");
	}

} // SalaryChangeScheduleDialog
