/*
 * Schedules a salary change for one employee: the user picks an effective date and an increment
 * rule, and the dialog derives the new daily salary, integration factor, integrated daily salary
 * and contribution base. createContent loads the salary event in force today, whose daily salary
 * is the base of every calculation, builds the form and attaches listeners to the date, increment
 * and factor fields. The recalculations form one chain, each calling the next: updateSeniority,
 * recalculateDailySalary, recalculateIntegrationFactor, recalculateSalaryBases. Entering it
 * partway therefore recomputes everything downstream. reset prepares the form and shows the
 * dialog; the public getters expose the values that onConfirm checks.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.dto.common.PeriodoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EventoSalarioDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.payroll.period.DescriptionTextFormatter;
import com.belnovio.cofac.ui.PojoComboPanel;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.aux.aux.labor.PayScheme;
import com.belnovio.aux.aux.labor.WorkWeek;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class SalaryChangeDialog2 extends FormDialog {

    DataAccess facade;
    CatalogoDao payrollService;
    EmpleadoNominaDto employee;
    EventoSalarioDto salaryEvent;
    /**
     * Rows of the employee's named vacation table, fetched on first need, ordered by starting
     * seniority and reused for the rest of the dialog's life.
     */
    List<TablaVacacionesDto> vacationTables;

    BigDecimalTextField lastDailySalaryField;
    JXDatePicker dateField;
    JTextField seniorityField;
    JTextField vacationTableField;
    ActionEventDisableableComboBox incrementTypeCombo;
    BigDecimalTextField incrementValueField;
    BigDecimalTextField integrationFactorField;
    BigDecimalTextField dailySalaryField;
    BigDecimalTextField integratedDailySalaryField;
    BigDecimalTextField contributionBaseField;
    PojoComboPanel<NamedDescription> salaryTypeCombo;
    PojoComboPanel<NamedDescription> paymentTypeCombo;

    public SalaryChangeDialog2(Window parent, DataAccess facade, CatalogoDao payrollService, EmpleadoNominaDto employee) {
        super(parent);
        this.facade = facade;
        this.payrollService = payrollService;
        this.employee = employee;
        this.setTitle("Cambio de Salario");
        this.setFormTitle(employee.getNumero() + " : " + employee.getPersonaNombre());
        this.setFormDescription("Programar cambio de salario");
    }

    @Override
    protected JComponent createContent() {
        // Today's event supplies the base daily salary, the last-salary display and the
        // preselected salary and payment types; reset and the recalculations read it, so it must
        // be loaded before either runs.
        this.salaryEvent = payrollService.findEventoSalarioPorFecha(employee.getId(), LocalDate.now());
        // Column set shared by both lookup combos: the entry key with size 50 and its description
        // with size 400.
        PojoColumn[] columns = {
                new DefaultPojoColumn("name", "Clave").setSize("50"),
                new DefaultPojoColumn("description", "Descripción").setSize("400"),
        };

        this.lastDailySalaryField = GuiUtils.createBigDecimal(9, 4, FormatUtils.MillionFormatSixDigits);
        this.dateField = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        this.seniorityField = GuiUtils.createTextField();
        this.vacationTableField = GuiUtils.createTextField();
        this.incrementTypeCombo = new ActionEventDisableableComboBox(false);
        this.incrementValueField = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        this.dailySalaryField = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        this.integrationFactorField = GuiUtils.createBigDecimal(9, 4, FormatUtils.MillionFormatFourDigits);
        this.integratedDailySalaryField = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        this.contributionBaseField = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        this.salaryTypeCombo = new PojoComboPanel<>(NamedDescription.class, PayScheme.catalog.getEntries(), columns, new DescriptionTextFormatter(true));
        this.paymentTypeCombo = new PojoComboPanel<>(NamedDescription.class, WorkWeek.catalog.getEntries(), columns, new DescriptionTextFormatter(true));
        // These four names are passed as the rule name to PayrollReport.applyAmountRule; "Ninguno"
        // at index 0 is also matched by string in onIncrementTypeChanged, so the text here and
        // there must stay equal.
        this.incrementTypeCombo.addItem("Ninguno");
        this.incrementTypeCombo.addItem("Fijo");
        this.incrementTypeCombo.addItem("Porcentaje");
        this.incrementTypeCombo.addItem("Suma");

        // Two cells per row: a label, then a field column fixed at 150 pixels.
        JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[150!]"));
        panel.add(GuiUtils.createSimpleLabel("Último Salario Diario"));
        panel.add(GuiUtils.setReadOnly(this.lastDailySalaryField), "growx");
        panel.add(GuiUtils.createSimpleLabel("Fecha de Cambio"));
        panel.add(this.dateField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Antigüedad"));
        panel.add(GuiUtils.setReadOnly(this.seniorityField), "growx");
        panel.add(GuiUtils.createSimpleLabel("Tabla Vacaciones"));
        panel.add(GuiUtils.setReadOnly(this.vacationTableField), "growx");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Incremento"));
        panel.add(this.incrementTypeCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Valor de Incremento"));
        panel.add(this.incrementValueField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Diario"));
        panel.add(this.dailySalaryField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Factor de Integración"));
        panel.add(this.integrationFactorField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Diario Integrado"));
        panel.add(this.integratedDailySalaryField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Salario Base de Cotización"));
        panel.add(this.contributionBaseField, "growx");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Salario"));
        panel.add(this.salaryTypeCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Pago"));
        panel.add(this.paymentTypeCombo, "growx");
        panel.add(this.createAcceptCancelPanel(), "span, align center");

        // Each listener is built with this dialog; the picker reports changes of its "date"
        // property and the numeric fields report through addUserInputListener.
        this.dateField.addPropertyChangeListener("date", new ModelChangeListener(this));
        this.incrementTypeCombo.addActionListener(new ListSelectionHandler(this));
        this.incrementValueField.addUserInputListener(new UpdateForwarder(this));
        this.dailySalaryField.addUserInputListener(new ActionUpdateListener(this));
        this.integrationFactorField.addUserInputListener(new ComponentUpdateListener(this));

        this.bindEnterNavigation(this.dateField, this.incrementTypeCombo);
        this.bindEnterNavigation(this.incrementTypeCombo, this.incrementValueField);
        this.bindEnterNavigation(this.incrementValueField, this.dailySalaryField);
        this.bindEnterNavigation(this.dailySalaryField, this.integrationFactorField);
        this.bindEnterNavigation(this.integrationFactorField, this.integratedDailySalaryField);
        this.bindEnterNavigation(this.integratedDailySalaryField, this.contributionBaseField);
        this.bindEnterNavigation(this.contributionBaseField, this.salaryTypeCombo.getTextField());
        this.bindEnterNavigation(this.salaryTypeCombo.getTextField(), this.paymentTypeCombo.getTextField());
        this.bindEnterNavigation(this.paymentTypeCombo, this.getAcceptButton());
        // The name shown here is the one recalculateIntegrationFactor looks up; updateSeniority
        // then runs the chain once for whatever date the picker holds.
        this.vacationTableField.setText(employee.getTablaVacaciones());
        this.updateSeniority();
        return panel;
    }

    /**
     * Whole years from hire date to the effective date, via PayrollReport.yearsBetweenLocalDates.
     * Without a date the field shows 0 and the chain stops here, leaving the salary fields as they
     * were.
     */
    final void updateSeniority() {
        LocalDate newDate = this.getEffectiveDate();
        if (newDate == null) {
            this.seniorityField.setText("0");
            return;
        }
        int years = PayrollReport.yearsBetweenLocalDates(employee.getFechaIngreso(), newDate);
        this.seniorityField.setText(Integer.toString(years));
        this.recalculateDailySalary();
    }

    /**
     * "Ninguno" locks the increment and daily salary fields, zeroes the increment and copies
     * today's salary into the integrated-salary field. That copy lasts only while no date is
     * chosen; with a date the chain reaches recalculateSalaryBases, which overwrites it with its
     * own result or null.
     */
    final void onIncrementTypeChanged() {
        String ruleName = (String) this.incrementTypeCombo.getSelectedItem();
        this.incrementValueField.setEditable(!"Ninguno".equals(ruleName));
        this.dailySalaryField.setEditable(!"Ninguno".equals(ruleName));
        if ("Ninguno".equals(ruleName)) {
            this.incrementValueField.setValue(NumericUtils.ZERO);
            this.integratedDailySalaryField.setValue(this.salaryEvent.getSalarioDiario());
        }
        this.recalculateDailySalary();
    }

    /**
     * Applies the selected rule and value to today's salary. A missing rule or value gives zero,
     * which makes recalculateIntegrationFactor set the factor to null and recalculateSalaryBases
     * clear both bases.
     */
    final void recalculateDailySalary() {
        String ruleName = (String) this.incrementTypeCombo.getSelectedItem();
        BigDecimal ruleValue = this.incrementValueField.getValue();
        if (ruleName == null || ruleValue == null) {
            this.dailySalaryField.setValue(NumericUtils.ZERO);
        } else {
            BigDecimal newSalary = PayrollReport.applyAmountRule(this.salaryEvent.getSalarioDiario(), ruleName, ruleValue);
            this.dailySalaryField.setValue(newSalary);
        }
        this.recalculateIntegrationFactor();
    }

    /**
     * Returns early without a date, leaving the factor unchanged. nextYears is parsed from
     * seniorityField, so updateSeniority must have written a number there; seniority 4 gives
     * nextYears 5. A salary not above zero nulls the factor instead of looking up a table.
     */
    final void recalculateIntegrationFactor() {
        LocalDate sinceWhen = this.getEffectiveDate();
        if (sinceWhen == null) {
            return;
        }
        // Seniority reached at the next anniversary
        int nextYears = Integer.parseInt(this.seniorityField.getText()) + 1;
        BigDecimal newSalary = NumericUtils.safeBg(this.dailySalaryField.getValue());
        if (nextYears > 0 && NumericUtils.gtZero(newSalary)) {
            TablaVacacionesDto table = null;
            // Any other table name is read from the database by name; the exact name "Vigente en
            // LFT" goes to PayrollReport.findVacationTable instead, with the anniversary year.
            if (!"Vigente en LFT".equals(employee.getTablaVacaciones())) {
                if (this.vacationTables == null) {
                    this.vacationTables = this.facade.findTablasVacaciones(
                            CollectionUtils.toList(
                                    FilterFactory.eq("e.nombre", employee.getTablaVacaciones())
                            ),
                            CollectionUtils.toList(
                                    Order.asc("e.antiguedadinicial")
                            ), -1, -1);
                }
                // The first row whose inclusive range holds nextYears wins: with rows 1 to 1, 2 to
                // 4 and 5 to 9, nextYears 5 picks the 5 to 9 row. No match raises an error naming
                // the seniority.
                for (TablaVacacionesDto t : this.vacationTables) {
                    if (t.getAntiguedadInicial() <= nextYears && nextYears <= t.getAntiguedadFinal()) {
                        table = t;
                        break;
                    }
                }
                if (table == null) {
                    throw new RuntimeException("No existe una entrada en la tabla de vacaciones del empleado para la antigüedad: " + nextYears);
                }
            } else {
                // Date of the anniversary at which nextYears is reached; its calendar year is
                // passed along with the seniority.
                LocalDate anniversaryDate = employee.getFechaIngreso().plusYears(nextYears);
                table = PayrollReport.findVacationTable(employee.getFechaIngreso(), employee.getTablaVacaciones(), nextYears, anniversaryDate.getYear(), null);
            }
            // Factor derived from getDiasAguinaldo, the chosen table row and the new daily salary.
            BigDecimal integrationFactor = PayrollReport.calculateVacationValue(employee.getDiasAguinaldo(), table, newSalary);
            this.integrationFactorField.setValue(integrationFactor);
        } else {
            this.integrationFactorField.setValue(null);
        }
        this.recalculateSalaryBases();
    }

    /**
     * Needs a date, a salary above zero and a factor above zero; if any is missing, both derived
     * fields are cleared. Otherwise it finds the payroll period covering the date for the
     * employee's periodicity, first through payrollService and then through facade. It also finds
     * the zone "A" minimum salary whose range covers the date; a missing period or minimum salary
     * raises an error.
     */
    final void recalculateSalaryBases() {
        Date effectiveDate = this.dateField.getDate();
        BigDecimal newSalary = NumericUtils.safeBg(this.dailySalaryField.getValue());
        BigDecimal integrationFactor = NumericUtils.safeBg(this.integrationFactorField.getValue());
        if (effectiveDate == null || !NumericUtils.gtZero(newSalary) || !NumericUtils.gtZero(integrationFactor)) {
            this.integratedDailySalaryField.setValue(null);
            this.contributionBaseField.setValue(null);
            return;
        }
        List<Filter> filters = CollectionUtils.toList(
                FilterFactory.eq("e.periodicidad", employee.getPeriodicidad()),
                FilterFactory.lte("e.inicio", effectiveDate),
                FilterFactory.gte("e.termino", effectiveDate)
        );
        PeriodoNominaDto paymentPeriod = this.payrollService.findPeriodoNomina(filters);
        if (paymentPeriod == null) {
            paymentPeriod = this.facade.findPeriodoNomina(filters);
            if (paymentPeriod == null) {
                throw new RuntimeException("No existen los periodos de nómina para la periodicidad " + employee.getPeriodicidad() + " de la fecha " + FormatUtils.SimpleDateFormat.format(effectiveDate));
            }
        }
        SalarioMinimoDto minimumSalary = this.facade.findSalarioMinimo(CollectionUtils.toList(
                FilterFactory.eq("e.zona", "A"),
                FilterFactory.lte("e.desde", effectiveDate),
                FilterFactory.gte("e.hasta", effectiveDate)
        ));
        if (minimumSalary == null) {
            throw new RuntimeException("No se han capturado los salarios mínimos para el " + paymentPeriod.getAnio());
        }
        // The integrated salary comes from multiplyAmounts of salary and factor; the contribution
        // base passes the minimum salary to PayrollReport.cappedProduct as its third argument.
        // Both are rounded to two decimals.
        this.integratedDailySalaryField.setValue(NumericUtils.bgRound(PayrollReport.multiplyAmounts(newSalary, integrationFactor), 2));
        this.contributionBaseField.setValue(NumericUtils.bgRound(PayrollReport.cappedProduct(newSalary, integrationFactor, minimumSalary.getSalario()), 2));
    }

    /**
     * Fills the form from salaryEvent and shows the dialog. Combo events are off while the
     * defaults are set, and onIncrementTypeChanged then runs the chain once. With the date cleared
     * and "Ninguno" selected, the chain stops at the date check. The dialog therefore opens with
     * factor and contribution base at zero and today's salary in the integrated field.
     */
    public boolean reset() {
        this.buildLayout();
        this.incrementTypeCombo.setEventEnabled(false);
        this.lastDailySalaryField.setValue(salaryEvent.getSalarioDiario());
        this.dateField.setDate(null);
        this.incrementTypeCombo.setSelectedIndex(0);
        this.incrementValueField.setValue(NumericUtils.ZERO);
        this.dailySalaryField.setValue(NumericUtils.ZERO);
        this.integrationFactorField.setValue(NumericUtils.ZERO);
        this.integratedDailySalaryField.setValue(NumericUtils.ZERO);
        this.contributionBaseField.setValue(NumericUtils.ZERO);
        // Preselects today's salary and payment types by finding their stored values in each
        // catalog.
        this.salaryTypeCombo.select(PayScheme.catalog.find(salaryEvent.getTipoSalario()));
        this.paymentTypeCombo.select(WorkWeek.catalog.find(salaryEvent.getTipoPago()));
        this.incrementTypeCombo.setEventEnabled(true);
        this.onIncrementTypeChanged();
        this.dateField.requestFocus();
        return this.showDialog();
    }

    /**
     * Picker value as a LocalDate, or null when nothing is chosen; the seniority, factor and
     * confirmation checks rely on it.
     */
    public LocalDate getEffectiveDate() {
        Date date = this.dateField.getDate();
        return date != null ? LocalDateUtils.toLocalDate(date) : null;
    }

    public String getIncrementType() {
        return (String) this.incrementTypeCombo.getSelectedItem();
    }

    public BigDecimal getIncrementValue() {
        return this.incrementValueField.getValue();
    }

    public BigDecimal getDailySalary() {
        return this.dailySalaryField.getValue();
    }

    public BigDecimal getIntegrationFactor() {
        return this.integrationFactorField.getValue();
    }

    public BigDecimal getIntegratedDailySalary() {
        return this.integratedDailySalaryField.getValue();
    }

    public BigDecimal getContributionBase() {
        return this.contributionBaseField.getValue();
    }

    /**
     * Gives the selected entry's description, not its key; the payment type getter below does the
     * same.
     */
    public String getSalaryType() {
        return this.salaryTypeCombo.getValue() != null ? this.salaryTypeCombo.getValue().getDescription() : null;
    }

    public String getPaymentType() {
        return this.paymentTypeCombo.getValue() != null ? this.paymentTypeCombo.getValue().getDescription() : null;
    }

    /**
     * Checks run in order and the first failure raises an error; null amounts pass through safeBg
     * before the zero tests.
     */
    @Override
    public void onConfirm() {
        if (this.getEffectiveDate() == null) {
            throw new RuntimeException("La fecha de aplicación es inválida");
        }
        if (this.getIncrementType() == null) {
            throw new RuntimeException("El tipo de incremento es inválido");
        }
        if (this.getIncrementValue() == null) {
            throw new RuntimeException("El valor del incremento es inválido");
        }
        BigDecimal dailySalary = NumericUtils.safeBg(this.getDailySalary());
        if (NumericUtils.lteZero(dailySalary)) {
            throw new RuntimeException("El salario diario debe ser mayor que cero");
        }
        if (NumericUtils.lteZero(NumericUtils.safeBg(this.getIntegrationFactor()))) {
            throw new RuntimeException("El factor de integración debe ser mayor que cero");
        }
        if (NumericUtils.lteZero(NumericUtils.safeBg(this.getIntegratedDailySalary()))) {
            throw new RuntimeException("El salario diario integrado debe ser mayor que cero");
        }
        if (NumericUtils.lteZero(NumericUtils.safeBg(this.getContributionBase()))) {
            throw new RuntimeException("El salario base de cotización debe ser mayor que cero");
        }
        if (this.getSalaryType() == null) {
            throw new RuntimeException("El tipo de salario es requerido");
        }
        if (this.getPaymentType() == null) {
            throw new RuntimeException("El tipo de pago es requerido");
        }
        // A lower salary than the current one needs explicit confirmation, otherwise the dialog stays open
        if (NumericUtils.lt(dailySalary, this.salaryEvent.getSalarioDiario()) &&
                JOptionPane.showConfirmDialog(this,
                        "El nuevo salario nominal (" + FormatUtils.MillionFormat.format(dailySalary)
                                + ") es menor al actual (" + FormatUtils.MillionFormat.format(this.salaryEvent.getSalarioDiario())
                                + "). ¿Desea Continuar?",
                        "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            // Only a strictly lower salary prompts: 480.00 against a current 500.00 asks, while
            // 500.00 against 500.00 does not.
            this.setKeepOpen(true);
        }
    }
}
