/*
 * Shows savings-fund ("Caja") payroll movements in a paged, filterable table and hosts the actions
 * that change or export them. The create* overrides supply the button bar, table and search
 * filters, and countPojos and loadPojos query with whatever filter list they are given. getFilters
 * always adds the "Caja" control and a hire-date cut, plus a period range while the checkbox is
 * ticked. The checkbox and the two combos drive reloads through reset. Initial balances and
 * deliveries are added or removed through dialogs and the record service, after which the table
 * model is patched or reloaded. Two exports write Excel workbooks into temp files with POI and
 * open them.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.payroll.InitialBalanceDialog;
import com.belnovio.cofac.Con.payroll.SavingsDeliveryDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.SaldoMovimientosNominaDtoSupport;
import com.belnovio.cofac.report.RecordService;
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

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class SavingsMovementReport extends PojoPagedPanel<MovimientoNominaDto> {

    /**
     * Null until createButtonPanel runs, so getFilters and updatePeriodCombos depend on the button
     * panel being built first.
     */
    JCheckBox filterCheckBox;
    JComboBox startPeriodCombo;
    JComboBox endPeriodCombo;

    public SavingsMovementReport() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Nóminas » Caja de Ahorro";
    }

    @Override
    public String getDescription() {
        return "Muestra todos los movimientos raíz que han ocurrido en la caja de ahorro";
    }

    /**
     * Labels the shared delete action for initial balances, which matches deleteSelected accepting
     * only "SaldoInicial" rows.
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

    @Override
    protected JPanel createButtonPanel(final JPanel panel) {
        filterCheckBox = GuiUtils.createCheckBox("Filtrar por Periodo");
        startPeriodCombo = GuiUtils.createComboBox();
        endPeriodCombo = GuiUtils.createComboBox();
        // The first combo is filled with years and the second with month periods, and getFilters
        // later passes both, in that order, to buildFilter.
        FormUtils.fillYears(startPeriodCombo, true);
        FormUtils.fillMonthPeriods(endPeriodCombo, true);

        // Two fixed columns of 60 and 150 pixels: the checkbox spans both on the first row and the
        // two combos share the second.
        JPanel pager = new JPanel(new MigLayout("insets 0", "[60!]2[150!]"));
        pager.add(filterCheckBox, "span 2, wrap");
        pager.add(startPeriodCombo, "growx");
        pager.add(endPeriodCombo, "growx");

        JPanel form = new JPanel(new MigLayout("insets 0"));
        form.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        form.add(new JSeparator(JSeparator.VERTICAL), "growy");
        form.add(pager);
        form.add(new JSeparator(JSeparator.VERTICAL), "growy");
        form.add(GuiUtils.reporteForm(GuiUtils.createButton(new InitialBalanceAction(this))));
        form.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        form.add(new JSeparator(JSeparator.VERTICAL), "growy");
        form.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeliveryAction(this))));
        form.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteDeliveryAction(this))));
        form.add(new JSeparator(JSeparator.VERTICAL), "growy");
        form.add(GuiUtils.reporteForm(GuiUtils.createButton(new StatementExportAction(this))));
        form.add(GuiUtils.reporteForm(GuiUtils.createButton(new BalanceExportAction(this))));
        // Casts the content component to JSplitPane, so this toggle relies on the base panel's
        // content being a split pane; "push, r" keeps it at the right edge.
        form.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))), "push, r");

        // The box starts unticked and updatePeriodCombos runs at once, so the period combos start
        // disabled to match it.
        filterCheckBox.setSelected(false);

        updatePeriodCombos();

        // Listeners are attached only after the combos are filled and the checkbox is set, so
        // building the panel fires no reloads.
        ReloadOnSelectListener listener = new ReloadOnSelectListener(this);
        // The checkbox path goes through resetReportingErrors and shows failures in a dialog; the
        // combo listener calls reset directly.
        filterCheckBox.addActionListener(e -> onFilterToggled());
        startPeriodCombo.addItemListener(listener);
        endPeriodCombo.addItemListener(listener);
        return form;
    }

    private void updatePeriodCombos() {
        boolean selected = filterCheckBox.isSelected();
        startPeriodCombo.setEnabled(selected);
        endPeriodCombo.setEnabled(selected);
    }

    private void onFilterToggled() {
        updatePeriodCombos();
        // Reloads right away, so ticking or unticking adds or drops the period filter from
        // getFilters without any further step.
        resetReportingErrors();
    }

    /**
     * Catches any exception from the reload, prints it and shows an error dialog instead of
     * letting it leave the Swing event handler.
     */
    private void resetReportingErrors() {
        try {
            reset();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(getWindow(), CatalogConstants.errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected PojoTable createTable() {
        List<PojoColumn> columns = new ArrayList<>();
        // The optional id column shifts every later column index by one, which the sort indexes
        // below account for.
        if (isShowIds()) {
            columns.add(new ColumnBuilder("id", "Id").setExportFields("e.id"));
        }
        columns.add(new DefaultPojoColumn("creacion", "Creación", "Fecha de creación del registro", CellRendererFactory.of(LocalDateUtils.FullDateTimeFormat)));
        columns.add(new ColumnBuilder("empleadoNumero", "No", "Número de empleado").setExportFields("empl.numero"));
        columns.add(new ColumnBuilder("personaNombre", "Empleado", "Empleado asociado al movimiento").setExportFields("per.nombre"));
        columns.add(new DefaultPojoColumn("tipo", "Tipo", "Tipo de movimiento"));
        columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha en que fué aplicado el movimiento", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)));
        columns.add(new DefaultPojoColumn("montoUno", "Monto", "Importe del movimiento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("interes", "Interés", "Interés generado al realizar una entrega", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("anio", "Año", "Año de nómina donde fué generado"));
        columns.add(new DefaultPojoColumn("periodo", "Periodo", "Periodo de nómina donde fué generado"));
        columns.add(new DefaultPojoColumn("comentarios", "Comentarios"));

        PojoTable table = new PojoTable(MovimientoNominaDto.class, columns.stream().toArray(PojoColumn[]::new), true, true);
        // Sorts first on "fecha" and then on "creacion"; with ids shown, fecha sits at index 5 and
        // creacion at 1, and without ids at 4 and 0.
        table.getPojoModel().addSort(isShowIds() ? 5 : 4, PojoTableModel.SORT_DIR.ASC);
        table.getPojoModel().addSort(isShowIds() ? 1 : 0, PojoTableModel.SORT_DIR.ASC);

        // Starts at "Monto=0.00" and is updated by the selection listener as rows are selected.
        LabelWithValueHeaderLabel headerLabel = new LabelWithValueHeaderLabel("Sumas:", "Monto=0.00");
        table.addHeaderLabel(headerLabel);
        table.getSelectionModel().addListSelectionListener(new TotalAmountListener(this, headerLabel));

        // Light red (255,153,153) and light green (204,255,204) are handed to the row colorer
        // together with the table.
        Color background = new Color(255, 153, 153);
        Color foreground = new Color(204, 255, 204);
        table.setCellColorer(new DeliveryRowColorer(this, table, background, foreground));
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        // These type values are the same strings that deleteSelected compares against, e.g.
        // "SaldoInicial".
        filters.add(new FilterPropertyWrapper("Tipo", new ComboFilterProperty("e.tipo", this, new Object[]{"SaldoInicial", "Descuento", "Entrega"})));
        // Filter paths use the same e./empl./per. aliases as the columns' export fields.
        filters.add(new FilterPropertyWrapper("No. Empl", new IntegerFilterProperty("empl.numero", this)));
        filters.add(new FilterPropertyWrapper("Empleado", new TextFilterProperty("per.nombre", this)));
        filters.add(new FilterPropertyWrapper("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        filters.add(new FilterPropertyWrapper("Comentarios", new TextFilterProperty("e.comentarios", this)));
        return filters;
    }

    @Override
    public List<Filter> getFilters() {
        // Falls back to an empty list when the base class returns null, so the fixed filters below
        // are always added.
        List<Filter> filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // Restricts every count and page to savings-fund movements.
        filters.add(FilterFactory.eq("control", "Caja"));
        // Keeps only movements dated on or after the employee's hire date. exportStatement
        // applies the same cut with the actual date.
        filters.add(FilterFactory.gteOp("fecha", "empl.fechaingreso"));
        // The period range applies only while the checkbox is ticked, even though the combos keep
        // their values when it is unticked.
        if (filterCheckBox.isSelected()) {
            CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(startPeriodCombo, endPeriodCombo, "fecha"));
        }
        return filters;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getGenericQuerier().countByFilters(MovimientoNominaDto.class, filters);
    }

    @Override
    protected List<MovimientoNominaDto> loadPojos(List<Filter> filters, List<Order> orders, int pageIndex, int maxPerPage) {
        // findRange takes maxPerPage before pageIndex, the reverse of this method's parameters, so
        // swapping them would break paging.
        return getGenericQuerier().findRange(MovimientoNominaDto.class, filters, orders, maxPerPage, pageIndex);
    }

    final void addInitialBalance() {
        // The dialog is offered only employees with status "Alta", ordered by employee number, and
        // is tied to the "Caja" control.
        InitialBalanceDialog dialog = new InitialBalanceDialog(getWindow(), getRecordService(), loadActiveEmployees(), "Caja");
        if (dialog.isAccepted()) {
            // Reads back the saved record by its id and inserts it into the model, so the new row
            // appears without reloading the page.
            MovimientoNominaDto record = getGenericQuerier().findById(MovimientoNominaDto.class, dialog.getSavedId());
            getTable().getPojoModel().insertPojo(record);
        }
    }

    private List<EmpleadoNominaDto> loadActiveEmployees() {
        return getCatalogoDao().findEmpleadosNomina(
                CollectionUtils.toList(FilterFactory.eq("e.status", "Alta")),
                CollectionUtils.toList(Order.asc("e.numero")), -1, -1);
    }

    @Override
    protected void deleteSelected() {
        // Every selected row is checked before the confirmation dialog, so a selection mixing in
        // any other type deletes nothing and throws instead.
        List<MovimientoNominaDto> movements = getSelectedDtos();
        for (MovimientoNominaDto movement : movements) {
            if (!"SaldoInicial".equals(movement.getTipo())) {
                throw new RuntimeException("Hay movimientos seleccionados que no son del tipo saldo inicial o ajuste, no se pueden eliminar");
            }
        }

        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar los movimientos seleccionados?", "Confirmación",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }

        RecordService service = getRecordService();
        // Each row is cancelled through the service and then removed from the model one at a time;
        // rows handled before a failing call stay removed.
        for (MovimientoNominaDto movement : movements) {
            service.cancelPtu(movement.getId());
            getTable().getPojoModel().deletePojo(movement);
        }
    }

    final void addDelivery() {
        SavingsDeliveryDialog dialog = new SavingsDeliveryDialog(getWindow(), getReportService(), getRecordService(), "Caja");
        // A delivery can create several movements, so the whole table is reloaded rather than
        // patched.
        if (dialog.open()) {
            reset();
        }
    }

    final void deleteDeliveries() {
        // Reads the date and id from the selected row, so a row must be selected; the prompt uses
        // its date to describe which deliveries go.
        MovimientoNominaDto movement = getSelectedDto();
        if (JOptionPane.showConfirmDialog(getWindow(),
                String.format("¿Desea eliminar todos los movimientos de entrega para la fecha: %s?", LocalDateUtils.SimpleDateFormat.format(movement.getFecha())),
                "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Cancels through the selected movement's id and then reloads, because the cancellation
        // can remove rows beyond the selected one.
        getRecordService().cancelSubcontratacion(movement.getId());
        reset();
    }

    final void exportStatement() {
        MovimientoNominaDto selected = getSelectedDto();
        // Queries all "Caja" movements of the selected row's employee from that employee's hire
        // date, ordered by date, independently of the table's filters and paging.
        List<MovimientoNominaDto> rows = getGenericQuerier().findOrdered(MovimientoNominaDto.class, Filters.on().eq("control", "Caja").gte("fecha", selected.getEmpleadoFechaIngreso()).eq("empleadoId", selected.getEmpleadoId()).get(), Orders.on().asc("fecha").get());

        File file = null;
        try {
            // The workbook is written into a temp file that is removed when the JVM exits.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        Workbook book = ExcelHelper.openWorkbookFile(file);
        Font regular = ExcelHelper.createFont(book, null, 10, false, false);
        Font bold = ExcelHelper.createFont(book, null, 10, true, false);

        CellStyle textStyle = book.createCellStyle();
        textStyle.setFont(regular);

        CellStyle boldCenter = book.createCellStyle();
        boldCenter.setFont(bold);
        boldCenter.setAlignment(HorizontalAlignment.CENTER);

        CellStyle boldRight = book.createCellStyle();
        boldRight.setFont(bold);
        boldRight.setAlignment(HorizontalAlignment.RIGHT);

        // built-in Excel data formats: 14 = date, 4 = "#,##0.00"
        CellStyle dateStyle = book.createCellStyle();
        dateStyle.setFont(regular);
        dateStyle.setDataFormat((short) 14);

        CellStyle decimalStyle = book.createCellStyle();
        decimalStyle.setFont(regular);
        decimalStyle.setDataFormat((short) 4);

        Sheet sheet = ExcelHelper.createSheet(book, "Hoja 1");
        // POI widths are in 1/256 of a character, so 256 * 11 is about 11 characters wide.
        sheet.setColumnWidth(0, 256 * 11);
        sheet.setColumnWidth(1, 256 * 40);
        sheet.setColumnWidth(2, 256 * 12);
        sheet.setColumnWidth(3, 256 * 12);
        sheet.setColumnWidth(4, 256 * 12);

        ExcelHelper.writeReportHeader(book, sheet, getCompanyService().findEmpresa(getSession().getEmpresaId()), "Estado de Cuenta la Caja de Ahorro", String.format("(%s) %s", selected.getEmpleadoNumero(), selected.getPersonaNombre()));

        // Zero-based row 6, the seventh sheet row, holds the column headers; the rows above are
        // left to writeReportHeader.
        int rowNum = 6;
        Row headerRow = ExcelHelper.getOrCreateRow(sheet, rowNum++);
        ExcelHelper.setCellStringStyled(headerRow, 0, "Fecha", boldCenter);
        ExcelHelper.setCellStringStyled(headerRow, 1, "Concepto", boldCenter);
        ExcelHelper.setCellStringStyled(headerRow, 2, "Cargos", boldRight);
        ExcelHelper.setCellStringStyled(headerRow, 3, "Abonos", boldRight);
        ExcelHelper.setCellStringStyled(headerRow, 4, "Saldo", boldRight);

        // Running balance: amounts 100, 50 and -30 give balances 100, 150 and 120.
        BigDecimal balance = NumericUtils.ZERO;
        for (MovimientoNominaDto row : rows) {
            Row itemRow = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            ExcelHelper.setCellLocalDateStyled(itemRow, 0, row.getFecha(), dateStyle);
            ExcelHelper.setCellStringStyled(itemRow, 1, row.getComentarios(), textStyle);
            balance = NumericUtils.bgAdd(balance, row.getMontoUno());
            // Positive amounts go under "Cargos" (column 2); zero or negative ones go under
            // "Abonos" (column 3) as absolute values, so -30 shows as 30.
            if (NumericUtils.gtZero(row.getMontoUno())) {
                ExcelHelper.setCellDecimalStyled(itemRow, 2, row.getMontoUno(), decimalStyle);
            } else {
                ExcelHelper.setCellDecimalStyled(itemRow, 3, row.getMontoUno().abs(), decimalStyle);
            }
            // The balance column always receives the running total after this row, whichever of
            // the two amount columns was filled.
            ExcelHelper.setCellDecimalStyled(itemRow, 4, balance, decimalStyle);
        }
        GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(book, file));
    }

    final void exportBalances() {
        // Each periodicity becomes a NamedDescription with the same name and description, and
        // "Todas" is put first so it heads the list.
        List<NamedDescription> existentes = PayrollReport.listPeriodicities().stream().map(x -> new NamedDescription(x, x, false)).collect(Collectors.toList());
        existentes.add(0, new NamedDescription("Todas", "Todas", false));
        ListSelectorDialog<NamedDescription> dialog = new ListSelectorDialog<>(getWindow(), existentes);
        dialog.setTitle("Periodicidad");
        dialog.setFormTitle("Selector de Periodicidad");
        dialog.setFormDescription("Seleccione una opción");
        // Cancelling the selector ends the export before any query or file is made.
        if (!dialog.showDialog()) {
            return;
        }

        String name = dialog.getSelected().getName();
        // The selected name, "Todas" included, is passed unchanged as the periodicity argument of
        // the balance query.
        List<SaldoMovimientosNominaDtoSupport> rows = getReportService().getSaldoMovimientosNomina("Caja", name, null, true, 0);

        File file = null;
        try {
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        Workbook book = ExcelHelper.openWorkbookFile(file);
        Font regular = ExcelHelper.createFont(book, null, 10, false, false);
        Font bold = ExcelHelper.createFont(book, null, 10, true, false);

        CellStyle textStyle = book.createCellStyle();
        textStyle.setFont(regular);

        CellStyle boldCenter = book.createCellStyle();
        boldCenter.setFont(bold);
        boldCenter.setAlignment(HorizontalAlignment.CENTER);

        // built-in Excel data formats: 14 = date, 1 = "0", 4 = "#,##0.00"
        CellStyle dateStyle = book.createCellStyle();
        dateStyle.setFont(regular);
        dateStyle.setDataFormat((short) 14);

        CellStyle parenStyle = book.createCellStyle();
        parenStyle.setFont(regular);
        parenStyle.setDataFormat((short) 1);

        CellStyle decimalStyle = book.createCellStyle();
        decimalStyle.setFont(regular);
        decimalStyle.setDataFormat((short) 4);

        CellStyle boldDecimalStyle = book.createCellStyle();
        boldDecimalStyle.setFont(bold);
        boldDecimalStyle.setDataFormat((short) 4);

        Sheet sheet = ExcelHelper.createSheet(book, "Hoja 1");
        // Eleven columns in all; indexes 4 and 9 are 3-character spacer columns left empty.
        int columnNo = 0;
        sheet.setColumnWidth(columnNo++, 256 * 5);
        sheet.setColumnWidth(columnNo++, 256 * 35);
        sheet.setColumnWidth(columnNo++, 256 * 11);
        sheet.setColumnWidth(columnNo++, 256 * 11);
        sheet.setColumnWidth(columnNo++, 256 * 3);
        sheet.setColumnWidth(columnNo++, 256 * 12);
        sheet.setColumnWidth(columnNo++, 256 * 12);
        sheet.setColumnWidth(columnNo++, 256 * 12);
        sheet.setColumnWidth(columnNo++, 256 * 12);
        sheet.setColumnWidth(columnNo++, 256 * 3);
        sheet.setColumnWidth(columnNo++, 256 * 12);

        ExcelHelper.writeReportHeader(book, sheet, getCompanyService().findEmpresa(getSession().getEmpresaId()), "Saldos en la Caja de Ahorro", "Periodicidad " + name);

        int rowNum = 6;
        columnNo = 0;
        Row headerRow = ExcelHelper.getOrCreateRow(sheet, rowNum++);
        ExcelHelper.setCellStringStyled(headerRow, columnNo++, "No", boldCenter);
        ExcelHelper.setCellStringStyled(headerRow, columnNo++, "Nombre", boldCenter);
        ExcelHelper.setCellStringStyled(headerRow, columnNo++, "Ingreso", boldCenter);
        ExcelHelper.setCellStringStyled(headerRow, columnNo++, "Periodicidad", boldCenter);
        // Skips spacer column 4, so "Saldo Inicial" lands in column 5 and "Saldo Actual" in column
        // 8.
        columnNo++;
        ExcelHelper.setCellStringStyled(headerRow, columnNo++, "Saldo Inicial", boldCenter);
        ExcelHelper.setCellStringStyled(headerRow, columnNo++, "Aportes", boldCenter);
        ExcelHelper.setCellStringStyled(headerRow, columnNo++, "Entregas", boldCenter);
        ExcelHelper.setCellStringStyled(headerRow, columnNo++, "Saldo Actual", boldCenter);
        // Skips spacer column 9, so "Intereses" lands in column 10.
        columnNo++;
        ExcelHelper.setCellStringStyled(headerRow, columnNo++, "Intereses", boldCenter);
        for (SaldoMovimientosNominaDtoSupport row : rows) {
            // The row loop skips the same two spacers as the header, so widths, header and data
            // must change together when a column is added or moved.
            columnNo = 0;
            Row itemRow = ExcelHelper.getOrCreateRow(sheet, rowNum++);
            // The employee number is written with the plain "0" integer format instead of as text.
            ExcelHelper.setCellValueStyled(itemRow, columnNo++, row.getNoEmpleado(), parenStyle);
            ExcelHelper.setCellStringStyled(itemRow, columnNo++, row.getEmpleado(), textStyle);
            ExcelHelper.setCellLocalDateStyled(itemRow, columnNo++, row.getFechaIngreso(), dateStyle);
            ExcelHelper.setCellStringStyled(itemRow, columnNo++, row.getPeriodicidad(), textStyle);
            columnNo++;
            ExcelHelper.setCellDecimalStyled(itemRow, columnNo++, row.getSaldoInicialEmpleado(), decimalStyle);
            ExcelHelper.setCellDecimalStyled(itemRow, columnNo++, row.getAporteEmpleado(), decimalStyle);
            ExcelHelper.setCellDecimalStyled(itemRow, columnNo++, row.getEntregaEmpleado(), decimalStyle);
            // The current balance is the only data cell in bold, which sets it apart from the
            // initial balance, contributions and deliveries beside it.
            ExcelHelper.setCellDecimalStyled(itemRow, columnNo++, row.getSaldoEmpleado(), boldDecimalStyle);
            columnNo++;
            ExcelHelper.setCellDecimalStyled(itemRow, columnNo++, row.getIntereses(), decimalStyle);
        }
        GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(book, file));
    }
}
