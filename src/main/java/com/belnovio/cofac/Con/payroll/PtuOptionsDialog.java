/*
 * Builds a form dialog where the user picks a data year, reviews and edits that year's PTU
 * identifications in a table, and sets the utility amount, the ISR mode, the pre-calculation flag
 * and the payment date. Each change to the table's rows (year load, reload, add, edit or delete)
 * ends in updateTotals. That method sums the days and salaries of receiving rows, then
 * updateFactors splits half of the entered amount over each total. Helper actions and listeners
 * call the package-private methods. Every widget is assigned in createContent, so it must run
 * before loading rows or reading getters. On confirm the input is validated, and in
 * pre-calculation mode a background CalculationTask fills a separate report dialog.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IdentificacionPtuDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.dates.DatePickerField;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

/**
 * Implementa el dialogo para el calculo de ptu.
 */
public class PtuOptionsDialog extends FormDialog {

    /**
     * Used for read queries: active employees, the identifications of a year, and single
     * identifications re-fetched by id after an add or edit; it is also handed to the report
     * dialog.
     */
    CatalogoDao ptuService;
    /**
     * Used for writes on identifications: it cancels a whole year, regenerates its list, and
     * closes single rows. It is also passed to PtuIdentificationDialog.
     */
    RecordService identificationService;
    EmpresaDto empresa;
    /**
     * Holds Integer years; the getters cast its selection to Integer or Number, so only ints may
     * be added.
     */
    ActionEventDisableableComboBox yearCombo;
    PojoTable employeeTable;
    /**
     * When selected, the payment date is replaced by today and confirming runs a calculation
     * instead of closing the dialog.
     */
    JCheckBox preCalculoCheck;
    /**
     * Read-only; written only by updateTotals and read back by updateFactors.
     */
    BigDecimalTextField totalDias;
    BigDecimalTextField totalSalarios;
    /**
     * Editable utility amount, labelled "Utilidad"; half of it goes to the days factor and half to
     * the salaries factor.
     */
    BigDecimalTextField ptuTope;
    /**
     * Read-only result of updateFactors, shown with more decimals than the totals because it is a
     * small ratio.
     */
    BigDecimalTextField factorDias;
    BigDecimalTextField factorSalarios;
    DatePickerField fechaPagoPicker;
    /**
     * Its item order is part of the contract of getIsrMode, which maps the selected index to a
     * tri-state value.
     */
    JComboBox isrCombo;

    /**
     * Caches the employees in status Alta or Baja loaded by loadActiveEmployees.
     */
    List<EmpleadoNominaDto> empleados;

    /**
     * Created once per createContent and reused; each pre-calculation clears its previous results
     * before starting.
     */
    PtuReportDialog calculoDialog;

    /**
     * Constructor.
     *
     * @param parent Ventana padre para el dialogo.
     * @param ptuService Servicio de consulta de empleados e identificaciones de PTU.
     * @param identificationService Servicio para generar, listar y eliminar identificaciones de PTU.
     * @param empresa Empresa configurada.
     */
    public PtuOptionsDialog(Window parent, CatalogoDao ptuService, RecordService identificationService, EmpresaDto empresa) {
        // Only stores the services and company; no component exists until createContent runs.
        super(parent);

        this.ptuService = ptuService;
        this.identificationService = identificationService;
        this.empresa = empresa;

        setTitle("Ejecutar Cálculo de PTU");
        setFormTitle("Ejecutar Cálculo de PTU");
        setFormDescription("Indique las opciónes para el cálculo de ptu");
    }

    @Override
    protected JComponent createContent() {

        // Crear el dialogo del cálculo
        calculoDialog = new PtuReportDialog(this, ptuService);
        calculoDialog.setTitle("Cálculo de PTU");
        // Non-modal so the report can be shown while this dialog stays open for further
        // pre-calculations.
        calculoDialog.setModal(false);
        calculoDialog.setEmpresa(empresa);
        calculoDialog.buildLayout();

        // Construir los componentes.
        yearCombo = new ActionEventDisableableComboBox(false);
        // Each column name must match a property of IdentificacionPtuDto, since the table reads
        // rows of that class.
        employeeTable = new PojoTable(
                IdentificacionPtuDto.class,
                new PojoColumn[]{
                    new DefaultPojoColumn("empleadoNumero", "Número", "Número del empleado"),
                    new DefaultPojoColumn("empleado", "Empleado", "Nombre del empleado"),
                    new DefaultPojoColumn("empleadoPeriodicidad", "Periodicidad"),
                    new DefaultPojoColumn("dias", "Días", "Total de días trabajados en el año"),
                    new DefaultPojoColumn("salarios", "Salarios", "Total de salarios devengados en el año", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("recibe", "Recibe", "Indica si el empleado recibe o no PTU"),
                    new DefaultPojoColumn("ultimoSd", "Último SD", "El último salario diario que recibió en el año", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("ultimoSdi", "Último SDI", "El último salario diario integrado que recibió en el año", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("salarioMensual", "Mensual", "Salario mensual promedio (SD x 30.4)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("ptuPagadaUltimoAnio", "PTU Año-1", "PTU Pagada el último año al actual (desde 2022)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("ptuPagadaPenultimoAnio", "PTU Año-2", "PTU Pagada el penúltimo año al actual (desde 2022)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("ptuPagadaAntepenultimoAnio", "PTU Año-3", "PTU Pagada el antepenúltimo año al actual (desde 2022)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("topePtuPromedioAnual", "Promedio", "Tope de PTU promedio de los 3 últimos años al actual (desde 2022)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("topePtuTresMeses", "3 Meses", "Tope de PTU de 3 meses de salario (desde 2022)", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                    new DefaultPojoColumn("comentarios", "Cometarios")
                }, false, true
        );
        employeeTable.getPreferredScrollableViewportSize().setSize(50, 50);
        Color evenColor = new Color(0xFF9999);
        Color oddColor = new Color(0xCCFFCC);
        Color unstampedColor = new Color(0x66FF66);
        employeeTable.setCellColorer(new IdentificacionRowColorer(this, evenColor, oddColor, unstampedColor));

        preCalculoCheck = GuiUtils.createCheckBox("Ejecutar PRE-CÁLCULO");
        totalDias = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        totalSalarios = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        ptuTope = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        factorDias = GuiUtils.createBigDecimal(10, 10, FormatUtils.ExcelFormat);
        factorSalarios = GuiUtils.createBigDecimal(10, 10, FormatUtils.ExcelFormat);
        fechaPagoPicker = new DatePickerField();
        isrCombo = GuiUtils.createComboBox();

        // Llenar las combos
        isrCombo.addItem("Artículo 96 de la LISR");
        isrCombo.addItem("Artículo 142 del RLISR");
        isrCombo.addItem("No Calcular");
        isrCombo.setSelectedIndex(0);

        // The list runs from 2014 to the year after the current one; with currentYear 2025 it
        // holds 2014 to 2026.
        for (int i = 2014; i <= PayrollReport.currentYear + 1; i++) {
            yearCombo.addItem(i);
        }
        // Defaults to the previous year, clamped to 2014 so the selection always exists in the
        // list; with currentYear 2025 it selects 2024, and with 2014 it selects 2014 instead of
        // 2013.
        yearCombo.setSelectedItem(PayrollReport.currentYear - 1 < 2014 ? 2014 : PayrollReport.currentYear - 1);

        // Construir el layout
        JPanel mainPanel = new JPanel(new MigLayout("insets 10",
                "[]10[]10[]10[]10[]20[]5[120!][350,fill,grow]",
                "[]2[]10[]2[]10[250,fill,grow]10[]10[]"
        ));

        mainPanel.add(GuiUtils.createBoldLabel("NOTA* Primero debe realizar la identificación de empleados que recibirán PTU y posteriormente calcularlo."), "span, wrap");
        mainPanel.add(GuiUtils.createBoldLabel("CoFac realiza la identificación basándose en los CFDI's, pero puede modificar la información como considere que es correcto."), "span, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Seleccione el Año de Datos"));
        // The four buttons span two rows, so the year combo added next lands on the second row
        // under its label, beside Total Salarios.
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReloadEmployeesAction(this))), "spany 2");
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddEmployeeAction(this))), "spany 2");
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ModifyPtuAction(this))), "spany 2");
        mainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PtuDeleteAction(this))), "spany 2");
        mainPanel.add(GuiUtils.createSimpleLabel("Total Días"));
        mainPanel.add(GuiUtils.setReadOnly(totalDias), "growx, wrap");

        mainPanel.add(yearCombo, "w 80!");
        mainPanel.add(GuiUtils.createSimpleLabel("Total Salarios"));
        mainPanel.add(GuiUtils.setReadOnly(totalSalarios), "growx, wrap");

        JScrollPane scrollPane = new JScrollPane(employeeTable);
        // Inside a JScrollPane the table's parent is the viewport, so this colours the empty area
        // below the rows white.
        employeeTable.getParent().setBackground(Color.white);
        mainPanel.add(scrollPane, "span, grow, wrap");

        JPanel isrPanel = new JPanel(new MigLayout(
                "insets 0",
                "[150!]2[100!]2[100!]2[100!]15[100!]3[197!]"
        ));
        isrPanel.add(GuiUtils.createSimpleLabel("Calcular ISR con el:"), "al c");
        isrPanel.add(GuiUtils.createSimpleLabel("Utilidad"), "al c");
        isrPanel.add(GuiUtils.createSimpleLabel("Factor Dias"), "al c");
        isrPanel.add(GuiUtils.createSimpleLabel("Factor Salarios"), "al c");
        isrPanel.add(preCalculoCheck, "span, growx, wrap");
        isrPanel.add(isrCombo, "growx");
        isrPanel.add(ptuTope, "growx");
        isrPanel.add(GuiUtils.setReadOnly(factorDias), "growx");
        isrPanel.add(GuiUtils.setReadOnly(factorSalarios), "growx");
        isrPanel.add(GuiUtils.createSimpleLabel("Fecha de Pago"), "align r");
        isrPanel.add(fechaPagoPicker, "w 100!");
        mainPanel.add(isrPanel, "span, grow, wrap");

        mainPanel.add(createAcceptCancelPanel(), "span, align center");

        // Inicializar
        yearCombo.addActionListener(new ShowErrorListener(this));
        yearCombo.setEventEnabled(true);
        ptuTope.addUserInputListener(new UserInputRefreshListener(this));
        preCalculoCheck.addActionListener(new PreCalculoToggleListener(this));

        return mainPanel;
    }

    final PojoTable getEmployeeTable() {
        return employeeTable;
    }

    /**
     * Only the first call queries (status Alta or Baja, ordered by number); every later add or
     * edit dialog reuses the same list for the life of this dialog.
     */
    private List<EmpleadoNominaDto> loadActiveEmployees() {
        if (empleados == null) {
            empleados = ptuService.findEmpleadosNomina(
                    Filters.on().in("e.status", Arrays.asList("Alta", "Baja")).get(),
                    Orders.on().asc("e.numero").get(),
                    -1, -1);
        }
        return empleados;
    }

    /**
     * Does nothing if the picker is not editable; otherwise it disables the picker during
     * pre-calculation, because getFechaPago ignores it then.
     */
    final void updatePaymentDateState() {
        if (fechaPagoPicker.isEditable()) {
            fechaPagoPicker.setEnabled(!preCalculoCheck.isSelected());
        }
    }

    /**
     * Order matters: the layout must exist before rows are loaded into the table, and only then is
     * the dialog shown; returns whatever showDialog reports.
     */
    public boolean refreshAndCheck() {
        buildLayout();
        loadEmployeesForYear();
        return showDialog();
    }

    public int getAnio() {
        return (Integer) yearCombo.getSelectedItem();
    }

    /**
     * In pre-calculation mode this returns today regardless of the picker; otherwise it may return
     * null, which onConfirm rejects.
     */
    public LocalDate getFechaPago() {
        return !preCalculoCheck.isSelected() ? fechaPagoPicker.getLocalDate() : LocalDate.now();
    }

    /**
     * Returns the value last computed into the read-only field, not a fresh calculation, so it is
     * only current once updateFactors has run.
     */
    public BigDecimal getFactorDias() {
        return NumericUtils.safeBg(factorDias.getValue());
    }

    public BigDecimal getFactorSalarios() {
        return NumericUtils.safeBg(factorSalarios.getValue());
    }

    /**
     * Example: "Artículo 142 del RLISR" is index 1, giving FALSE; "No Calcular" is index 2, giving
     * null.
     */
    public Boolean getIsrMode() {
        return isrCombo.getSelectedIndex() == 2 ? null : (isrCombo.getSelectedIndex() == 0 ? true : false);
    }

    /**
     * Validation fails by throwing with a user-facing message, in this order: recipients without
     * monthly salary, the two factors, then the payment date. Outside pre-calculation nothing
     * further happens here, and the values stay readable through the getters.
     */
    @Override
    public void onConfirm() {
        // Checar si todos los empleados que reciben tengan salario mensual.
        for (int i = 0; i < getEmployeeTable().getRowCount(); i++) {
            IdentificacionPtuDto pojo = (IdentificacionPtuDto) getEmployeeTable().getPojoModel().getPojo(i);
            if (pojo.isRecibe() && NumericUtils.lteZero(pojo.getSalarioMensual())) {
                throw new RuntimeException("El empleado " + pojo.getEmpleadoNumero() + " no tiene indicado el salario mensual y recibe PTU");
            }
        }

        // Checar factores y fecha de pago!
        if (NumericUtils.lteZero(getFactorDias())) {
            throw new RuntimeException("El factor de días debe ser mayor que cero");
        }
        if (NumericUtils.lteZero(getFactorSalarios())) {
            throw new RuntimeException("El factor de salarios debe ser mayor que cero");
        }
        // A payment date is required only for the final calculation; pre-calculation uses today.
        if (!preCalculoCheck.isSelected() && fechaPagoPicker.getLocalDate() == null) {
            throw new RuntimeException("Indique una fecha de pago");
        }

        if (preCalculoCheck.isSelected()) {
            launchCalculation();
            // The dialog stays open so the options can be adjusted and the pre-calculation run
            // again.
            setKeepOpen(true);
        }
    }

    /**
     * All inputs are read here on the calling thread and passed as values to CalculationTask, so
     * the worker thread gets a snapshot and not the components. The report dialog is shown right
     * after the thread starts.
     */
    private void launchCalculation() {
        // Setear datos reseteados
        calculoDialog.setCalculo((CalculoNominaDto) null);
        calculoDialog.setCfdis(null);
        calculoDialog.setRegistros(null);

        int anio = getAnio();
        LocalDate date = getFechaPago();
        BigDecimal dias = getFactorDias();
        BigDecimal salarios = getFactorSalarios();
        Boolean isrMode = getIsrMode();

        // The title names the year after the data year; data year 2024 gives "Cálculo de PTU para
        // el 2025".
        calculoDialog.setFormTitle("Cálculo de PTU para el " + (anio + 1));
        calculoDialog.setFormDescription("Con fecha de pago el día: PRE-CALCULO");

        Thread thread = new Thread(new CalculationTask(this, anio, date, dias, salarios, isrMode));
        thread.setName("CalculoPtuThread");
        thread.start();

        calculoDialog.showText(null, true);
    }

    /**
     * Replaces the table's rows with the stored identifications whose e.anio equals the selected
     * year, ordered by employee number, then recomputes totals and factors.
     */
    final void loadEmployeesForYear() {
        Number selectedYear = (Number) yearCombo.getSelectedItem();
        List<IdentificacionPtuDto> identificaciones = ptuService.findIdentificacionesPtu(
                CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.anio", Integer.valueOf(selectedYear.intValue()))}),
                CollectionUtils.toList(new Order[]{Order.asc("empl.numero")}),
                -1, -1);

        employeeTable.getPojoModel().setDataSource(new LocalListPojoDataSource(identificaciones));
        updateTotals();
    }

    /**
     * Only rows marked as receiving count. Example: (recibe, 365 days, 100000), (not recibe, 200,
     * 50000) and (recibe, 180, 40000) give 545 days and 140000 in salaries. The days are summed as
     * an int, then converted for the field.
     */
    private void updateTotals() {
        int dias = 0;
        BigDecimal salarios = NumericUtils.ZERO;

        for (int i = 0; i < employeeTable.getRowCount(); i++) {
            IdentificacionPtuDto pojo = (IdentificacionPtuDto) getEmployeeTable().getPojoModel().getPojo(i);
            if (pojo.isRecibe()) {
                dias += pojo.getDias();
                salarios = NumericUtils.bgAdd(salarios, pojo.getSalarios());
            }
        }

        totalDias.setValue(NumericUtils.newBg(dias));
        totalSalarios.setValue(salarios);
        updateFactors();
    }

    /**
     * Reads the totals back from their fields rather than taking parameters, so it can be called
     * on its own after the amount changes. A non-positive total yields a zero factor instead of
     * dividing by zero. Example: amount 1000000, 500 days and 2000000 in salaries give a half of
     * 500000, a days factor of 1000 and a salaries factor of 0.25.
     */
    final void updateFactors() {
        BigDecimal dias = NumericUtils.safeBg(totalDias.getValue());
        BigDecimal salarios = NumericUtils.safeBg(totalSalarios.getValue());
        BigDecimal mitadTope = NumericUtils.bgDivide(NumericUtils.safeBg(ptuTope.getValue()), 2);

        // La mitad de la utilidad se reparte entre los días y la otra mitad entre los salarios.
        BigDecimal factorDiasValor = NumericUtils.gtZero(dias)
                ? NumericUtils.bgDivide(mitadTope, dias)
                : NumericUtils.ZERO;

        BigDecimal factorSalariosValor = NumericUtils.gtZero(salarios)
                ? NumericUtils.bgDivide(mitadTope, salarios)
                : NumericUtils.ZERO;

        factorDias.setValue(factorDiasValor);
        factorSalarios.setValue(factorSalariosValor);
    }

    /**
     * If the table already has rows, the user must confirm, and all of the year's identifications
     * are then cancelled before a fresh list is requested. Declining changes nothing. With an
     * empty table there is no prompt and no cancellation.
     */
    final void reloadIdentifiedEmployees() {
        Number selectedYear = (Number) yearCombo.getSelectedItem();
        List<IdentificacionPtuDto> identificaciones;

        // Si ya existen identificaciones, borrarlas.
        if (getEmployeeTable().getRowCount() > 0) {
            if (JOptionPane.showConfirmDialog(
                    this,
                    "Ya existen empleados identificados, si continua se van a eliminar, ¿Continuar?",
                    "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }

            // Eliminar todas las identificaciones previas
            identificationService.cancelIdentificacionPtu(selectedYear.intValue());
        }

        // cargar los empleados.
        identificaciones = identificationService.listIdentificacionPtu(
                selectedYear.intValue());

        // Vaciar y escribir los nuevos datos.
        getEmployeeTable().getPojoModel().setDataSource(new LocalListPojoDataSource(identificaciones));
        updateTotals();

    }

    /**
     * Opens the identification dialog with no existing row for the selected year. If it reports
     * success, the saved row is fetched again by its id so the table shows the stored values, then
     * inserted and the totals refreshed; if it reports failure, nothing changes.
     */
    final void addEmployee() {
        Number selectedYear = (Number) yearCombo.getSelectedItem();
        IdentificacionPtuDto dto;
        PtuIdentificationDialog pt = new PtuIdentificationDialog(this, identificationService, loadActiveEmployees());
        pt.setFormTitle("Agregar Empleado");
        if (pt.loadIdentification(selectedYear.intValue(), null)) {
            int id = pt.getIdentificationId();
            dto = ptuService.findIdentificacionPtu(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
            getEmployeeTable().getPojoModel().insertPojo(dto);
            updateTotals();
        }
    }

    /**
     * The selected row supplies both the year and the existing values, so the combo's year is not
     * used here. On success the row is re-fetched by id and replaced in the model, and the totals
     * are recomputed.
     */
    final void editEmployee() {
        IdentificacionPtuDto selectedPojo = (IdentificacionPtuDto) getEmployeeTable().getSelectedPojo();
        IdentificacionPtuDto dto;
        PtuIdentificationDialog pt = new PtuIdentificationDialog(this, identificationService, loadActiveEmployees());
        pt.setFormTitle("Modificar Empleado");
        if (pt.loadIdentification(selectedPojo.getAnio(), selectedPojo)) {
            int id = pt.getIdentificationId();
            dto = ptuService.findIdentificacionPtu(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));
            getEmployeeTable().getPojoModel().updatePojo(dto);
            updateTotals();
        }
    }

    /**
     * Nothing is removed until the user confirms. Each selected row is closed on the service and
     * then removed from the model one at a time, so an exception part-way leaves the earlier rows
     * already closed and removed, and skips the totals update.
     */
    final void deleteSelectedEmployees() {
        List<IdentificacionPtuDto> selectedPojos = (List<IdentificacionPtuDto>) getEmployeeTable().getSelectedPojos();

        // Confirmar con el usuario.
        if (JOptionPane.showConfirmDialog(
                this,
                "¿Desea eliminar los empleados seleccionados?",
                "Confirmación",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // Eliminar las identificaciones seleccionadas
        for (IdentificacionPtuDto dto : selectedPojos) {
            identificationService.closeIdentificacionPtu(dto.getId());
            getEmployeeTable().getPojoModel().deletePojo(dto);
        }
        updateTotals();
        getEmployeeTable().clearSelection();
    }
}
