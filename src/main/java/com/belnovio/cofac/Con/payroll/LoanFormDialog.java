/*
 * Form dialog that captures a payroll loan for one employee and, when the loan carries an interest
 * rate, builds its amortization schedule before saving. loadLoan builds the layout, fills the
 * fields from an existing loan or prepares an empty form, attaches change listeners and shows the
 * dialog. Every edit that affects the amounts sets recalcPending. calculateInterest, reached
 * through CalculateInterestAction, rebuilds the interest, total and amortization rows and clears
 * that flag. onConfirm refuses to proceed while the flag is set, validates the fields, packs them
 * into a PrestamoNominaDto with the loanType given at construction, and hands it to
 * loanRepository.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PrestamoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.json.PrestamoNominaAmortizacionJsonDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;

public class LoanFormDialog extends FormDialog {

    DataAccess periodService;
    CatalogoDao loanService;
    RecordService loanRepository;
    ObjectMapper jsonMapper;
    List<EmpleadoNominaDto> employees;
    /**
     * Copied unchanged into the tipo of every loan this dialog saves.
     */
    String loanType;

    //Components
    AutoCompletePanel<EmpleadoNominaDto> employeeTable;
    JTextField folioField;
    JXDatePicker startDatePicker;
    BigDecimalTextField amountField;
    JTextField periodsField;
    JTextField periodsPerYearField;
    BigDecimalTextField interestRateField;
    JComboBox<String> discountTypeCombo;
    JComboBox<String> rateTypeCombo;
    BigDecimalTextField interestField;
    BigDecimalTextField totalField;
    JTextField commentsField;
    PojoTable<PrestamoNominaAmortizacionJsonDto> amortizationTable;

    /**
     * Set by the input listeners and by loadLoan for an existing loan. Only a calculateInterest
     * call that finishes without throwing clears it. onConfirm checks it before any other
     * validation.
     */
    boolean recalcPending;
    /**
     * Zero marks a new loan. It is taken from the loan passed to loadLoan, or from the id
     * savePrestamoNomina returns, and getLoanId exposes it.
     */
    int loanId;

    public LoanFormDialog(Window w, DataAccess periodService, CatalogoDao loanService, RecordService recordService, ObjectMapper jsonMapper, List<EmpleadoNominaDto> employees, String loanType) {
        super(w);
        this.periodService = periodService;
        this.loanService = loanService;
        this.loanRepository = recordService;
        this.jsonMapper = jsonMapper;
        this.employees = employees;
        this.loanType = loanType;

        this.setTitle("Agregar Préstamo");
        this.setFormDescription("La información con asterisco (*) es requerida");
    }

    @Override
    protected JComponent createContent() {
        this.employeeTable = new AutoCompletePanel<>(EmpleadoNominaDto.class, employees,
                new PojoColumn[]{
                        new DefaultPojoColumn("numero", "No.").setSize("80"),
                        new DefaultPojoColumn("personaNombre", "Nombre").setSize("400"),
                        new DefaultPojoColumn("personaRfc", "RFC").setSize("130"),
                }, new NombrePeriodoConverter(this));

        this.folioField = GuiUtils.createTextField();
        this.startDatePicker = GuiUtils.createDatePicker();
        // Typing in the editor is disabled, so the date changes only through the picker, whose
        // commit events trigger the periods-per-year lookup registered in loadLoan.
        this.startDatePicker.getEditor().setEditable(false);
        this.amountField = GuiUtils.createBigDecimal();
        this.periodsField = GuiUtils.createTextField();
        this.periodsPerYearField = GuiUtils.createTextField();
        this.interestRateField = GuiUtils.createBigDecimal();
        // These labels are not just display text: the selected string is passed to
        // buildLoanAmortization and stored in the loan as tipoDescuento.
        this.discountTypeCombo = GuiUtils.createComboBox(Arrays.asList("Fijo", "Variable"));
        // Likewise, the selected string is passed to buildLoanAmortization and stored in the loan
        // as tipoTasa.
        this.rateTypeCombo = GuiUtils.createComboBox(Arrays.asList("Monto", "Anual"));
        this.interestField = GuiUtils.createBigDecimal();
        this.totalField = GuiUtils.createBigDecimal();
        this.commentsField = GuiUtils.createTextField();

        this.amortizationTable = new PojoTable<>(PrestamoNominaAmortizacionJsonDto.class, new PojoColumn[]{
                new DefaultPojoColumn("numero", "No."),
                new DefaultPojoColumn("saldoInicial", "S. Inicial", "Saldo inicial", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("capital", "Capital", "Pago a capital", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("interes", "Interés", "Pago a interés", CellRendererFactory.of(FormatUtils.MillionFormat)),
                new DefaultPojoColumn("saldoActual", "Saldo", "Saldo actual", CellRendererFactory.of(FormatUtils.MillionFormat)),
        }, false, true);
        this.amortizationTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A tiny preferred viewport keeps the table from dictating the layout size, so its height
        // comes from the 12-row span it is given below.
        this.amortizationTable.setPreferredScrollableViewportSize(new Dimension(50, 10));
        JScrollPane tableScroll = new JScrollPane(this.amortizationTable);
        // The table only has a parent once it is wrapped in the scroll pane. That parent is the
        // viewport, so this line must stay after the JScrollPane is created.
        this.amortizationTable.getParent().setBackground(Color.white);

        // The first four columns hold label, 100px field, label and 240px field or help text, and
        // the last 410px column holds the amortization table.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[100!]5[]5[240!] 20 [410!]"));

        panel.add(GuiUtils.createBoldLabel("Empleado (*)"), "al r");
        // The employee search spans the three columns after its label, which leaves the last
        // column for the table heading and calculate button.
        panel.add(this.employeeTable, "span 3, growx");
        panel.add(GuiUtils.createBoldLabel("Tabla de Amortización (cuando hay tasa de interés)"), "split 2");
        panel.add(GuiUtils.createButton(new CalculateInterestAction(this)), "gapleft 10, wrap");

        panel.add(GuiUtils.createBoldLabel("Folio (*)"), "al r");
        panel.add(this.folioField, "growx");
        // Skipping the two middle columns places the table in the last column, where it spans 12
        // rows beside the rest of the form.
        panel.add(tableScroll, "skip 2, spany 12, grow, wrap");

        panel.add(GuiUtils.createBoldLabel("Monto (*)"), "al r");
        panel.add(this.amountField, "growx");

        panel.add(GuiUtils.createBoldLabel("Fecha Inicio (*)"), "al r");
        // The date label and picker share the row with the amount, in the third and fourth
        // columns.
        panel.add(this.startDatePicker, "w 100!, wrap");

        panel.add(GuiUtils.createSimpleLabel("Periodos del Año"), "al r");
        panel.add(GuiUtils.setReadOnly(this.periodsPerYearField), "growx");
        panel.add(GuiUtils.createSimpleLabel("(periodos totales del año donde cae la entrega del préstamo)"), "span 2, al l, wrap");

        panel.add(GuiUtils.createBoldLabel("Periodos (*)"), "al r");
        panel.add(this.periodsField, "growx");
        panel.add(GuiUtils.createSimpleLabel("(Num. de periodos en que se pagará)"), "span 2, al l, wrap");

        panel.add(GuiUtils.createBoldLabel("Tasa Interés(*)"), "al r");
        panel.add(this.interestRateField, "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Tipo Descuento (*)"), "al r");
        panel.add(this.discountTypeCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("(Fijo: cantidad fija de interés periodo a periodo)"), "span 2, al l, wrap");

        panel.add(GuiUtils.createSimpleLabel("(Variable: cantidad de interés según el capital)"), "skip 2, span 2, al l, wrap");

        panel.add(GuiUtils.createBoldLabel("Tipo Tasa (*)"), "al r");
        panel.add(this.rateTypeCombo, "growx");
        panel.add(GuiUtils.createSimpleLabel("(Monto: la tasa de interés se aplica sobre el monto)"), "span 2, al l, wrap");

        panel.add(GuiUtils.createSimpleLabel("(Anual: la tasa de interés se divide entre el número de"), "skip 2, span 2, span, al l, wrap");
        panel.add(GuiUtils.createSimpleLabel("  periodos del año y se multiplica por los periodos a pagar)"), "skip 2, span 2, al l, wrap");

        panel.add(GuiUtils.createBoldLabel("Interés (*)"), "al r");
        panel.add(GuiUtils.setReadOnly(this.interestField), "growx");
        panel.add(GuiUtils.createSimpleLabel("(monto total estimado de interés a pagar)"), "span 2, al l, wrap");

        panel.add(GuiUtils.createBoldLabel("Total (*)"), "al r");
        panel.add(GuiUtils.setReadOnly(this.totalField), "growx");
        panel.add(GuiUtils.createSimpleLabel("(monto total estimado a pagar)"), "span 2, al l, wrap");

        panel.add(GuiUtils.createSimpleLabel("Comentarios"), "al r");
        panel.add(this.commentsField, "span, growx, wrap");

        panel.add(createAcceptCancelPanel(), "span, growx 0, al c");

        // The Enter key moves through the editable fields only. Read-only fields such as periods
        // per year, interest and total are left out of the chain.
        bindEnterNavigation(employeeTable.getSearchField(), folioField);
        bindEnterNavigation(folioField, amountField);
        bindEnterNavigation(amountField, startDatePicker);
        bindEnterNavigation(startDatePicker, periodsField);
        bindEnterNavigation(periodsField, interestRateField);
        bindEnterNavigation(interestRateField, discountTypeCombo);
        bindEnterNavigation(discountTypeCombo, rateTypeCombo);
        bindEnterNavigation(rateTypeCombo, commentsField);
        bindEnterNavigation(commentsField, getAcceptButton());
        return panel;
    }

    /**
     * This only sets the flag. Nothing is recomputed until calculateInterest runs.
     */
    final void markRecalcNeeded() {
        this.recalcPending = true;
    }

    /**
     * Counts the payroll periods for the employee's periodicity in the start date's year. If
     * loanService reports 0, the same filters are tried on periodService. If the employee or date
     * is missing, the count written is 0. A recalculation is flagged only when the count differs
     * from the previous text, for example 24 changing to 26, not 24 to 24.
     */
    private void updatePeriodsPerYear() {
        EmpleadoNominaDto employee = this.employeeTable.getValue();
        Date startDate = this.startDatePicker.getDate();
        int anterior = CfdiReportUtils.parseIntOrZero(this.periodsPerYearField.getText());
        int periodos = 0;
        if (employee != null && startDate != null) {
            int currentYear = LocalDateUtils.toLocalDate(startDate).getYear();
            Filters payrollPeriodFilters = Filters.on()
                    .eq("e.periodicidad", employee.getPeriodicidad())
                    .eq("e.anio", currentYear);
            periodos = this.loanService.countPeriodosNomina(payrollPeriodFilters.get());
            if (periodos == 0) {
                Filters conceptFilters = Filters.on()
                        .eq("e.periodicidad", employee.getPeriodicidad())
                        .eq("e.anio", currentYear);
                periodos = this.periodService.countPeriodosNomina(conceptFilters.get());
            }
        }
        this.periodsPerYearField.setText(Integer.toString(periodos));
        if (anterior != periodos) {
            markRecalcNeeded();
        }
    }

    /**
     * Runs on each rate edit. The isEnabled checks make a change happen only at a transition. When
     * the rate drops to zero, the combos are cleared and disabled. When it rises above zero, they
     * are set to their first entries, Fijo and Monto, and enabled. A negative rate matches neither
     * branch and leaves the combos as they are. Every call still flags a recalculation.
     */
    private void updateRateControls() {
        BigDecimal tasaInteres = CfdiReportUtils.readFieldAmount(this.interestRateField);
        if (NumericUtils.eqZero(tasaInteres) && this.discountTypeCombo.isEnabled()) {
            this.discountTypeCombo.setSelectedIndex(-1);
            this.rateTypeCombo.setSelectedIndex(-1);
            this.discountTypeCombo.setEnabled(false);
            this.rateTypeCombo.setEnabled(false);
        } else if (NumericUtils.gtZero(tasaInteres) && !this.discountTypeCombo.isEnabled()) {
            this.discountTypeCombo.setSelectedIndex(0);
            this.rateTypeCombo.setSelectedIndex(0);
            this.discountTypeCombo.setEnabled(true);
            this.rateTypeCombo.setEnabled(true);
        }
        markRecalcNeeded();
    }

    /**
     * With a zero rate there is no schedule: interest becomes 0, total equals the amount and the
     * table is emptied. Otherwise the inputs are checked and any problem throws a RuntimeException
     * with a message. The rows come from buildLoanAmortization, and the interest is the sum of the
     * rows' interes values. For example, an amount of 1000 with three rows of 10 interest each
     * gives interest 30 and total 1030.
     */
    final void calculateInterest() {
        BigDecimal tasaInteres = CfdiReportUtils.readFieldAmount(this.interestRateField);
        if (NumericUtils.eqZero(tasaInteres)) {
            this.interestField.setValue(NumericUtils.ZERO);
            this.totalField.setValue(this.amountField.getValue());
            this.amortizationTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(new ArrayList<>()));
        } else {
            BigDecimal montoDeposito = CfdiReportUtils.readFieldAmount(this.amountField);
            int periodos = CfdiReportUtils.parseIntOrZero(this.periodsField.getText());
            int periodosAnio = CfdiReportUtils.parseIntOrZero(this.periodsPerYearField.getText());
            String tipoDescuento = (String) this.discountTypeCombo.getSelectedItem();
            String tipoTasa = (String) this.rateTypeCombo.getSelectedItem();
            //validations
            if (NumericUtils.eqZero(montoDeposito)) {
                throw new RuntimeException("El monto del préstamo debe ser mayor que 0");
            }
            if (periodos == 0) {
                throw new RuntimeException("El número de periodos a pagar debe ser mayor que 0");
            }
            if (periodosAnio == 0) {
                throw new RuntimeException("El número de periodos totales del año debe ser mayor que 0");
            }
            if (tipoDescuento == null) {
                throw new RuntimeException("El tipo de descuento es inválido");
            }
            if (tipoTasa == null) {
                throw new RuntimeException("El tipo de tasa es inválido");
            }
            //Build amortization
            List<PrestamoNominaAmortizacionJsonDto> amortizacion = PayrollReport.buildLoanAmortization(montoDeposito, periodos, tasaInteres, tipoDescuento, tipoTasa, periodosAnio);
            // Reduction starts from ZERO, so an empty schedule gives zero interest and a total
            // equal to the amount.
            BigDecimal totalIntereses = amortizacion.stream()
                    .map(a -> a.getInteres())
                    .reduce(NumericUtils.ZERO, (b1, b2) -> NumericUtils.bgAdd(b1, b2));
            //Set values
            this.interestField.setValue(totalIntereses);
            this.totalField.setValue(NumericUtils.bgAdd(montoDeposito, totalIntereses));
            this.amortizationTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(amortizacion));
        }
        // Reached from both branches, so a zero-rate loan also counts as recalculated.
        this.recalcPending = false;
    }


    /**
     * A null loan opens an empty form for a new loan, and a non-null one loads it for editing. The
     * listeners are registered only after the values are set, so loading does not itself trip
     * recalcPending. Returns whatever showDialog returns.
     */
    public boolean loadLoan(PrestamoNominaDto prestamo) {
        buildLayout();

        if (prestamo != null) {
            //Save state
            this.loanId = prestamo.getId();
            //Load values
            this.employeeTable.select(employees.stream()
                    .filter((employee) -> employee.getId() == prestamo.getEmpleadoId())
                    .findFirst().get());
            this.folioField.setText(prestamo.getFolio());
            this.amountField.setValue(prestamo.getMonto());
            this.startDatePicker.setDate(LocalDateUtils.fromLocalDateSafe(prestamo.getFechaInicio()));
            this.periodsPerYearField.setText(Integer.toString(prestamo.getPeriodosAnio()));
            this.periodsField.setText(Integer.toString(prestamo.getPeriodos()));
            this.interestRateField.setValue(prestamo.getTasaInteres());
            this.discountTypeCombo.setSelectedItem(prestamo.getTipoDescuento());
            this.rateTypeCombo.setSelectedItem(prestamo.getTipoTasa());
            this.interestField.setValue(prestamo.getInteres());
            this.totalField.setValue(prestamo.getTotal());
            this.commentsField.setText(prestamo.getComentarios());

            // A stored zero rate overrides the combo selections made just above, clearing and
            // disabling them as updateRateControls would.
            if (NumericUtils.eqZero(prestamo.getTasaInteres())) {
                this.discountTypeCombo.setSelectedIndex(-1);
                this.rateTypeCombo.setSelectedIndex(-1);
                this.discountTypeCombo.setEnabled(false);
                this.rateTypeCombo.setEnabled(false);
            }

            if (prestamo.getAmortizacion() != null) {
                // The stored amortization is JSON text, parsed into a list of row DTOs for the
                // table.
                List<PrestamoNominaAmortizacionJsonDto> json = VentaJsonUtils.readJsonParametric(this.jsonMapper, prestamo.getAmortizacion(), List.class, PrestamoNominaAmortizacionJsonDto.class);
                this.amortizationTable.getPojoModel().setDataSource(new LocalListPojoDataSource<>(json));
            }

            // An edited loan starts flagged, so confirming it requires a fresh calculateInterest
            // first.
            this.recalcPending = true;
        } else {
            // A new loan starts with no rate, so the rate-type combos begin empty and disabled,
            // and nothing needs recalculating.
            this.discountTypeCombo.setSelectedIndex(-1);
            this.rateTypeCombo.setSelectedIndex(-1);
            this.discountTypeCombo.setEnabled(false);
            this.rateTypeCombo.setEnabled(false);
            this.recalcPending = false;
        }

        this.amountField.addUserInputListener(d -> markRecalcNeeded());
        this.startDatePicker.addActionListener(e -> {
            // Only commit events count, so opening or cancelling the picker does not trigger a
            // period lookup.
            if ("datePickerCommit".equals(e.getActionCommand())) {
                updatePeriodsPerYear();
            }
        });
        // Rate edits also toggle the combos, not only flag the recalculation.
        this.interestRateField.addUserInputListener(b -> updateRateControls());
        this.discountTypeCombo.addActionListener(e -> markRecalcNeeded());
        this.rateTypeCombo.addActionListener(e -> markRecalcNeeded());
        this.periodsField.addKeyListener(new KeyTypedAdapter(this));

        return this.showDialog();
    }

    public int getLoanId() {
        return this.loanId;
    }

    /**
     * Rejection is signalled by throwing a RuntimeException with the message to show. The
     * recalculation check comes first, so stale amounts are caught before field-level errors.
     */
    @Override
    public void onConfirm() {
        //recalculate
        if (this.recalcPending) {
            throw new RuntimeException("Debe recalcular el interés por que ha hecho cambios en la información del préstamo");
        }
        //Validate mandatory
        if (employeeTable.getValue() == null) {
            throw new RuntimeException("El empleado es requerido");
        }
        if (StringUtils.isBlank(this.folioField.getText())) {
            throw new RuntimeException("El folio es requerido");
        }
        if (NumericUtils.lteZero(amountField.getValue())) {
            throw new RuntimeException("El monto debe ser mayor que 0");
        }
        if (this.startDatePicker.getDate() == null) {
            throw new RuntimeException("La fecha de inicio es requerida");
        }
        // The text is trimmed before parsing, so surrounding spaces do not turn a valid count into
        // an error.
        if (CfdiReportUtils.parseIntOrZero(this.periodsField.getText().trim()) <= 0) {
            throw new RuntimeException("El número de periodos debe ser mayor que cero");
        }
        BigDecimal tasaInteres = CfdiReportUtils.readFieldAmount(this.interestRateField);
        String tipoDescuento = null;
        String tipoTasa = null;
        String amortizacion = null;
        // The discount type, rate type and amortization are stored only when the rate is positive.
        // For a zero rate all three stay null.
        if (NumericUtils.gtZero(tasaInteres)) {
            tipoDescuento = (String) this.discountTypeCombo.getSelectedItem();
            tipoTasa = (String) this.rateTypeCombo.getSelectedItem();
            if (tipoDescuento == null) {
                throw new RuntimeException("El tipo de descuento es requerido");
            }
            if (tipoTasa == null) {
                throw new RuntimeException("El tipo de tasa es requerido");
            }
            // An empty table with a positive rate means no schedule was ever generated, even if
            // recalcPending is clear.
            if (this.amortizationTable.getRowCount() == 0) {
                throw new RuntimeException("Debe calcular el interés y generar la amortización cuando hay tasas de interés");
            }
            // The table rows are serialized back to JSON, the same form loadLoan reads.
            amortizacion = VentaJsonUtils.toJsonString(this.jsonMapper, this.amortizationTable.getPojoModel().getPojos());
        }

        //Fill dto
        PrestamoNominaDto prestamo = new PrestamoNominaDto();
        prestamo.setId(this.loanId);
        prestamo.setEmpleadoId(this.employeeTable.getValue().getId());
        prestamo.setTipo(this.loanType);
        prestamo.setFolio(this.folioField.getText().trim());
        prestamo.setFechaInicio(LocalDateUtils.toLocalDate(this.startDatePicker.getDate()));
        prestamo.setMonto(this.amountField.getValue());
        prestamo.setPeriodos(CfdiReportUtils.parseIntOrZero(this.periodsField.getText().trim()));
        prestamo.setPeriodosAnio(CfdiReportUtils.parseIntOrZero(this.periodsPerYearField.getText().trim()));
        prestamo.setTasaInteres(tasaInteres);
        prestamo.setTipoDescuento(tipoDescuento);
        prestamo.setTipoTasa(tipoTasa);
        // Interest and total are read from the read-only fields that calculateInterest filled.
        prestamo.setInteres(CfdiReportUtils.readFieldAmount(this.interestField));
        prestamo.setTotal(CfdiReportUtils.readFieldAmount(this.totalField));
        // Every confirmation saves the loan as not paused.
        prestamo.setPausado(false);
        prestamo.setComentarios(this.commentsField.getText().trim());
        prestamo.setAmortizacion(amortizacion);

        //Save value
        if (prestamo.getId() == 0) {
            this.loanId = this.loanRepository.savePrestamoNomina(prestamo);
        } else {
            this.loanRepository.deletePrestamoNomina(prestamo);
        }
    }
}
