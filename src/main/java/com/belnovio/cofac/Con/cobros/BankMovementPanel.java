/*
 * Lists the bank movements of one bank account for a chosen year and period, paged and filtered,
 * and lets the user add, edit, delete and import movements and link them to pólizas. reloadData
 * finds the one account whose grouping code is "102", builds the account tree from the catalogue
 * and offers that account's postable descendants in accountTree. getFilters always adds the
 * selected account and the year/period range to the user's filters, so changing either control
 * calls reset to reload. After a dialog saves, the affected row is re-read by id and patched into
 * the table model rather than reloading the page.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.actions.SingleRowObservingAction;
import com.belnovio.cofac.Con.discount.BankComparisonDialog;
import com.belnovio.cofac.Con.discount.BankMovementDialog;
import com.belnovio.cofac.Con.discount.PeriodSelectorDialog;
import com.belnovio.cofac.Con.discount.PolizaSelectorDialog;
import com.belnovio.cofac.dto.empresa.bancos.BancoMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.ExcelHelper;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class BankMovementPanel extends PojoPagedPanel<BancoMovimientoDto> {

    /**
     * Bank subaccounts offered for selection; rebuilt on every reloadData, and its value drives
     * the account filter and every account-bound action.
     */
    AutoCompletePanel<CuentaContableTreeDto> accountTree;
    /**
     * Year and period selectors; their NamedObject ids feed both the date filter in getFilters and
     * the starting period of reconcile and compare.
     */
    JComboBox yearCombo;
    JComboBox monthCombo;

    public BankMovementPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Bancos » Movimientos Bancarios";
    }

    @Override
    public String getDescription() {
        return "Listado de movimientos de las difrentes cuentas bancarias para su conciliación";
    }

    /**
     * Builds the toolbar: the account and period selectors in the middle, action buttons around
     * them, and the navigator filter toggle pushed to the far right.
     */
    @Override
    protected JPanel createButtonPanel(JPanel searchPanel) {
        // Columns shown in the account drop-down; its items are filled in reloadData, not here.
        accountTree = new AutoCompletePanel<>(
                CuentaContableTreeDto.class,
                new ArrayList<>(),
                new PojoColumn[]{
                        new DefaultPojoColumn("afectable", "A").setSize("25"),
                        new DefaultPojoColumn("naturaleza", "Naturaleza").setSize("70"),
                        new DefaultPojoColumn("cuenta", "Cuenta").setSize("120"),
                        new DefaultPojoColumn("nombre", "Nombre", "Nombre de la cuenta").setSize("400")
                },
                new AccountNameTextProvider(this));

        yearCombo = GuiUtils.createAutocompletionComboBox();
        monthCombo = GuiUtils.createAutocompletionComboBox();
        // The combos are filled before the listeners are attached at the end of this method, so
        // the initial fill does not trigger reset.
        FormUtils.fillYears(yearCombo, false);
        FormUtils.fillMonthPeriods(monthCombo, true);

        // The account row spans the grid's three cells; the period row puts the year and month
        // side by side.
        JPanel pnl = new JPanel(new MigLayout("insets 0", "[]3[]2[]"));
        pnl.add(GuiUtils.createBoldLabel("Cuenta"), "al r");
        pnl.add(accountTree, "span, growx, wrap");
        pnl.add(GuiUtils.createBoldLabel("Periodo"), "al r");
        pnl.add(yearCombo, "growx");
        pnl.add(monthCombo, "growx");

        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        panel.add(pnl);
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompanyObservingAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SingleRowObservingAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new LayoutAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportBankMovementsAction(this))));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReconcileAction(this))));

        // Operadores que interactuan con pólizas

        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AsignarPolizaAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new RemovePolicyAction(this))));
        panel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ViewPolicyAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompareAction(this))));
        // An empty label at width 100% takes the remaining space, pushing the filter toggle to the
        // right edge.
        panel.add(new JLabel(), "width 100%");
        panel.add(GuiUtils.reporteForm(new JToggleButton(
                new NavigatorFilterAction(this, (JSplitPane) getContentComponent(),
                        getTablePanel(), getSearchPanel()))));

        // Changing the account or the period reloads the data through reset, since both are part
        // of every query's filters.
        accountTree.addPropertyChangeListener("elemento", new ResetOnChangeListener(this));
        // Only SELECTED events reset: a Swing combo change fires a DESELECTED for the old item and
        // a SELECTED for the new one, so this reloads once per change.
        ItemListener itemListener = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                reset();
            }
        };
        yearCombo.addItemListener(itemListener);
        monthCombo.addItemListener(itemListener);
        return panel;
    }

    @Override
    protected PojoTable createTable() {
        List<PojoColumn> columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn("fecha", "Fecha", "Fecha del movimiento", CellRendererFactory.of(FormatUtils.FullDateTimeFormat)));
        columns.add(new DefaultPojoColumn("sucursal", "Sucursal", "Nombre de la sucursal"));
        columns.add(new DefaultPojoColumn("referencia", "Referencia", "Referencia del movimiento"));
        columns.add(new DefaultPojoColumn("concepto", "Concepto", "Concepto del  movimiento"));
        columns.add(new DefaultPojoColumn("deposito", "Depósitos", "Depósitos realizados", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("retiro", "Retiros", "Retiros realizados", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));
        columns.add(new DefaultPojoColumn("saldo", "Saldo", "Saldo después del movimiento", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)));

        // setExportFields ties the póliza columns to the p.* fields, the same alias the póliza
        // filters in createFilters use.
        columns.add(new ColumnBuilder("polizaTipoString", "Pol Tipo", "Indica si es póliza de diario, ingresos o egresos")
                .setExportFields("p.tipo"));
        columns.add(new ColumnBuilder("polizaAnio", "Pol Año", "Año de la póliza")
                .setExportFields("p.ejercicio"));
        columns.add(new ColumnBuilder("polizaMes", "Pol Mes", "Mes de la póliza")
                .setExportFields("p.periodo"));
        columns.add(new ColumnBuilder("polizaNumero", "Pol No", "Número de la póliza")
                .setExportFields("p.numero"));
        PojoTable table = new PojoTable(
                BancoMovimientoDto.class,
                columns.toArray(new PojoColumn[columns.size()]),
                false, true);
        // Initial sort is on column 0, the movement date.
        table.getPojoModel().addSort(0);
        return table;
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> wrappers = new ArrayList<>();
        // e.* are movement fields, cc.* account fields and p.* póliza fields of the same query.
        wrappers.add(new FilterPropertyWrapper("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        wrappers.add(new FilterPropertyWrapper("Sucursal", new IntegerFilterProperty("e.sucursal", this)));
        wrappers.add(new FilterPropertyWrapper("Referencia", new IntegerFilterProperty("e.referencia", this)));
        wrappers.add(new FilterPropertyWrapper("Concepto", new TextFilterProperty("e.concepto", this)));
        wrappers.add(new FilterPropertyWrapper("Cuenta", new TextFilterProperty("cc.cuenta", this)));
        wrappers.add(new FilterPropertyWrapper("Nombre de Cuenta", new TextFilterProperty("cc.nombre", this)));

        wrappers.add(new FilterPropertyWrapper("Pol Fecha", new RangeDateFilterProperty("p.fecha", this, 1)));
        // Ids 1, 2 and 3 match the Ingreso, Egreso and Diario póliza types offered here.
        wrappers.add(new FilterPropertyWrapper("Tipo", new ComboFilterProperty("p.tipo", this, new Object[]{
                new NamedObject(1, "Ingreso", 1),
                new NamedObject(2, "Egreso", 2),
                new NamedObject(3, "Diario", 3)
        })));
        wrappers.add(new FilterPropertyWrapper("Pol Ejercicio", new IntegerFilterProperty("p.ejercicio", this)));
        wrappers.add(new FilterPropertyWrapper("Pol Periodo", new IntegerFilterProperty("p.periodo", this)));
        wrappers.add(new FilterPropertyWrapper("Pol Numero", new IntegerFilterProperty("p.numero", this)));
        wrappers.add(new FilterPropertyWrapper("Pol Concepto", new TextFilterProperty("p.concepto", this)));
        return wrappers;
    }

    @Override
    protected List<com.belnovio.common.querier.Filter> getFilters() {
        // The base filters may be null; a fresh list is used then.
        List<Filter> filters = super.getFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        CuentaContableTreeDto tree = accountTree.getValue();
        // Without a selected account the filter compares against id 0 instead of being dropped, so
        // the query stays restricted to one account id rather than returning every account's
        // movements.
        filters.add(FilterFactory.eq("e.cuenta_id", tree != null ? tree.getId() : 0));
        // Adds the date condition on e.fecha built from the selected year and period.
        filters.add(FormUtils.buildFilter(yearCombo, monthCombo, "e.fecha"));
        return filters;
    }

    @Override
    protected void reloadData() {
        // Controls are disabled when the context is not allowed, and in that case the account list
        // is left empty after the clear below.
        accountTree.setEnabled(getContext().isAllowed());
        yearCombo.setEnabled(getContext().isAllowed());
        monthCombo.setEnabled(getContext().isAllowed());

        accountTree.getItems().clear();
        if (getContext().isAllowed()) {
            // Loads the whole account catalogue ordered by account code.
            List<CuentaContableDto> all = getCatalogoDao().findCuentasContables(null,
                    CollectionUtils.toList(Order.asc("e.cuenta")), -1, -1);
            Map<Integer, CuentaContableTreeDto> m = new HashMap<>();
            List<CuentaContableTreeDto> cads = new ArrayList<>();
            for (CuentaContableDto dto : all) {
                CuentaContableTreeDto tree = CuentaContableTreeDto.toNormal(dto);
                // cads collects accounts whose grouping code is "102"; every account is also
                // indexed by id in m so parents can be found in the second pass.
                if ("102".equals(tree.getCodigoAgrupador())) {
                    cads.add(tree);
                }
                m.put(dto.getId(), tree);
            }
            // Exactly one such account is required; zero or more than one shows an error and
            // leaves the account list empty.
            if (cads.size() == 1) {
                // Second pass links each account with a positive subcuentaDeId under its parent
                // found in m, removing entries from all as it goes.
                while (all.size() > 0) {
                    CuentaContableDto dto = all.remove(0);
                    CuentaContableTreeDto tree = m.get(dto.getId());
                    if (dto.getSubcuentaDeId() > 0) {
                        CuentaContableTreeDto parentTree = m.get(dto.getSubcuentaDeId());
                        parentTree.agregarHijo(tree);
                    }
                }

                // Only the "102" account's subtree is searched, so postable accounts elsewhere in
                // the catalogue are never offered.
                List<CuentaContableTreeDto> cuentas = new ArrayList<>();
                CuentaContableTreeDto cad = cads.get(0);
                if (cad.getHijos() != null) {
                    for (CuentaContableTreeDto c : (List<CuentaContableTreeDto>) (List) cad.getHijos()) {
                        collectPostableAccounts(c, cuentas);
                    }
                }
                accountTree.getItems().addAll(cuentas);
                // A single bank account is preselected; with several, the user must choose one
                // before any account-bound action works.
                accountTree.select(cuentas.size() == 1 ? cuentas.get(0) : null);
            } else if (cads.size() > 1) {
                JOptionPane.showMessageDialog(getWindow(),
                        "Existe más de 1 cuenta de mayor de bancos (asociadas al código del SAT)",
                        "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(getWindow(),
                        "No existe la cuenta de mayor de bancos (asociada al código del SAT)",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        // The base reload runs after the account list and selection are rebuilt, so filters read
        // from accountTree reflect them.
        super.reloadData();
    }

    /**
     * Depth-first search: a postable account without grouping code is collected and its children
     * are not visited; any other node is searched through its children. Example: 102 → group A
     * (not postable) → bank X (postable, no code) collects only bank X.
     */
    private void collectPostableAccounts(CuentaContableTreeDto dto, List<CuentaContableTreeDto> cuentas) {
        if (dto.isAfectable() && StringUtils.trimToNull(dto.getCodigoAgrupador()) == null) {
            cuentas.add(dto);
        } else if (dto.getHijos() != null) {
            for (CuentaContableTreeDto c : (List<CuentaContableTreeDto>) (List) dto.getHijos()) {
                collectPostableAccounts(c, cuentas);
            }
        }
    }

    @Override
    protected void onAdd() {
        // Adding needs a selected account because the dialog is built with it for the new
        // movement.
        CuentaContableTreeDto cuentaTree = accountTree.getValue();
        if (cuentaTree == null) {
            throw new RuntimeException("No hay cuenta seleccionada");
        }
        BankMovementDialog dd = new BankMovementDialog(getWindow(), getRecordService(), cuentaTree);
        dd.setFormTitle("Agregar Movimiento Bancario");
        // loadMovimiento(null) opens the dialog for a new movement; true means it was saved, and
        // the new row is re-read by its id and inserted into the model instead of reloading the
        // page.
        if (dd.loadMovimiento(null)) {
            int movimientoId = dd.getMovimientoId();
            List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.id", movimientoId));
            BancoMovimientoDto dto = getCatalogoDao().findMovimientoBancario(filters);
            getTable().getPojoModel().insertPojo(dto);
        }
    }

    @Override
    protected void onDoubleClick() {
        CuentaContableTreeDto cuentaTree = accountTree.getValue();
        if (cuentaTree == null) {
            throw new RuntimeException("No hay cuenta seleccionada");
        }
        BancoMovimientoDto dto = getSelectedDto();
        BankMovementDialog dd = new BankMovementDialog(getWindow(), getRecordService(), cuentaTree);
        dd.setFormTitle("Modificar Movimiento Bancario");
        // On save, the edited row is re-read by its id and replaced in the model.
        if (dd.loadMovimiento(dto)) {
            List<Filter> filters = CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId()));
            BancoMovimientoDto updated = getCatalogoDao().findMovimientoBancario(filters);
            getTable().getPojoModel().updatePojo(updated);
        }
    }

    @Override
    protected void deleteSelected() {
        List<BancoMovimientoDto> dtos = getSelectedDtos();
        int option = JOptionPane.showConfirmDialog(getWindow(),
                "¿Desea eliminar los movimientos seleccionados?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (option != JOptionPane.OK_OPTION) {
            return;
        }
        // Each movement is cancelled through the service and then removed from the model; if a
        // call throws, rows processed before it stay removed and the rest stay listed.
        for (BancoMovimientoDto dto : dtos) {
            getRecordService().cancelBancoMovimiento(dto.getId());
            getTable().getPojoModel().deletePojo(dto);
        }
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        // Counts with the same filter list that loadPojos receives.
        return getCatalogoDao().countCuentasPorPagarMovimientoAlternas(filters);
    }

    @Override
    protected List<BancoMovimientoDto> loadPojos(List<Filter> filters, List<Order> sortedFields, int firstResult, int rows) {
        // Passes rows before firstResult, the reverse of this method's own parameter order.
        return getCatalogoDao().findMovimientosBancarios(filters, sortedFields, rows, firstResult);
    }

    /**
     * Writes a temporary workbook holding the header row and one sample row that importMovements
     * expects, then opens it; the eight columns follow the import's cell indices 0 to 7. Any
     * failure is rethrown unchecked.
     */
    final void downloadExcelTemplate() {
        try {
            File archivo = File.createTempFile("cofac", ".xlsx");
            // The temporary file is removed when the JVM exits, after the user has had it opened.
            archivo.deleteOnExit();
            Workbook wb = ExcelHelper.createWorkbookForFile(archivo);
            Sheet sheet = ExcelHelper.createSheet(wb, "Hoja 1");
            Font boldFont = ExcelHelper.createFont(wb, null, 10, true, false);
            CellStyle boldStyle = wb.createCellStyle();
            boldStyle.setFont(boldFont);

            int rowIndex = 0;
            int colIndex = 0;
            Row row = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
            ExcelHelper.setCellString(row, colIndex++, "Fecha").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, colIndex++, "Hora").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, colIndex++, "Sucursal (opcional)").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, colIndex++, "Referencia").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, colIndex++, "Concepto (opcional)").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, colIndex++, "Depósitos").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, colIndex++, "Retiros").setCellStyle(boldStyle);
            ExcelHelper.setCellString(row, colIndex++, "Saldo").setCellStyle(boldStyle);
            row = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
            {
                int ci = 0;
                // The sample date is written as text with FormatUtils.SimpleDateFormat, the same
                // format importMovements applies to real date cells before joining them with the
                // hour.
                ExcelHelper.setCellString(row, ci++, FormatUtils.SimpleDateFormat.format(new Date()));
                ExcelHelper.setCellString(row, ci++, "13:24");
                ExcelHelper.setCellString(row, ci++, "Ejemplo");
                ExcelHelper.setCellString(row, ci++, "62438");
                ExcelHelper.setCellString(row, ci++, "X96848");
                // Sample amounts: no deposit, a 116.00 withdrawal and 116.00 as balance.
                ExcelHelper.setCellDouble(row, ci++, 00.00);
                ExcelHelper.setCellDouble(row, ci++, 116.00);
                ExcelHelper.setCellDouble(row, ci++, 116.00);

            }

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(archivo);
                wb.write(outputStream);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            } finally {
                // A close error is swallowed so it cannot replace an earlier write error or stop
                // the file from being opened.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            GuiUtils.openFile(archivo);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the first sheet of a chosen spreadsheet into movements for the selected account,
     * treating row 0 as the header, then sends them all in one service call. Every row is parsed
     * before anything is sent, so a row whose date cannot be read aborts the import with nothing
     * applied by this method.
     */
    final void importMovements() {
        CuentaContableTreeDto cuentaTree = accountTree.getValue();
        if (cuentaTree == null) {
            throw new RuntimeException("No hay cuenta seleccionada");
        }
        File file = FileChooserHelper.chooseExcel(this.getWindow());
        // Cancelling the file chooser returns null and ends the import silently.
        if (file == null) {
            return;
        }
        Workbook wb = ExcelHelper.openWorkbookFile(file);
        Sheet sheet = ExcelHelper.getSheetByIndex(wb, 0);
        int last = sheet.getLastRowNum();
        // A getLastRowNum of 0 means at most the header row exists, so there is nothing to import.
        if (last <= 0) {
            throw new RuntimeException("El archivo está vacío");
        }
        // dd/MMM/yyyy HH:mm
        SimpleDateFormat formato = new SimpleDateFormat("dd/MMM/yyyy HH:mm");
        List<BancoMovimientoDto> movimientos = new ArrayList<>();
        boolean done = false;
        // Reading stops at the last row or at the first row whose date cell is blank.
        for (int i = 1; i <= last && !done; ++i) {
            Row row = ExcelHelper.getOrCreateRow(sheet, i);
            Date fecha = ExcelHelper.getCellDate(row, 0);
            // A real date cell is formatted back to text so it can be joined with the hour;
            // otherwise the cell text is used as typed.
            String paso = fecha != null ? FormatUtils.SimpleDateFormat.format(fecha) :
                    StringUtils.trimToNull(ExcelHelper.getCellText(row, 0));
            if (paso == null) {
                break;
            }
            Date hora = ExcelHelper.getCellDate(row, 1);
            // A missing hour becomes an empty string, so the combined text then ends in a space.
            String paso2 = hora != null ? FormatUtils.HourMinuteFormat.format(hora) :
                    StringUtils.trimToEmpty(ExcelHelper.getCellText(row, 1));
            paso = paso + " " + paso2;
            // The joined text is tried first with FullDateTimeFormat and then with the
            // day/abbreviated-month/year pattern above; for example, a time cell holding 13:24
            // contributes "13:24" after the date part.
            fecha = FormatUtils.parse(FormatUtils.FullDateTimeFormat, paso);
            if (fecha == null) {
                fecha = FormatUtils.parse(formato, paso);
            }
            if (fecha == null) {
                // i + 1 turns the zero-based row index into the row number the user sees in the
                // spreadsheet.
                throw new RuntimeException("No se pudo obtener la fecha y hora para la fila: " + (i + 1));
            }
            BancoMovimientoDto m = new BancoMovimientoDto();
            m.setFecha(LocalDateUtils.toLocalDateTime(fecha));
            m.setSucursal(ExcelHelper.getCellDisplayText(row, 2));
            m.setReferencia(ExcelHelper.getCellDisplayText(row, 3));
            m.setConcepto(ExcelHelper.getCellDisplayText(row, 4));
            m.setDeposito(NumericUtils.safeBg(ExcelHelper.getCellDecimal(row, 5)));
            m.setRetiro(NumericUtils.safeBg(ExcelHelper.getCellDecimal(row, 6)));
            m.setSaldo(NumericUtils.safeBg(ExcelHelper.getCellDecimal(row, 7)));
            movimientos.add(m);
        }
        // The service returns how many movements were new; reset then reloads the table to show
        // them.
        int insertados = getRecordService().applyBancoMovimientos(cuentaTree.getId(), movimientos);
        reset();
        JOptionPane.showMessageDialog(getWindow(),
                "El proceso de importación ha terminado con " + insertados + " movimientos nuevos",
                "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Asks for a period, starting from the combos' year and period, passes it with the account id
     * to countMovimientosPorPeriodo, reloads, and reports the returned count.
     */
    final void reconcile() {
        CuentaContableTreeDto cuentaTree = accountTree.getValue();
        if (cuentaTree == null) {
            throw new RuntimeException("No hay cuenta seleccionada");
        }
        // Selected combo items are read as NamedObject ids.
        int y = ((NamedObject) yearCombo.getSelectedItem()).getId();
        int m = FormUtils.periodStartMonth(((NamedObject) monthCombo.getSelectedItem()).getId());
        PeriodSelectorDialog dialog = new PeriodSelectorDialog(getWindow());
        // m + 1 converts the month from periodStartMonth, used here as zero-based, into the
        // one-based month YearMonth.of requires; for example, 0 becomes January. setPeriod returns
        // true when the user confirms.
        if (dialog.setPeriod(YearMonth.of(y, m + 1))) {
            int updated = getRecordService().countMovimientosPorPeriodo(dialog.getPeriod(), cuentaTree.getId());
            reset();
            JOptionPane.showMessageDialog(getWindow(), "El proceso ha terminado con " + updated + " movimientos asociados",
                    "Mensaje", JOptionPane.INFORMATION_MESSAGE);
        }
    }


    final void assignPoliza() {
        // The row index is captured before the dialog so the selection can be restored to the same
        // row afterwards.
        int row = getTable().getSelectedRow();
        BancoMovimientoDto dto = getSelectedDto();
        PolizaSelectorDialog dialog = new PolizaSelectorDialog(getWindow(), dto, getCatalogoDao(), getRecordService());
        // When the dialog confirms, the movement is re-read by id so its póliza columns show the
        // new link.
        if (dialog.showDialog()) {
            List<Filter> filters = CollectionUtils.toList(
                    FilterFactory.eq("e.id", dto.getId()));
            BancoMovimientoDto dto2 = getCatalogoDao().findMovimientoBancario(filters);
            getTable().getPojoModel().updatePojo(dto2);
            getTable().clearSelection();
            getTable().setRowSelectionInterval(row, row);
        }
    }


    /**
     * Asks for confirmation, then calls cancelCuentaContable with the movement id and refreshes
     * that row in place, keeping the same row index selected.
     */
    final void removePoliza() {
        int row = getTable().getSelectedRow();
        BancoMovimientoDto dto = getSelectedDto();
        int option = JOptionPane.showConfirmDialog(getWindow(),
                "¿Desea eliminar la asociación de la póliza con el movimiento bancario?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (option != JOptionPane.OK_OPTION) {
            return;
        }
        getRecordService().cancelCuentaContable(dto.getId());
        List<Filter> filters = CollectionUtils.toList(
                FilterFactory.eq("e.id", dto.getId()));
        BancoMovimientoDto updated = getCatalogoDao().findMovimientoBancario(filters);
        getTable().getPojoModel().updatePojo(updated);
        getTable().clearSelection();
        getTable().setRowSelectionInterval(row, row);
    }

    final void showPoliza() {

    }

    /**
     * Opens BankComparisonDialog for the selected account and a period confirmed in
     * PeriodSelectorDialog, with the start period derived from the combos the same way as in
     * reconcile.
     */
    final void compare() {
        CuentaContableTreeDto cuentaTree = accountTree.getValue();
        if (cuentaTree == null) {
            throw new RuntimeException("No hay cuenta seleccionada");
        }
        int y = ((NamedObject) yearCombo.getSelectedItem()).getId();
        int m = FormUtils.periodStartMonth(((NamedObject) monthCombo.getSelectedItem()).getId());
        PeriodSelectorDialog dialog = new PeriodSelectorDialog(getWindow());
        if (dialog.setPeriod(YearMonth.of(y, m + 1))) {
            BankComparisonDialog comparisonDialog = new BankComparisonDialog(
                    getWindow(), getCatalogoDao(),
                    getReportService(), dialog.getPeriod(),
                    cuentaTree);
            comparisonDialog.showDialog();
        }
    }
}
