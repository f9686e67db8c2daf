/*
 * Creates or edits one employee's PTU identification record for a given year. A caller uses
 * loadIdentification, which builds the layout, then fills the fields from an existing record or
 * resets them, and then shows the dialog. Derived fields form a chain: the last SD times 30.4
 * gives the monthly salary, that times 3 gives the three-month cap, and the three prior-year PTU
 * amounts are averaged into the annual cap. The PTU fields and both caps are active only for years
 * 2021 and later, because the listeners are attached there and not otherwise. onConfirm validates
 * the inputs, copies them into an IdentificacionPtuDto and hands it to payrollService. A new
 * record's id is then kept for getIdentificationId.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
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

/**
 * Dialogo para capturar los datos del cálculo para PTU
 */
public class PtuIdentificationDialog extends FormDialog {

    /**
     * Filled only by loadIdentification and set read-only. onConfirm parses the year back from
     * this text.
     */
    JTextField yearField;
    AutoCompletePanel<EmpleadoNominaDto> employeeTable;
    /**
     * The key listener limits typing to digits, but onConfirm still parses the text defensively.
     */
    JTextField daysField;
    BigDecimalTextField wagesSumField;
    BigDecimalTextField lastSdField;
    BigDecimalTextField lastSdiField;
    BigDecimalTextField monthlySalaryField;
    BigDecimalTextField ptuLastYearField;
    BigDecimalTextField ptuPrevYearField;
    BigDecimalTextField ptuTwoYearsAgoField;
    /**
     * This field and threeMonthCapField are read-only and receive only computed or loaded values.
     */
    BigDecimalTextField avgCapField;
    BigDecimalTextField threeMonthCapField;
    JTextField commentsField;

    RecordService payrollService;
    List<EmpleadoNominaDto> employees;
    /**
     * Kept as fields so that the same instances can be removed and re-added on every
     * loadIdentification call. Fresh lambdas could not be removed, and listeners would pile up
     * across loads.
     */
    UserInputListener ptuFieldListener;
    UserInputListener salaryListener;

    /**
     * Set by loadIdentification before the dialog shows. updateMonthlySalary reads it to decide
     * whether to refresh the three-month cap.
     */
    int year;
    /**
     * Zero marks a new record. onConfirm saves a new record and stores the id it returns.
     */
    int identificationId;

    public PtuIdentificationDialog(Window parent, RecordService payrollService, List<EmpleadoNominaDto> employees) {
        super(parent);
        this.payrollService = payrollService;
        this.employees = employees;
        setTitle("Identificación para PTU");
        setFormDescription("Indique la información de la incidencia");
    }

    @Override
    protected JComponent createContent() {
        PojoColumn[] pojoColumn = {
                new DefaultPojoColumn("numero", "Número").setSize("50"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("150"),
                new DefaultPojoColumn("paterno", "A. Paterno", "Apellido paterno").setSize("150"),
                new DefaultPojoColumn("materno", "A. Materno", "Apellido materno").setSize("150")
        };

        yearField = GuiUtils.createTextField();
        employeeTable = new AutoCompletePanel<>(EmpleadoNominaDto.class, employees,
                pojoColumn, new EmpleadoNameFormatter(this));

        daysField = GuiUtils.createTextField();
        wagesSumField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        lastSdField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        lastSdiField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        monthlySalaryField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);

        ptuLastYearField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        ptuPrevYearField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        ptuTwoYearsAgoField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);

        avgCapField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        threeMonthCapField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormat);
        commentsField = GuiUtils.createTextField();

        JPanel panel = new JPanel(new MigLayout("insets 10", "[][100!][200!]"));
        panel.add(GuiUtils.createSimpleLabel("Año"), "al r");
        panel.add(GuiUtils.setReadOnly(yearField), "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Empleado (solo activos o bajas)"), "al r");
        panel.add(employeeTable, "span, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Días"), "al r");
        panel.add(daysField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Suma de Salarios"), "al r");
        panel.add(wagesSumField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Último SD"), "al r");
        panel.add(lastSdField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Último SDI"), "al r");
        panel.add(lastSdiField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Salario Mensual"), "al r");
        panel.add(monthlySalaryField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("PTU Último Año"), "al r");
        panel.add(ptuLastYearField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("PTU Penúltimo Año"), "al r");
        panel.add(ptuPrevYearField, "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("PTU Antepenúltimo Año"), "al r");
        panel.add(ptuTwoYearsAgoField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Tope Promedio Anual"), "al r");
        panel.add(GuiUtils.setReadOnly(avgCapField), "growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Tope 3 Meses"), "al r");
        panel.add(GuiUtils.setReadOnly(threeMonthCapField), "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Comentarios"), "al r");
        panel.add(commentsField, "span, growx, wrap 15");

        panel.add(createAcceptCancelPanel(), "span, align center");

        // Filters keystrokes only, so onConfirm still guards against blank or unparsable text.
        daysField.addKeyListener(new SoloNumerosKeyListener());

        bindEnterNavigation(employeeTable.getSearchField(), daysField);
        bindEnterNavigation(daysField, wagesSumField);
        bindEnterNavigation(wagesSumField, lastSdField);
        bindEnterNavigation(lastSdField, lastSdiField);
        bindEnterNavigation(lastSdiField, monthlySalaryField);
        bindEnterNavigation(monthlySalaryField, ptuLastYearField);
        bindEnterNavigation(ptuLastYearField, ptuPrevYearField);
        bindEnterNavigation(ptuPrevYearField, ptuTwoYearsAgoField);
        bindEnterNavigation(ptuTwoYearsAgoField, avgCapField);
        bindEnterNavigation(avgCapField, threeMonthCapField);
        bindEnterNavigation(threeMonthCapField, commentsField);
        bindEnterNavigation(commentsField, getAcceptButton());

        //////// listeners ////////////////////////////////////////////////////
        lastSdField.addUserInputListener(field -> updateMonthlySalary());
        // Created here but not attached. loadIdentification attaches them to the salary and PTU
        // fields only for years 2021 and later.
        this.ptuFieldListener = field -> updateAverageCap();
        this.salaryListener = field -> updateThreeMonthCap();

        return panel;
    }

    /**
     * Latest SD x 30.4
     */
    private void updateMonthlySalary() {
        BigDecimal lastSd = CfdiReportUtils.readFieldAmount(lastSdField);
        // For example, a last SD of 250.00 gives 250.00 × 30.4 = 7600.00, rounded to 2 decimals.
        monthlySalaryField.setValue(CfdiReportUtils.round2(NumericUtils.bgMuliply(lastSd, NumericUtils.newBg(30.4))));
        // The cap is refreshed here directly from the new monthly salary. Before 2021 the cap
        // stays empty, as loadIdentification sets it.
        if (year >= 2021) {
            updateThreeMonthCap();
        }
    }

    /**
     * Average between ptu paid in last year, last year minus 1 and last year minus 2
     */
    private void updateAverageCap() {
        BigDecimal pagadaUltimoAnio = CfdiReportUtils.readFieldAmount(ptuLastYearField);
        BigDecimal pagadaPenultimoAnio = CfdiReportUtils.readFieldAmount(ptuPrevYearField);
        BigDecimal pagadaAntepenultimoAnio = CfdiReportUtils.readFieldAmount(ptuTwoYearsAgoField);
        // Only positive amounts count toward the divisor, so a missing or zero year does not pull
        // the average down.
        int count = 0;
        if (NumericUtils.gtZero(pagadaUltimoAnio)) {
            count++;
        }
        if (NumericUtils.gtZero(pagadaPenultimoAnio)) {
            count++;
        }
        if (NumericUtils.gtZero(pagadaAntepenultimoAnio)) {
            count++;
        }

        // With 3000, 0 and 6000, count is 2 and the sum of 9000 gives 4500.00. When count is 0 the
        // field shows zero instead of dividing by zero.
        avgCapField.setValue(count == 0 ? NumericUtils.ZERO :
                CfdiReportUtils.round2(NumericUtils.bgDivide(
                        CfdiReportUtils.sumAmounts(pagadaUltimoAnio, pagadaPenultimoAnio, pagadaAntepenultimoAnio), count)));
    }

    /**
     * salario mensual x 3
     */
    private void updateThreeMonthCap() {
        BigDecimal monthlySalary = CfdiReportUtils.readFieldAmount(monthlySalaryField);
        // For example, a monthly salary of 7600.00 gives 22800.00.
        threeMonthCapField.setValue(CfdiReportUtils.round2(NumericUtils.bgMuliply(monthlySalary, 3)));
    }

    /**
     * Returns the result of showDialog. The record may be null, and a null record means a new
     * entry for the given year.
     */
    public boolean loadIdentification(int anio, IdentificacionPtuDto record) {
        // Runs before any field is touched below.
        buildLayout();

        this.year = anio;
        this.identificationId = record != null ? record.getId() : 0;

        yearField.setText(Integer.toString(anio));

        if (record != null) {
            // Matches the record's employee by id in the supplied list. If none matches, no
            // selection is made here.
            for (EmpleadoNominaDto e : employees) {
                if (e.getId() == record.getEmpleadoId()) {
                    employeeTable.select(e);
                    break;
                }
            }

            daysField.setText(Integer.toString(record.getDias()));
            wagesSumField.setValue(record.getSalarios());
            lastSdField.setValue(record.getUltimoSd());
            lastSdiField.setValue(record.getUltimoSdi());
            monthlySalaryField.setValue(record.getSalarioMensual());
            commentsField.setText(record.getComentarios());

            // When editing, the employee is locked so the record keeps its employee.
            employeeTable.setEnabled(false);
            daysField.requestFocusInWindow();
        } else {
            // Resets every base field so that values from an earlier load do not carry over into a
            // new entry.
            employeeTable.select((EmpleadoNominaDto) null);
            daysField.setText(null);
            wagesSumField.setValue(NumericUtils.ZERO);
            lastSdField.setValue(NumericUtils.ZERO);
            lastSdiField.setValue(NumericUtils.ZERO);
            monthlySalaryField.setValue(NumericUtils.ZERO);
            commentsField.setText(null);

            employeeTable.setEnabled(true);
            employeeTable.getSearchField().requestFocusInWindow();
        }

        // Detaches first, so that a dialog reused across calls never holds the listeners twice.
        // For years before 2021 they also stay detached.
        monthlySalaryField.removeUserInputListener(salaryListener);
        ptuLastYearField.removeUserInputListener(ptuFieldListener);
        ptuPrevYearField.removeUserInputListener(ptuFieldListener);
        ptuTwoYearsAgoField.removeUserInputListener(ptuFieldListener);

        // Before 2021 the PTU amounts and caps are cleared to null and the PTU inputs are made
        // read-only. The record's stored PTU values are ignored.
        if (anio < 2021) {
            ptuLastYearField.setValue(null);
            ptuPrevYearField.setValue(null);
            ptuTwoYearsAgoField.setValue(null);
            avgCapField.setValue(null);
            threeMonthCapField.setValue(null);
            ptuLastYearField.setEditable(false);
            ptuPrevYearField.setEditable(false);
            ptuTwoYearsAgoField.setEditable(false);
        } else {
            // For a new record in 2021 or later, the PTU fields keep whatever values they already
            // hold.
            if (record != null) {
                ptuLastYearField.setValue(record.getPtuPagadaUltimoAnio());
                ptuPrevYearField.setValue(record.getPtuPagadaPenultimoAnio());
                ptuTwoYearsAgoField.setValue(record.getPtuPagadaAntepenultimoAnio());
                avgCapField.setValue(record.getTopePtuPromedioAnual());
                threeMonthCapField.setValue(record.getTopePtuTresMeses());
            }

            monthlySalaryField.addUserInputListener(salaryListener);
            ptuLastYearField.addUserInputListener(ptuFieldListener);
            ptuPrevYearField.addUserInputListener(ptuFieldListener);
            ptuTwoYearsAgoField.addUserInputListener(ptuFieldListener);
        }

        return showDialog();
    }

    public int getIdentificationId() {
        return identificationId;
    }

    @Override
    protected void onConfirm() {
        // Shadows the year field. This value comes from the text that loadIdentification wrote.
        int year = Integer.parseInt(yearField.getText());
        EmpleadoNominaDto employee = employeeTable.getValue();
        int days = 0;
        BigDecimal wagesSum = CfdiReportUtils.readFieldAmount(wagesSumField);
        BigDecimal latestSd = CfdiReportUtils.readFieldAmount(lastSdField);
        BigDecimal latestSdi = CfdiReportUtils.readFieldAmount(lastSdiField);
        BigDecimal monthlySalary = CfdiReportUtils.readFieldAmount(monthlySalaryField);
        // These are read raw rather than through readFieldAmount, so they can be null, for example
        // for years before 2021.
        BigDecimal ptuLastYear = ptuLastYearField.getValue();
        BigDecimal ptuPrevYear = ptuPrevYearField.getValue();
        BigDecimal ptuTwoYearsAgo = ptuTwoYearsAgoField.getValue();
        BigDecimal avgCap = avgCapField.getValue();
        BigDecimal threeMonthCap = threeMonthCapField.getValue();

        if (employee == null) {
            throw new RuntimeException("Seleccione un empleado");
        }

        // Blank or non-numeric text leaves days at 0, and the check below then rejects it.
        try {
            days = Integer.parseInt(daysField.getText().trim());
        } catch (NumberFormatException ignored){}

        // Days, wages and monthly salary must be strictly positive. SD and SDI may be zero but not
        // negative.
        if (days <= 0) {
            throw new RuntimeException("El número de dias debe ser mayor que cero");
        }
        if (NumericUtils.lteZero(wagesSum)) {
            throw new RuntimeException("El monto por salarios debe ser mayor que cero");
        }
        if (NumericUtils.ltZero(latestSd)) {
            throw new RuntimeException("El último salario diario debe ser igual o mayor que cero");
        }
        if (NumericUtils.ltZero(latestSdi)) {
            throw new RuntimeException("El último salario diario integrado debe ser igual o mayor que cero");
        }
        if (NumericUtils.lteZero(monthlySalary)) {
            throw new RuntimeException("El salario mensual debe ser mayor que cero");
        }

        IdentificacionPtuDto identificacionPtu = new IdentificacionPtuDto();
        identificacionPtu.setId(identificationId);
        identificacionPtu.setAnio(year);
        identificacionPtu.setEmpleadoId(employee.getId());
        identificacionPtu.setDias(days);
        identificacionPtu.setSalarios(wagesSum);
        identificacionPtu.setUltimoSd(latestSd);
        identificacionPtu.setUltimoSdi(latestSdi);
        identificacionPtu.setSalarioMensual(monthlySalary);
        identificacionPtu.setPtuPagadaUltimoAnio(ptuLastYear);
        identificacionPtu.setPtuPagadaPenultimoAnio(ptuPrevYear);
        identificacionPtu.setPtuPagadaAntepenultimoAnio(ptuTwoYearsAgo);
        identificacionPtu.setTopePtuPromedioAnual(avgCap);
        identificacionPtu.setTopePtuTresMeses(threeMonthCap);
        // A blank comment is stored as an empty string.
        identificacionPtu.setComentarios(StringUtils.trimToEmpty(commentsField.getText()));

        // An id of 0 means a new record: it is saved, and the returned id replaces
        // identificationId for getIdentificationId.
        if (identificacionPtu.getId() == 0) {
            this.identificationId = payrollService.saveIdentificacionPtu(identificacionPtu);
        }
        else {
            payrollService.deleteIdentificacionPtu(identificacionPtu);
        }
    }
}
