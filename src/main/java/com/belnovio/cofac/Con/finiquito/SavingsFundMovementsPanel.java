/*
 * Shows savings-fund payroll movements in a paged, sortable table and carries the operations on
 * them: adding and deleting initial balances, recording and removing deliveries, and exporting
 * either one employee's statement or a balance summary to Excel. Every query goes through
 * getFilters. It adds fixed conditions (control "Fondo", and a movement date not before hire date)
 * to the user's filters, plus a year/period condition when the period box is checked. countPojos
 * and loadPojos hand that list to the generic querier. The period check box and combos are created
 * in createButtonPanel and read by getFilters, so the button panel must be built before any load.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.Con.payroll.InitialBalanceDialog;
import com.belnovio.cofac.Con.payroll.SavingsDeliveryDialog;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.SaldoMovimientosNominaDtoSupport;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Panel para manipular los movimientos del fondo de ahorro.
 */
public class SavingsFundMovementsPanel extends PojoPagedPanel<MovimientoNominaDto> {

    /**
     * Crea una nueva instancia del panel.
     */
    public SavingsFundMovementsPanel() {
        super(false, true);
    }

    /*
        Interfaz
    */

    @Override
    public String getTitle() {
        return "Nóminas » Fondo de Ahorro";
    }

    @Override
    public String getDescription() {
        return "Muestra todos los movimientos raíz que han ocurrido en el fondo de ahorro";
    }

    /**
     * The inherited delete button is labelled for initial balances because deleteSelected rejects
     * any selection that contains another movement type.
     */
    @Override
    public String getDeleteText() {
        return "Eliminar Saldo Inicial";
    }

    @Override
    public ImageIcon getDeleteIcon() {
        return ResourceUtils.getImage("com/famfamfam/silk/money_delete.png");
    }

    @Override
    protected boolean hasDoubleClickAction() {
        return false;
    }

    /*
        Creación de componentes
    */

    JCheckBox periodCheckBox;
    /**
     * Year and period selectors, enabled only while periodCheckBox is checked. getFilters reads
     * them, and each newly selected item reloads the table through ReloadOnChangeListener.
     */
    JComboBox yearCombo, periodCombo;

    /**
     * The incoming buttonPanel argument is discarded and replaced by a new MigLayout panel, and
     * that new panel is what gets returned.
     */
    @Override
    protected JPanel createButtonPanel(JPanel buttonPanel) {
        periodCheckBox = GuiUtils.createCheckBox("Filtrar por Periodo");
        yearCombo = GuiUtils.createComboBox();
        periodCombo = GuiUtils.createComboBox();

        // Both combos are filled before their item listeners are registered below, so populating
        // them does not trigger a reload.
        FormUtils.fillYears(yearCombo, true);
        FormUtils.fillMonthPeriods(periodCombo, true);

        // Two fixed-width columns, 60 for the year combo and 150 for the period combo, with the
        // check box spanning both on the row above.
        JPanel searchForm = new JPanel(new MigLayout("insets 0", "[60!]2[150!]"));
        searchForm.add(periodCheckBox, "span 2, wrap");
        searchForm.add(yearCombo, "growx");
        searchForm.add(periodCombo, "growx");

        buttonPanel = new JPanel(new MigLayout("insets 0"));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(searchForm);
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SaldoInicialAction(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeliveryAction2(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarEntregaAction(this))));
        buttonPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new StatementExportAction2(this))));
        buttonPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowBalancesAction(this))));
        // The cast requires getContentComponent to be a JSplitPane. The "push, r" constraint
        // pushes this toggle to the right end of the button row.
        buttonPanel.add(GuiUtils.reporteForm(
                new JToggleButton(new NavigatorFilterAction(
                        this,
                        (JSplitPane) getContentComponent(),
                        getTablePanel(),
                        getSearchPanel()))), "push, r");


        /*
            Inicialmente nada está seleccionado y todo está deshabilitado
         */
        periodCheckBox.setSelected(false);
        // Brings the combos in line with the unchecked box so both start disabled.
        updatePeriodCombos();

        /*
            Eventos
         */
        var dateListener = new ReloadOnChangeListener(this);
        // The check box uses an ActionListener, so only real clicks refresh the table. The combos
        // share one item listener that calls reset directly, without the error dialog that the
        // check-box path adds.
        periodCheckBox.addActionListener(e -> onFilterToggled());
        yearCombo.addItemListener(dateListener);
        periodCombo.addItemListener(dateListener);

        return buttonPanel;
    }

    /**
     * <p>Habilita los campos de periodo según el estado de la casilla de filtrado.</p>
     */
    private void updatePeriodCombos() {
        var periodSelected = periodCheckBox.isSelected();
        yearCombo.setEnabled(periodSelected);
        periodCombo.setEnabled(periodSelected);
    }

    /**
     * <p>Invocado cuando cambia el estado de la casilla de filtrado por periodo.</p>
     */
    private void onFilterToggled() {
        // Toggling the box decides whether getFilters adds the period condition, so the table is
        // reloaded at once with the new state.
        updatePeriodCombos();
        resetReportingErrors();
    }

    /**
     * <p>Recarga los datos con los filtros actuales, mostrando cualquier error al usuario.</p>
     */
    private void resetReportingErrors() {
        // Any exception from reset is printed and shown in a modal error dialog instead of
        // propagating out of the Swing event handler.
        try {
            reset();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected PojoTable createTable() {
        // Column order matters: the sort indices below count positions in this list, shifted by
        // one when the id column is present.
        List<PojoColumn> columns = new ArrayList<>();
        if (isShowIds()) {
            columns.add(new ColumnBuilder("id", "Id").setExportFields("e.id"));
        }

        // creacion renders with a full date-time format, while fecha further down uses the simple
        // date format.
        columns.add(new DefaultPojoColumn("creacion", "Creación", "Fecha de creación del registro", CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)));
        columns.add(new ColumnBuilder("empleadoNumero", "No", "Número de empleado").setExportFields("empl.numero"));
        columns.add(new ColumnBuilder("personaNombre", "Empleado", "Empleado asociado al movimiento").setExportFields("per.nombre"));
        columns.add(new DefaultPojoColumn("tipo", "Tipo", "Tipo de movimiento"));
        columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha en que fué aplicado el movimiento", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("montoUno", "Monto Empleado", "Monto Empleado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("montoDos", "Monto Empresa", "Monto Empresa", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("interes", "Interés", "Interés generado al realizar una entrega", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("anio", "Año", "Año de nómina donde fué generado"));
        columns.add(new DefaultPojoColumn("periodo", "Periodo", "Periodo de nómina donde fué generado"));
        columns.add(new DefaultPojoColumn("comentarios", "Comentarios"));

        var table = new PojoTable(MovimientoNominaDto.class, columns.stream().toArray(PojoColumn[]::new), true, true);
        // The primary sort is on fecha (index 4, or 5 with the id column), then on creacion (index
        // 0, or 1). Inserting or reordering columns before these requires updating both indices.
        table.getPojoModel().addSort(isShowIds() ? 5 : 4, PojoTableModel.SORT_DIR.ASC);
        table.getPojoModel().addSort(isShowIds() ? 1 : 0, PojoTableModel.SORT_DIR.ASC);

        /*
            Sumatorias
         */
        var headerLabel = new LabelWithValueHeaderLabel("Sumas:", "Monto Empleado=0.00, Monto Empresa=0.00, Total=0.00");
        table.addHeaderLabel(headerLabel);
        table.getSelectionModel().addListSelectionListener(new SelectionTotalsListener(this, headerLabel));

        /*
            Coloreado
         */
        var colorBorder = new Color(0xff9999);
        // A light red and a pale green are handed to the row colorer together with the panel and
        // the table.
        var colorNull = new Color(0xccffcc);
        table.setCellColorer(new NominaRowColorer(this, table, colorBorder, colorNull));

        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        // The combo offers the three movement types this panel handles. The "e.", "empl." and
        // "per." prefixes are the same aliases used by the export fields and by getFilters.
        filters.add(new FilterPropertyWrapper("Tipo", new ComboFilterProperty("e.tipo", this, new Object[]{
                "SaldoInicial",
                "Descuento",
                "Entrega"
        })));
        filters.add(new FilterPropertyWrapper("No. Empl", new IntegerFilterProperty("empl.numero", this)));
        filters.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("per.nombre", this)));
        filters.add(new FilterPropertyWrapper("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        filters.add(new FilterPropertyWrapper("Comentarios", new TextFilterProperty("e.comentarios", this)));
        return filters;
    }

    @Override
    public List<Filter> getFilters() {
        // The inherited list may be null, so an empty list is created to hold the fixed
        // conditions.
        var filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }

        // Restricts every count and page to savings-fund movements; exportStatement applies the
        // same condition to its own query.
        filters.add(FilterFactory.eq("control", "Fondo"));

        // Solo movimientos a partir de la fecha de ingreso del empleado
        filters.add(FilterFactory.gteOp("fecha", "empl.fechaingreso"));

        // The period condition is added only while the box is checked. If buildFilter returns null
        // for the chosen year and period, addIfNotNull leaves the list unchanged.
        if (periodCheckBox.isSelected()) {
            CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(yearCombo, periodCombo, "fecha"));
        }

        return filters;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Uses the same filter list that loadPojos receives, so the page count matches the rows
        // returned.
        return getGenericQuerier().countByFilters(MovimientoNominaDto.class, filters);
    }

    @Override
    protected List<MovimientoNominaDto> loadPojos(List<Filter> filters, List<Order> orders, int offset, int limit) {
        // findRange takes limit before offset, the reverse of this method's parameters; for
        // example, offset 50 and limit 25 are passed as (25, 50).
        return getGenericQuerier().findRange(MovimientoNominaDto.class, filters, orders, limit, offset);
    }

    /*
     *  Acción para ingresar los saldos iniciales
     */

    /**
     * <p>Regresa los empleados activos ordenados por número.</p>
     *
     */
    private List<EmpleadoNominaDto> loadActiveEmployees() {
        // Only employees with status "Alta" are returned, sorted by ascending employee number.
        return getCatalogoDao().findEmpleadosNomina(
                CollectionUtils.toList(FilterFactory.eq("e.status", "Alta")),
                CollectionUtils.toList(Order.asc("e.numero")),
                -1,
                -1
        );
    }

    /**
     * <p>Agrega un nuevo saldo inicial a los empleados.</p>
     */
    final void addInitialBalance() {
        // The dialog receives the active employees and the "Fondo" control value. Its outcome is
        // read through isAccepted right after construction, so the dialog must have finished by
        // then.
        InitialBalanceDialog form = new InitialBalanceDialog(
                getWindow(),
                getRecordService(),
                loadActiveEmployees(),
                "Fondo");

        if (form.isAccepted()) {
            // Only the newly saved movement is fetched by id and inserted into the table model, so
            // the rest of the current page is not reloaded.
            MovimientoNominaDto dto = getGenericQuerier().findById(MovimientoNominaDto.class, form.getSavedId());
            getTable().getPojoModel().insertPojo(dto);
        }
    }

    /*
     *  Acción para eliminar el saldo inicial de empleados
     */

    @Override
    protected void deleteSelected() {
        var toDelete = getSelectedDtos();

        // All selected rows are checked before the confirmation appears. A selection that mixes in
        // a "Descuento" or "Entrega" row, or a row with a null tipo, throws and nothing is
        // deleted.
        for (MovimientoNominaDto moved : toDelete) {
            if (!"SaldoInicial".equals(moved.getTipo())) {
                throw new RuntimeException("Hay movimientos seleccionados que no son del tipo saldo inicial, no se pueden eliminar");
            }
        }

        // With an empty selection the check passes and the confirmation is still shown, but the
        // delete loop then does nothing.
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar los movimientos seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        var recService = getRecordService();

        // Rows are processed one at a time: each id is sent to cancelPtu on the record service and
        // the row then leaves the table model. If a call fails midway, the rows handled before it
        // stay removed.
        for (MovimientoNominaDto moved : toDelete) {
            recService.cancelPtu(moved.getId());
            getTable().getPojoModel().deletePojo(moved);
        }
    }

    /*
     *  Acción para agregar la entrega de saldo del empleado
     */

    /**
     * <p>Agrega una nueva entrega a los empleados.</p>
     */
    final void addDelivery() {
        var form = new SavingsDeliveryDialog(getWindow(), getReportService(), getRecordService(), "Fondo");
        // The table is reloaded only when open returns true; a cancelled dialog leaves it
        // untouched.
        if (form.open()) {
            reset();
        }
    }

    /*
     *  Acción para eliminar la entrega de saldo del empleado
     */
    final void deleteDeliveries() {
        // Only the single selected movement is used: its date appears in the confirmation text and
        // its id is what the record service receives.
        MovimientoNominaDto moved = getSelectedDto();

        if (JOptionPane.showConfirmDialog(getWindow(), String.format("¿Desea eliminar todos los movimientos de entrega para la fecha: %s?", LocalDateUtils.SimpleDateFormat.format(moved.getFecha())), "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        // The id goes to cancelSubcontratacion and the whole table is then reset, instead of
        // removing one row from the model.
        getRecordService().cancelSubcontratacion(moved.getId());
        reset();
    }

    /*
     *  Acción para obtener el estado de cuenta de los empleados
     */

    /**
     * <p>Genera un reporte en Excel con el estado de cuenta del empleado.</p>
     */
    final void exportStatement() {
        MovimientoNominaDto moved = getSelectedDto();
        // Fetches every savings-fund movement of the selected row's employee dated on or after
        // that employee's hire date, in ascending date order. The running balance below depends on
        // that order.
        List<MovimientoNominaDto> list = getGenericQuerier().findOrdered(MovimientoNominaDto.class, Filters.on().
                eq("control", "Fondo").
                gte("fecha", moved.getEmpleadoFechaIngreso()).
                eq("empleadoId", moved.getEmpleadoId()).
                get(), Orders.on().asc("fecha").get());

        /*
            Creación del libro de trabajo
         */

        File file = null;

        /*
            1. Buscando el lugar en el disco duro, preferentemente un archivo temporal
         */
        try {
            // The workbook goes to a temporary .xlsx file that the JVM deletes on exit; a failure
            // to create it is rethrown unchecked.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        /*
            2. Creando el libro de trabajo a trabajar
         */
        Workbook workbook = ExcelHelper.createWorkbookForFile(file);

        /*
            3. Estilos
         */
        // Estilos de las fuentes
        Font regular = ExcelHelper.createFont(workbook, null, 10, false, false);
        Font bold = ExcelHelper.createFont(workbook, null, 10, true, false);

        // Estilos de celdas
        CellStyle regularLeft = workbook.createCellStyle();
        regularLeft.setFont(regular);

        CellStyle boldCenter = workbook.createCellStyle();
        boldCenter.setFont(bold);
        boldCenter.setAlignment(HorizontalAlignment.CENTER);

        CellStyle boldRight = workbook.createCellStyle();
        boldRight.setFont(bold);
        boldRight.setAlignment(HorizontalAlignment.RIGHT);

        CellStyle regularDate = workbook.createCellStyle();
        regularDate.setFont(regular);
        // The built-in "m/d/yy" format is used for dates, and "#,##0.00" for amounts with
        // thousands separators and two decimals.
        regularDate.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy"));

        CellStyle regularNumber = workbook.createCellStyle();
        regularNumber.setFont(regular);
        regularNumber.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0.00"));

        /*
            4. Contenido
         */

        int rowPtr;

        /*
            Creando las hojas
         */

        Sheet sheetOne = ExcelHelper.createSheet(workbook, "Hoja 1");

        /*
            Configurando las propiedades de las celdas
         */
        sheetOne.setColumnWidth(0, 11 * 256);
        // Widths are in units of 1/256 of a character, so 40 * 256 gives the Concepto column about
        // 40 characters.
        sheetOne.setColumnWidth(1, 40 * 256);
        sheetOne.setColumnWidth(2, 12 * 256);
        sheetOne.setColumnWidth(3, 12 * 256);
        sheetOne.setColumnWidth(4, 12 * 256);

        /*
            5. Escribiendo el encabezado del reporte
         */
        ExcelHelper.writeReportHeader(
                workbook,
                sheetOne,
                getCompanyService().findEmpresa(getSession().getEmpresaId()),
                "Estado de Cuenta de Fondo de Ahorro",
                String.format("(%s) %s", moved.getEmpleadoNumero(), moved.getPersonaNombre()));
        // Detail rows start at row index 6, leaving the rows above for writeReportHeader.
        rowPtr = 6;

        /*
            6. Creando el encabezado a detalle
         */
        var row = ExcelHelper.getOrCreateRow(sheetOne, rowPtr++);
        ExcelHelper.setCellStringStyled(row, 0, "Fecha", boldCenter);
        ExcelHelper.setCellStringStyled(row, 1, "Concepto", boldCenter);
        ExcelHelper.setCellStringStyled(row, 2, "Cargos", boldRight);
        ExcelHelper.setCellStringStyled(row, 3, "Abonos", boldRight);
        ExcelHelper.setCellStringStyled(row, 4, "Saldo", boldRight);

        /*
            7. Creando el detalle del reporte con el saldo acumulado
         */
        BigDecimal balance = NumericUtils.ZERO;
        // Both amounts are added to the running balance with their signs. For example, montoUno
        // 100 and montoDos 50 raise it by 150, while -100 and -50 lower it by 150.
        for (MovimientoNominaDto movement : list) {
            row = ExcelHelper.getOrCreateRow(sheetOne, rowPtr++);
            ExcelHelper.setCellLocalDateStyled(row, 0, movement.getFecha(), regularDate);
            ExcelHelper.setCellStringStyled(row, 1, movement.getComentarios(), regularLeft);
            balance = NumericUtils.bgAdd(balance, movement.getMontoUno(), movement.getMontoDos());
            // A positive montoUno puts the combined amount under Cargos (100 + 50 shows 150). A
            // zero or negative montoUno puts the sum of absolute values under Abonos (-100 and -50
            // show 150). abs() is called directly, so both amounts must be non-null on that
            // branch.
            if (NumericUtils.gtZero(movement.getMontoUno())) {
                ExcelHelper.setCellDecimalStyled(row, 2, NumericUtils.bgAdd(movement.getMontoUno(), movement.getMontoDos()), regularNumber);
            } else {
                ExcelHelper.setCellDecimalStyled(row, 3, NumericUtils.bgAdd(movement.getMontoUno().abs(), movement.getMontoDos().abs()), regularNumber);
            }
            ExcelHelper.setCellDecimalStyled(row, 4, balance, regularNumber);
        }

        /*
            8. Creando el archivo
         */
        file = ExcelHelper.writeWorkbookToFile(workbook, file);

        /*
            9. Notificando
         */
        GuiUtils.openFile(file);
    }

    /**
     * Asks for a periodicity, loads per-employee savings-fund balances for it and writes them to a
     * temporary Excel sheet with separate employee and company blocks and a net total. Cancelling
     * the selector returns before any query.
     */
    final void exportBalances() {
        /*
            Preguntando la información que necesitamos
         */
        var pieriodicities = PayrollReport.listPeriodicities().stream().map(periodicity -> new NamedDescription(periodicity, periodicity, false)).collect(Collectors.toList());
        // A "Todas" entry is placed first, ahead of the periodicities from PayrollReport, and its
        // name is sent to the report service like any other choice.
        pieriodicities.add(0, new NamedDescription("Todas", "Todas", false));
        var form = new ListSelectorDialog<NamedDescription>(getWindow(), pieriodicities);
        form.setTitle("Periodicidad");
        form.setFormTitle("Selector de Periodicidad");
        form.setHeaderDescription("Seleccione una opción");
        if (!form.showDialog()) {
            return;
        }

        /*
            Si llegamos aquí es porque ya se obtuvieron los datos necesarios
         */
        var periodicity = form.getSelected().getName();
        // The chosen entry's name, built identical to its description, is the periodicity passed
        // to the balance query and shown in the report subtitle.
        List<SaldoMovimientosNominaDtoSupport> saldos = getReportService().getSaldoMovimientosNomina("Fondo", periodicity, null, true, 0);

        /*
            Creación del libro de trabajo
         */

        File file = null;

        /*
            1. Buscando el lugar en el disco duro, preferentemente un archivo temporal
         */
        try {
            // Same temp-file handling as in exportStatement: a deleted-on-exit .xlsx, with
            // creation errors rethrown unchecked.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        /*
            2. Creando el libro de trabajo a trabajar
         */
        Workbook workbook = ExcelHelper.createWorkbookForFile(file);

        /*
            3. Estilos
         */
        // Estilos de las fuentes
        Font regular = ExcelHelper.createFont(workbook, null, 10, false, false);
        Font bold = ExcelHelper.createFont(workbook, null, 10, true, false);

        // Estilos de celdas
        CellStyle regularLeft = workbook.createCellStyle();
        regularLeft.setFont(regular);

        CellStyle header = workbook.createCellStyle();
        header.setFont(bold);
        header.setAlignment(HorizontalAlignment.CENTER);

        CellStyle regularDate = workbook.createCellStyle();
        regularDate.setFont(regular);
        regularDate.setDataFormat(HSSFDataFormat.getBuiltinFormat("m/d/yy"));

        CellStyle regularNumber = workbook.createCellStyle();
        regularNumber.setFont(regular);
        // Format "0" shows the employee number as a plain integer, while boldDecimal highlights
        // the balance columns.
        regularNumber.setDataFormat(HSSFDataFormat.getBuiltinFormat("0"));

        CellStyle regularDecimal = workbook.createCellStyle();
        regularDecimal.setFont(regular);
        regularDecimal.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0.00"));

        CellStyle boldDecimal = workbook.createCellStyle();
        boldDecimal.setFont(bold);
        boldDecimal.setDataFormat(HSSFDataFormat.getBuiltinFormat("#,##0.00"));

        /*
            4. Contenido
         */

        int rowPtr;

        /*
            Creando las hojas
         */

        Sheet sheetOne = ExcelHelper.createSheet(workbook, "Hoja 1");

        /*
            Configurando las propiedades de las celdas
         */
        int colPtr = 0;
        // Sixteen columns, 0 to 15: number, name, hire date, periodicity, a 3-wide spacer at 4,
        // the employee block at 5 to 8, the company block at 9 to 12, a spacer at 13, then net
        // balance and interest at 14 and 15.
        sheetOne.setColumnWidth(colPtr++, 5 * 256);
        sheetOne.setColumnWidth(colPtr++, 35 * 256);
        sheetOne.setColumnWidth(colPtr++, 11 * 256);
        sheetOne.setColumnWidth(colPtr++, 11 * 256);
        sheetOne.setColumnWidth(colPtr++, 3 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);
        sheetOne.setColumnWidth(colPtr++, 3 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);
        sheetOne.setColumnWidth(colPtr++, 12 * 256);

        /*
            5. Escribiendo el encabezado del reporte
         */
        ExcelHelper.writeReportHeader(
                workbook,
                sheetOne,
                getCompanyService().findEmpresa(getSession().getEmpresaId()),
                "Saldos en el Fondo de Ahorro",
                "Periodicidad " + periodicity);
        // As in the statement export, the two header rows start at row index 6, below the report
        // header.
        rowPtr = 6;

        /*
            6. Creando el encabezado a detalle
         */
        // Primera cabecera
        colPtr = 0;
        var row = ExcelHelper.getOrCreateRow(sheetOne, rowPtr++);

        // Combinación de celdas
        sheetOne.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), 5, 8));
        sheetOne.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), 9, 12));

        // Creación de las celdas
        ExcelHelper.setCellStringStyled(row, 5, "Empleado", header);
        ExcelHelper.setCellStringStyled(row, 9, "Empresa", header);

        // Segunda cabecera
        colPtr = 0;
        row = ExcelHelper.getOrCreateRow(sheetOne, rowPtr++);
        ExcelHelper.setCellStringStyled(row, colPtr++, "No", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Nombre", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Ingreso", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Periodicidad", header);
        // Skips spacer column 4; the later skip leaves column 13 empty.
        colPtr++;
        ExcelHelper.setCellStringStyled(row, colPtr++, "Saldo Inicial", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Aportes", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Entregas", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Saldo Actual", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Saldo Inicial", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Aportes", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Entregas", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Saldo Actual", header);
        colPtr++;
        ExcelHelper.setCellStringStyled(row, colPtr++, "Saldo Neto", header);
        ExcelHelper.setCellStringStyled(row, colPtr++, "Intereses", header);

        /*
            7. Creando el detalle del reporte
         */


        for (SaldoMovimientosNominaDtoSupport support : saldos) {
            // Each support row fills the same sixteen positions as the second header, including
            // the two skipped spacer columns.
            row = ExcelHelper.getOrCreateRow(sheetOne, rowPtr++);
            colPtr = 0;
            ExcelHelper.setCellValueStyled(row, colPtr++, support.getNoEmpleado(), regularNumber);
            ExcelHelper.setCellStringStyled(row, colPtr++, support.getEmpleado(), regularLeft);
            ExcelHelper.setCellLocalDateStyled(row, colPtr++, support.getFechaIngreso(), regularDate);
            ExcelHelper.setCellStringStyled(row, colPtr++, support.getPeriodicidad(), regularLeft);
            colPtr++;
            ExcelHelper.setCellDecimalStyled(row, colPtr++, support.getSaldoInicialEmpleado(), regularDecimal);
            ExcelHelper.setCellDecimalStyled(row, colPtr++, support.getAporteEmpleado(), regularDecimal);
            ExcelHelper.setCellDecimalStyled(row, colPtr++, support.getEntregaEmpleado(), regularDecimal);
            ExcelHelper.setCellDecimalStyled(row, colPtr++, support.getSaldoEmpleado(), boldDecimal);
            ExcelHelper.setCellDecimalStyled(row, colPtr++, support.getSaldoInicialEmpresa(), regularDecimal);
            ExcelHelper.setCellDecimalStyled(row, colPtr++, support.getAporteEmpresa(), regularDecimal);
            ExcelHelper.setCellDecimalStyled(row, colPtr++, support.getEntregaEmpresa(), regularDecimal);
            ExcelHelper.setCellDecimalStyled(row, colPtr++, support.getSaldoEmpresa(), boldDecimal);
            colPtr++;
            // Saldo Neto is the employee balance plus the company balance; for example, 1,200.00 +
            // 800.00 gives 2,000.00.
            ExcelHelper.setCellDecimalStyled(row, colPtr++, NumericUtils.bgAdd(support.getSaldoEmpleado(), support.getSaldoEmpresa()), boldDecimal);
            ExcelHelper.setCellDecimalStyled(row, colPtr++, support.getIntereses(), regularDecimal);
        }

        /*
            8. Creando el archivo
         */
        file = ExcelHelper.writeWorkbookToFile(workbook, file);

        /*
            9. Notificando
         */
        GuiUtils.openFile(file);
    }
}
