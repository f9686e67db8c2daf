/*
 * Collects the hiring data for a payroll employee, optionally as an employer substitution, and
 * saves it as a payroll contract. createContent builds the form and fills the vacation-table combo
 * from empleadoService. load seeds values from the employee, runs one initial recalculation and
 * attaches listeners only afterwards, so the seeding fires none of them. Edits then flow down a
 * chain: the hire date adjusts the IMSS date and recomputes seniority, and seniority feeds
 * recalcularSalarioBase, which derives the integration factor, the integrated daily salary and the
 * contribution base. onConfirm re-validates the form, throws a RuntimeException with a user
 * message at the first failure, and otherwise passes every value to
 * activacionService.saveContratoNomina.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.aux.aux.labor.WorkWeek;
import com.belnovio.aux.aux.labor.PayScheme;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.ui.PojoComboPanel;
import com.belnovio.cofac.payroll.period.DescriptionTextFormatter;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.cofac.dto.global.fiscal.TablaVacacionesDto;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.action.SoloNumerosKeyListener;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.DateField;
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
import java.time.Month;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AltaNominaSustitucionDialog extends FormDialog {
    /**
     * Supplies the vacation-table codes shown in the combo and the stored table rows queried for
     * any table other than the statutory LFT one.
     */
    DataAccess empleadoService;
    /**
     * Receives the single save call made at the end of onConfirm.
     */
    RecordService activacionService;
    EmpleadoNominaDto empleado;
    /**
     * Only its salary is used, as the last argument to cappedProduct when deriving the
     * contribution base.
     */
    SalarioMinimoDto salarioMinimo;

    /**
     * Controls whether the IMSS date and the three already-paid benefit fields can be edited; see
     * actualizarEditables.
     */
    JCheckBox sustitucionCheckBox;
    DateField fechaIngreso;
    DateField fechaAltaImss;
    DateField fechaPrimerCalculo;
    /**
     * Whole years of service between the hire date and the first calculation date.
     * recalcularSalarioBase parses it back, so it must hold an integer or be blank.
     */
    JTextField antiguedad;
    JTextField diasAguinaldo;
    ActionEventDisableableComboBox tablaVacaciones;
    /**
     * Shown with four decimals, unlike the amount fields, which use two.
     */
    BigDecimalTextField factorIntegracion;
    BigDecimalTextField salarioDiario;
    BigDecimalTextField salarioDiarioIntegrado;
    BigDecimalTextField salarioBaseCotizacion;
    PojoComboPanel<NamedDescription> tipoSalario;
    PojoComboPanel<NamedDescription> tipoPago;
    BigDecimalTextField diasAguinaldoPagados;
    JTextField diasVacaciones;
    BigDecimalTextField diasPrimaVacacional;

    public AltaNominaSustitucionDialog(Window owner,
                                       DataAccess empleadoService,
                                       RecordService activacionService,
                                       EmpleadoNominaDto empleado,
                                       SalarioMinimoDto salarioMinimo) {
        // The employee's number and name become the form title; the form itself is built later,
        // when load calls buildLayout.
        super(owner);
        this.empleadoService = empleadoService;
        this.activacionService = activacionService;
        this.empleado = empleado;
        this.salarioMinimo = salarioMinimo;
        setTitle("Activación");
        setFormTitle(empleado.getNumero() + " : " + empleado.getPersonaNombre());
        setFormDescription("Ingrese la Alta para el Empleado");
    }

    @Override
    protected JComponent createContent() {
        // Each code becomes one combo item, in the order returned.
        List<String> vacationTables = empleadoService.listCodes();

        // Both catalog combos show the same two columns, key and description.
        PojoColumn[] comboColumns = {
                new DefaultPojoColumn("name", "Clave").setSize("50"),
                new DefaultPojoColumn("description", "Descripción").setSize("400")
        };

        sustitucionCheckBox = GuiUtils.createCheckBox("Es sustitución patronal");
        fechaIngreso = GuiUtils.createDateField();
        fechaAltaImss = GuiUtils.createDateField();
        fechaPrimerCalculo = GuiUtils.createDateField();
        antiguedad = GuiUtils.createTextField();
        diasAguinaldo = GuiUtils.createTextField();
        tablaVacaciones = new ActionEventDisableableComboBox(false);
        salarioDiario = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        factorIntegracion = GuiUtils.createBigDecimal(9, 4, FormatUtils.MillionFormatFourDigits);
        salarioDiarioIntegrado = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        salarioBaseCotizacion = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        tipoSalario = new PojoComboPanel<>(NamedDescription.class, PayScheme.catalog.getEntries(), comboColumns,
                new DescriptionTextFormatter(true));
        tipoPago = new PojoComboPanel<>(NamedDescription.class, WorkWeek.catalog.getEntries(), comboColumns,
                new DescriptionTextFormatter(true));
        diasAguinaldoPagados = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);
        diasVacaciones = GuiUtils.createTextField();
        // Starts at "0" so that onConfirm reads zero vacation days when no substitution is
        // entered.
        diasVacaciones.setText("0");
        diasPrimaVacacional = GuiUtils.createBigDecimal(9, 2, FormatUtils.MillionFormat);

        for (String vacationTable : vacationTables) {
            tablaVacaciones.addItem(vacationTable);
        }

        // Three columns: a right-aligned label, a field fixed at 150 pixels and a hint text.
        JPanel content = new JPanel(new MigLayout("insets 10", "[]5[150!]5[]"));

        content.add(sustitucionCheckBox, "skip 1, span, al l, wrap");
        content.add(new JSeparator(JSeparator.HORIZONTAL), "span, growx, wrap");
        content.add(GuiUtils.createSimpleLabel("Fecha de Ingreso"), "al r");
        content.add(fechaIngreso, "growx");
        content.add(GuiUtils.createSimpleLabel("(fecha de inicio de relación laboral)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Fecha de Alta IMSS"), "al r");
        // The IMSS date and the paid-benefit fields start read-only. The derived salary fields are
        // not set read-only, so the user can overwrite them, and whatever they hold is what gets
        // saved.
        content.add(GuiUtils.setReadOnly(fechaAltaImss), "growx");
        content.add(GuiUtils.createSimpleLabel("(fecha de alta en el IMSS)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Fecha del Primer Cálculo"), "al r");
        content.add(fechaPrimerCalculo, "growx");
        content.add(GuiUtils.createSimpleLabel("(para calcular la antigüedad a ésta fecha)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Antigüedad"), "al r");
        content.add(GuiUtils.setReadOnly(antiguedad), "growx");
        content.add(GuiUtils.createSimpleLabel("(antigüedad desde el inicio de relación laboral hasta cuando se realizará el primer cálculo)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Días de Aguinaldo"), "al r");
        content.add(diasAguinaldo, "growx");
        content.add(GuiUtils.createSimpleLabel("(días de aguinaldo como prestación al empleado)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Tabla de Vacaciones"), "al r");
        content.add(tablaVacaciones, "growx");
        content.add(GuiUtils.createSimpleLabel("(tabla para calcular sus días de vacaciones y prima vacacional)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Salario Diario"), "al r");
        content.add(salarioDiario, "growx");
        content.add(GuiUtils.createSimpleLabel("(salario diario nominal)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Factor de Integración"), "al r");
        content.add(factorIntegracion, "growx");
        content.add(GuiUtils.createSimpleLabel("(factor calculado con las prestaciones mínimas de ley)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Salario Diario Integrado"), "al r");
        content.add(salarioDiarioIntegrado, "growx");
        content.add(GuiUtils.createSimpleLabel("(salario nominal * FI + prestaciones adicionales que apliquen)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Salario Base de Cotización"), "al r");
        content.add(salarioBaseCotizacion, "growx");
        content.add(GuiUtils.createSimpleLabel("(salario nominal * FI + prestaciones adicionales que apliquen para el IMSS)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Tipo de Salario"), "al r");
        content.add(tipoSalario, "growx");
        content.add(GuiUtils.createSimpleLabel("(tipo de salario que aplica para el IMSS)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Tipo de Pago"), "al r");
        content.add(tipoPago, "growx");
        content.add(GuiUtils.createSimpleLabel("(tipo de pago que aplica para el IMSS)"), "wrap");

        content.add(new JSeparator(JSeparator.HORIZONTAL), "span, growx, wrap");
        content.add(GuiUtils.createSimpleLabel("Prestaciones base ya pagadas en el año de sustitución"), "skip 1, span, wrap");
        content.add(GuiUtils.createSimpleLabel("Días de Aguinaldo"), "al r");
        content.add(GuiUtils.setReadOnly(diasAguinaldoPagados), "growx");
        content.add(GuiUtils.createSimpleLabel("(dias ya pagados)"), "wrap");

        content.add(GuiUtils.createSimpleLabel("Días de Vacaciones"), "al r");
        content.add(GuiUtils.setReadOnly(diasVacaciones), "growx");
        content.add(GuiUtils.createSimpleLabel("(días totales disfrutados o pagados)"), "wrap");
        content.add(GuiUtils.createSimpleLabel("Días Prima Vacacional"), "al r");
        content.add(GuiUtils.setReadOnly(diasPrimaVacacional), "growx");
        content.add(GuiUtils.createSimpleLabel("(dias pagados)"), "wrap");

        content.add(createAcceptCancelPanel(), "span, align center");

        // Enter moves focus through the fields in form order, read-only ones included, and ends on
        // the accept button.
        bindEnterNavigation(fechaIngreso, fechaAltaImss);
        bindEnterNavigation(fechaAltaImss, fechaPrimerCalculo);
        bindEnterNavigation(fechaPrimerCalculo, diasAguinaldo);
        bindEnterNavigation(diasAguinaldo, tablaVacaciones);
        bindEnterNavigation(tablaVacaciones, salarioDiario);
        bindEnterNavigation(salarioDiario, factorIntegracion);
        bindEnterNavigation(factorIntegracion, salarioDiarioIntegrado);
        bindEnterNavigation(salarioDiarioIntegrado, salarioBaseCotizacion);
        bindEnterNavigation(salarioBaseCotizacion, tipoSalario.getTextField());
        bindEnterNavigation(tipoSalario.getTextField(), tipoPago.getTextField());
        bindEnterNavigation(tipoPago.getTextField(), diasAguinaldoPagados);
        bindEnterNavigation(diasAguinaldoPagados, diasVacaciones);
        bindEnterNavigation(diasVacaciones, diasPrimaVacacional);
        bindEnterNavigation(diasPrimaVacacional, getAcceptButton());
        return content;
    }

    /**
     * Runs on every checkbox action. Unchecking also resets the IMSS date to the hire date and
     * zeroes the paid-benefit fields, so a plain hire never keeps values typed while it was marked
     * as a substitution.
     */
    private void actualizarEditables() {
        if (sustitucionCheckBox.isSelected()) {
            fechaAltaImss.setEditable(true);
            diasAguinaldoPagados.setEditable(true);
            diasVacaciones.setEditable(true);
            diasPrimaVacacional.setEditable(true);
        } else {
            fechaAltaImss.setEditable(false);
            diasAguinaldoPagados.setEditable(false);
            diasVacaciones.setEditable(false);
            diasPrimaVacacional.setEditable(false);
            fechaAltaImss.setLocalDate(fechaIngreso.getLocalDate());
            diasAguinaldoPagados.setValue(NumericUtils.ZERO);
            diasVacaciones.setText("0");
            diasPrimaVacacional.setValue(NumericUtils.ZERO);
        }
    }

    /**
     * Keeps the IMSS date no earlier than the hire date. Without substitution it always mirrors
     * the hire date. With substitution, a user-entered IMSS date is kept unless the new hire date
     * is later; for example, hire 2021-05-01 with IMSS 2021-03-01 moves IMSS to 2021-05-01.
     */
    private void actualizarFechaAlta() {
        LocalDate fechaIngresoValue = fechaIngreso.getLocalDate();
        LocalDate fechaAltaImssValue = fechaAltaImss.getLocalDate();
        if (fechaIngresoValue == null) {
            fechaAltaImss.setLocalDate(null);
        } else if (!sustitucionCheckBox.isSelected()) {
            fechaAltaImss.setLocalDate(fechaIngresoValue);
        } else if (fechaAltaImssValue == null) {
            fechaAltaImss.setLocalDate(fechaIngresoValue);
        } else {
            if (LocalDateUtils.gt(fechaIngresoValue, fechaAltaImssValue)) {
                fechaAltaImss.setLocalDate(fechaIngresoValue);
            }
        }

        // Runs on every branch, including a cleared hire date, which then blanks seniority.
        recalcularAntiguedad();
    }

    /**
     * Requires a hire date after 1950-01-01, otherwise it blanks seniority. If the first
     * calculation date falls before the hire date, an error message is shown and seniority keeps
     * its old text. Only a valid pair updates seniority and triggers recalcularSalarioBase.
     * Blanking seniority does not recompute, so the derived salary fields keep their last values.
     */
    private void recalcularAntiguedad() {
        LocalDate fechaIngresoValue = fechaIngreso.getLocalDate();
        LocalDate fechaPrimerCalculoValue = fechaPrimerCalculo.getLocalDate();
        if (fechaIngresoValue != null && LocalDateUtils.gt(fechaIngresoValue, LocalDate.of(1950, Month.JANUARY, 1))) {
            if (fechaPrimerCalculoValue == null) {
                antiguedad.setText(null);
            } else {
                if (LocalDateUtils.lt(fechaPrimerCalculoValue, fechaIngresoValue)) {
                    JOptionPane.showMessageDialog(this, "La fecha de primer cálculo debe ser mayor o igual que la fecha de ingreso", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                } else {
                    // For example, hire 2020-03-10 and first calculation 2023-06-01 give the year
                    // count that yearsBetweenLocalDates returns for that span.
                    int antiguedadEnAnos = PayrollReport.yearsBetweenLocalDates(fechaIngresoValue, fechaPrimerCalculoValue);
                    antiguedad.setText(Integer.toString(antiguedadEnAnos));
                    recalcularSalarioBase();
                }
            }
        } else {
            antiguedad.setText(null);
        }
    }

    /**
     * Derives the three salary fields only when seniority is non-negative, aguinaldo is at least
     * 15 days, a table is selected, the daily salary is positive and a hire date is set. In every
     * other case it clears the three fields to null.
     */
    final void recalcularSalarioBase() {
        int antigueda = CfdiReportUtils.parseIntOrZero(antiguedad.getText().trim());
        int diasAguinaldoValue = CfdiReportUtils.parseIntOrZero(diasAguinaldo.getText().trim());
        String tablaVacacionesValue = (String) tablaVacaciones.getSelectedItem();
        BigDecimal salarioDiarioValue = CfdiReportUtils.readFieldAmount(salarioDiario);

        if (antigueda >= 0 && diasAguinaldoValue >= 15 && tablaVacacionesValue != null && NumericUtils.gtZero(salarioDiarioValue)
                && fechaIngreso.getLocalDate() != null) {
            // Turns completed years into the current service year, so 2 completed years become
            // year 3, and that value is matched against the table ranges.
            antigueda = antigueda + 1;

            LocalDate fechaIngresoValue = fechaIngreso.getLocalDate();

            TablaVacacionesDto buscarTabla = null;
            // For example, hire 2020-03-10 with service year 3 gives 2023-03-10; its year is
            // passed to findVacationTable.
            LocalDate refDate = fechaIngresoValue.plusYears(antigueda);
            // Buscar la tablas
            if ("Vigente en LFT".equals(tablaVacacionesValue)) {
                buscarTabla = PayrollReport.findVacationTable(fechaIngresoValue, tablaVacacionesValue, antigueda, refDate.getYear(), null);
            } else {
                List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.nombre", tablaVacacionesValue));
                List<Order> orderings = CollectionUtils.toList(Order.asc("e.antiguedadinicial"));
                // Rows come sorted by starting seniority, so the first row whose inclusive range
                // from antiguedadInicial to antiguedadFinal contains the service year wins. With
                // no match, buscarTabla stays null and is passed on as null.
                List<TablaVacacionesDto> tablasVacaciones = empleadoService.findTablasVacaciones(filters, orderings, -1, -1);
                for (TablaVacacionesDto tablaVacacionesDto : tablasVacaciones) {
                    if (tablaVacacionesDto.getAntiguedadInicial() <= antigueda && antigueda <= tablaVacacionesDto.getAntiguedadFinal()) {
                        buscarTabla = tablaVacacionesDto;
                        break;
                    }
                }
            }

            // The result is used as the integration factor and feeds both products below.
            BigDecimal factorIntegración = PayrollReport.calculateVacationValue(diasAguinaldoValue, buscarTabla, salarioDiarioValue);

            factorIntegracion.setValue(factorIntegración);

            // For example, a daily salary of 500.00 and a factor of 1.0452 give 522.60 after
            // rounding to two places.
            BigDecimal salarioDiarioIntegrada = PayrollReport.multiplyAmounts(salarioDiarioValue, factorIntegración);
            salarioDiarioIntegrada = NumericUtils.bgRound(salarioDiarioIntegrada, 2);
            salarioDiarioIntegrado.setValue(salarioDiarioIntegrada);
            // The contribution base comes from cappedProduct with the minimum wage, so it can
            // differ from the integrated salary above. Both are rounded to two decimals.
            BigDecimal salarioBaseCotización = PayrollReport.cappedProduct(salarioDiarioValue, factorIntegración, salarioMinimo.getSalario());
            salarioBaseCotización = NumericUtils.bgRound(salarioBaseCotización, 2);
            salarioBaseCotizacion.setValue(salarioBaseCotización);

        } else {

            factorIntegracion.setValue(null);
            salarioDiarioIntegrado.setValue(null);
            salarioBaseCotizacion.setValue(null);

        }
    }

    /**
     * Builds the form, seeds it and blocks in showDialog, returning its result. The daily salary
     * is seeded as zero and the first calculation date as today. When the hire date is valid and
     * not later than today, the initial recalcularAntiguedad reaches recalcularSalarioBase, fails
     * the positive-salary test and replaces the zeros just set on the derived fields with null. A
     * hire date later than today shows the date error here, before the dialog opens.
     */
    public boolean load() {
        buildLayout();

        fechaIngreso.setLocalDate(empleado.getFechaIngreso());
        fechaAltaImss.setLocalDate(empleado.getFechaIngreso());
        fechaPrimerCalculo.setLocalDate(LocalDate.now());
        diasAguinaldo.setText(Integer.toString(empleado.getDiasAguinaldo()));
        tablaVacaciones.setSelectedItem(empleado.getTablaVacaciones());
        salarioDiario.setValue(NumericUtils.ZERO);
        factorIntegracion.setValue(NumericUtils.ZERO);
        salarioDiarioIntegrado.setValue(NumericUtils.ZERO);
        salarioBaseCotizacion.setValue(NumericUtils.ZERO);

        recalcularAntiguedad();

        // Listeners are attached only after seeding, so the setters above trigger no recalculation
        // beyond the explicit call.
        sustitucionCheckBox.addActionListener(e -> actualizarEditables());

        fechaIngreso.setUserInputListener(f -> actualizarFechaAlta());
        fechaPrimerCalculo.setUserInputListener(f -> recalcularAntiguedad());
        // Restricts typing to digits and adds a key-release listener that receives this dialog.
        diasAguinaldo.addKeyListener(new SoloNumerosKeyListener());
        diasAguinaldo.addKeyListener(new KeyReleaseListener(this));
        tablaVacaciones.addActionListener(e -> recalcularSalarioBase());
        salarioDiario.addUserInputListener(f -> recalcularSalarioBase());
        return showDialog();
    }

    @Override
    public void onConfirm() {
        LocalDate fechaIngresoValue = fechaIngreso.getLocalDate();
        if (fechaIngresoValue == null) {
            throw new RuntimeException("La fecha de ingreso es inválida");
        }
        LocalDate fechaIngresoImssValue = fechaAltaImss.getLocalDate();
        if (fechaIngresoImssValue == null) {
            throw new RuntimeException("La fecha de ingreso IMSS es inválida");
        }
        // Uses the same 1950 bound as recalcularAntiguedad, so a date accepted here also produces
        // a seniority value.
        if (LocalDateUtils.lte(fechaIngresoValue, LocalDate.of(1950, Month.JANUARY, 1))) {
            throw new RuntimeException("La fecha de ingreso debe ser mayor que 1950");
        }
        if (LocalDateUtils.lt(fechaIngresoImssValue, fechaIngresoValue)) {
            throw new RuntimeException("La fecha de ingreso al IMSS debe ser igual o mayor que la fecha de ingreso");
        }
        if (sustitucionCheckBox.isSelected()) {
            // The check above already requires IMSS on or after the hire date, so a substitution
            // needs an IMSS date strictly later than the hire date.
            if (LocalDateUtils.eq(fechaIngresoValue, fechaIngresoImssValue)) {
                throw new RuntimeException("En la sustitución patronal, la fecha de ingreso (de inicio de relación laboral) debe ser menor que la fecha de alta en el IMSS");
            }
        }

        int diasAguinaldoValue = CfdiReportUtils.parseIntOrZero(diasAguinaldo.getText().trim());
        if (diasAguinaldoValue < 15) {
            throw new RuntimeException("Los dias de aguinaldo deben ser al menos 15");
        }

        String tablaVacacionesValue = (String) tablaVacaciones.getSelectedItem();
        if (tablaVacacionesValue == null) {
            throw new RuntimeException("Indique una tabla de vacaciones válida");
        }

        BigDecimal salarioDiarioValue = CfdiReportUtils.readFieldAmount(salarioDiario);
        if (NumericUtils.lteZero(salarioDiarioValue)) {
            throw new RuntimeException("El salario diario debe ser mayor que cero");
        }

        BigDecimal factorIntegracionValue = CfdiReportUtils.readFieldAmount(factorIntegracion);
        if (NumericUtils.lteZero(factorIntegracionValue)) {
            throw new RuntimeException("El factor de integración debe ser mayor que cero");
        }

        BigDecimal salarioDiarioIntegradoValue = CfdiReportUtils.readFieldAmount(salarioDiarioIntegrado);
        if (NumericUtils.lteZero(salarioDiarioIntegradoValue)) {
            throw new RuntimeException("El salario diario integrado debe ser mayor que cero");
        }

        BigDecimal salarioBaseCotizacionValue = CfdiReportUtils.readFieldAmount(salarioBaseCotizacion);
        if (NumericUtils.lteZero(salarioBaseCotizacionValue)) {
            throw new RuntimeException("El salario base de cotización debe ser mayor que cero");
        }

        // What gets stored is the description of the chosen catalog entry, not its key.
        String tipoSalarioValue = tipoSalario.getValue() != null ? tipoSalario.getValue().getDescription() : null;
        if (tipoSalarioValue == null) {
            throw new RuntimeException("El tipo de salario es requerido");
        }

        String tipoPagoValue = tipoPago.getValue() != null ? tipoPago.getValue().getDescription() : null;
        if (tipoPagoValue == null) {
            throw new RuntimeException("El tipo de pago es requerido");
        }

        BigDecimal aguinaldoPagados = CfdiReportUtils.readFieldAmount(diasAguinaldoPagados);
        int diasVacacionesValue = CfdiReportUtils.parseIntOrZero(diasVacaciones.getText().trim());
        BigDecimal primaVacacionalPagada = CfdiReportUtils.readFieldAmount(diasPrimaVacacional);

        // The paid-aguinaldo limit applies only to substitutions; for example, 20 paid days
        // against 15 aguinaldo days fails.
        if (sustitucionCheckBox.isSelected()) {
            if (NumericUtils.gt(aguinaldoPagados, NumericUtils.newBg(diasAguinaldoValue))) {
                throw new RuntimeException("Los días pagados de aguinaldo por el patrón anterior son mayores a los días de aguinaldo a pagar en este nuevo patrón");
            }
        }

        activacionService.saveContratoNomina(empleado.getId(), fechaIngresoValue, fechaIngresoImssValue, diasAguinaldoValue, tablaVacacionesValue, salarioDiarioValue, factorIntegracionValue, salarioDiarioIntegradoValue, salarioBaseCotizacionValue, tipoSalarioValue, tipoPagoValue, aguinaldoPagados, diasVacacionesValue, primaVacacionalPagada);
    }
}
