/*
 * Lists accounts payable in a paged table and runs the bookkeeping and payment work on the
 * selected rows. The year, period and status combos plus the text and date filter entries become
 * query filters in getFilters, and a change in any combo leads to a reset so countRows and
 * loadRows query the data service again. Each action reads the current selection, builds
 * journal-entry (póliza) or payment DTOs and hands them to a dialog; on success the affected rows
 * are fetched again by id and replaced in the table model, or the whole table is reset. The
 * aplicaParaOptions and monedas lists are fetched on first use and kept on the panel, and
 * clearCache drops only the first of them.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PolizaMovementBuilder;
import com.belnovio.cofac.accounting2.PolizaSigner;
import com.belnovio.cofac.accounting2.PolizaTemplate;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dialogs.AccountSelectorDialog2;
import com.belnovio.cofac.dialogs.EmpresaTableDialog;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.EditAction2;
import com.belnovio.cofac.empresa.ui.ReportFilterAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.cobro.ui.ApplyDiscountDialog;
import com.belnovio.cofac.empresa.ui.bancos.dialogs.ApplyPaymentDialog;
import com.belnovio.cofac.empresa.ui.bancos.dialogs.CuentaPorPagarDialog;
import com.belnovio.cofac.cobro.ui.DescuentosDetalleDialog;
import com.belnovio.cofac.empresa.ui.bancos.dialogs.PagoMasivoDialog;
import com.belnovio.cofac.cobro.ui.PaymentCaptureDialog2;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.assetdisposal.dialog.PolizaViewDialog;
import com.belnovio.cofac.dialogs2.IngresoPartidasReport;
import com.belnovio.cofac.dialogs2.ReceivedItemsDialog;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.reports.polizas.PolizaReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.table.filters.FilterEntry;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.util.comparator.AbstractCodeTextProvider;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.PaymentCodes;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Panel over CuentaPorPagarDto rows that also listens for property changes: any
 * PropertyChangeEvent delivered to it calls reset, and the filter properties built in
 * createFilterProperties receive this panel as their second argument.
 */
public class CuentaPorPagarPanel extends BaseReportPanel<CuentaPorPagarDto> implements PropertyChangeListener {
    /**
     * Year, period and status selectors created in buildToolbar; getFilters and exportarExcel read
     * their selected NamedObject items, so buildToolbar has to run before either of them.
     */
    protected JComboBox yearCombo;
    protected JComboBox periodCombo;
    protected JComboBox statusCombo;
    /**
     * Options for the payment's aplicaPara field; null means not fetched yet. loadAplicaPara fills
     * it, clearCache sets it back to null, and the payment methods preselect its entry when it
     * holds exactly one.
     */
    List<String> aplicaParaOptions;
    /**
     * Currency catalog for PaymentCaptureDialog2, fetched from the catalog service the first time
     * a payment action needs it and reused afterwards; clearCache leaves it in place.
     */
    List<MonedaDto> monedas;

    public CuentaPorPagarPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Bancos » Cuentas por Pagar";
    }

    @Override
    public String getDescription() {
        return "Muestra y administra las cuentas por pagar, pendientes y terminadas";
    }

    /**
     * Builds the top toolbar: creation button, the three filter combos with their labels in a
     * two-row grid, edit and filter buttons, a sync button only under an offline license, the
     * payment and discount actions, and a split-pane toggle at the right. The combos are filled
     * and preselected before the item listener is attached, so those initial selections do not
     * reach it.
     */
    @Override
    protected JPanel buildToolbar(JPanel parent) {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();
        statusCombo = GuiUtils.createAutocompletionComboBox();

        LicenseInfo licenseInfo = getAppContext().getLicenseInfo();
        CofacUtils.fillYearCombo(yearCombo, true);
        yearCombo.setSelectedIndex(0);
        CofacUtils.fillPeriodCombo(periodCombo, true);
        // getFilters switches on these numeric ids, so changing the order or ids here needs a
        // matching change there.
        statusCombo.addItem(new NamedObject(0, "Todas"));
        statusCombo.addItem(new NamedObject(1, "Vigentes"));
        statusCombo.addItem(new NamedObject(2, "Pendientes"));
        statusCombo.addItem(new NamedObject(3, "Pagadas"));
        statusCombo.addItem(new NamedObject(4, "Canceladas"));
        statusCombo.addItem(new NamedObject(5, "Por Contabilizar"));
        // Index 2 is Pendientes, so the panel opens on accounts whose status is Por Pagar, Abonada
        // or Por Descontar, as translated in getFilters.
        statusCombo.setSelectedIndex(2);

        JPanel filtros = new JPanel(new MigLayout("insets 0"));
        filtros.add(GuiUtils.createBoldLabel("Año"));
        filtros.add(GuiUtils.createBoldLabel("Periodo"));
        filtros.add(GuiUtils.createBoldLabel("Status"), "wrap");
        filtros.add(yearCombo);
        filtros.add(periodCombo);
        filtros.add(statusCombo);

        JPanel toolbar = new JPanel(new MigLayout("insets 0"));

        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new AgregarAction(this))));
        toolbar.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
        toolbar.add(filtros);
        toolbar.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction2(this))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReportFilterAction(this))));
        if (getAppContext().getLicenseInfo().isOffline()) {
            toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new OfflineSyncAction(this, licenseInfo))));
        }
        toolbar.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PayDirectAction(this, licenseInfo))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DiscountsAction(this, licenseInfo))));
        toolbar.add(new JSeparator(SwingUtilities.VERTICAL), "growy");
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PayMenuAction(this, licenseInfo))));
        toolbar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PaymentsAction(this))));
        // An empty label that takes the remaining width pushes the split-pane toggle to the right
        // end of the toolbar.
        toolbar.add(new JLabel(), "width 100%");
        toolbar.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), getLeftPanel(), getRightPanel()))));

        // One ResetOnItemListener instance is shared by the three combos, so a year, period or
        // status change all go through the same handler.
        ResetOnItemListener listener = new ResetOnItemListener(this);
        yearCombo.addItemListener(listener);
        periodCombo.addItemListener(listener);
        statusCombo.addItemListener(listener);

        return toolbar;
    }

    /**
     * Puts the filter-panel and export buttons in a small panel and hands it to the base
     * implementation, which builds the filter toolbar around it.
     */
    @Override
    protected JPanel buildFilterToolbar(JPanel parent) {
        JPanel right = new JPanel(new MigLayout("insets 0"));
        right.add(GuiUtils.reporteForm(GuiUtils.createButton(new FilterPanelAction(this))));
        right.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportToolAction(this))));
        return super.buildFilterToolbar(right);
    }

    /**
     * Defines the table columns. Each KeyedPojoColumn pairs a DTO property with one or more query
     * keys; CFDI-derived columns list both an egr. and an ing. key because an account is backed
     * either by a received CFDI (egreso) or by payroll CFDIs (ingresos), the same split
     * findCfdiPartidas makes.
     */
    @Override
    protected PojoTable createTable() {
        List<PojoColumn> columns = new ArrayList<>();
        columns.add(new KeyedPojoColumn("origen", "Origen", "Indica la procedencia de la cuenta por agar").setKeys("e.origen"));
        columns.add(new KeyedPojoColumn("beneficiarioNombre", "Beneficiario", "Nombre del beneficiario").setKeys("ben.nombre"));
        columns.add(new KeyedPojoColumn("beneficiarioRfc", "RFC", "RFC del beneficiario").setKeys("ben.rfc"));

        columns.add(new KeyedPojoColumn("fecha", "Fecha", "Fecha de la cuenta por cobrar", FormatUtils.SimpleDateFormat).setKeys("e.fecha"));
        columns.add(new KeyedPojoColumn("concepto", "Concepto", "Descripción del concepto de la cuenta por pgar").setKeys("e.concepto"));
        columns.add(new KeyedPojoColumn("total", "Total", "Importe total indicado en el cfdi que ampara ésta cuenta", FormatUtils.MillionFormatSixDigits).setKeys("e.total"));
        columns.add(new KeyedPojoColumn("pagado", "Pag/Desc", "Importe total pagado o descontado", FormatUtils.MillionFormatSixDigits).setKeys("e.pagado"));
        columns.add(new KeyedPojoColumn("saldo", "Saldo", "Saldo actual de la CxP", FormatUtils.MillionFormatSixDigits).setKeys("e.pagado"));
        columns.add(new KeyedPojoColumn("moneda", "Moneda", "Moneda de la cuenta").setKeys("egr.moneda", "ing.moneda"));
        columns.add(new KeyedPojoColumn("tipoCambio", "T.C.", "Tipo de cambio de la cuenta", FormatUtils.MillionFormatSixDigits).setKeys("egr.tipocambio", "ing.tipocambio"));
        columns.add(new KeyedPojoColumn("status", "Status", "Status de la cuenta por cobrar").setKeys("e.status"));

        columns.add(new KeyedPojoColumn("totalMxn", "Total MXN", "Total de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits).setKeys("e.totalmxn"));
        columns.add(new KeyedPojoColumn("pagadoMxn", "Pag/Desc MXN", "Total pagado o descontado de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits).setKeys("e.pagadomxn"));

        columns.add(new KeyedPojoColumn("cfdiTipoComprobante", "Tipo", "Tipo de comprobante del CFDI que ampara la cuenta").setKeys("egr.tipocomprobante", "ing.tipocomprobante"));
        columns.add(new KeyedPojoColumn("cfdiMetodoPago", "Método", "Método de pago del CFDI que ampara la cuenta").setKeys("egr.metodopago", "ing.metodopago"));
        columns.add(new KeyedPojoColumn("cfdiUuid", "UUID", "Folio fiscal indicado en el cfdi que ampara ésta cuenta").setKeys("egr.uuid", "ing.uuid"));

        columns.add(new KeyedPojoColumn("comentarios", "Comentarios").setKeys("e.comentarios"));

        // Links to the liability and reversal pólizas appear only under an offline license, the
        // same condition that adds the sync button in buildToolbar.
        if (getAppContext().getLicenseInfo().isOffline()) {
            columns.add(new KeyedPojoColumn("polizaPasivo", "Pasivo", "Indica la póliza de pasivo para esta cuenta").setKeys("e.polizapasivo_id"));
            columns.add(new KeyedPojoColumn("polizaCancelacion", "Cancelación", "Indica la póliza de inversión del pasivo para ésta cuenta").setKeys("e.polizacancelacion_id"));
        }

        PojoTable result = new PojoTable(CuentaPorPagarDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
        // Column index 3 is fecha (after origen, beneficiario and RFC), so rows start ordered
        // newest first.
        result.getPojoModel().addSort(3, PojoTableModel.SORT_DIR.DESC);

        // Header label for the total of the selected rows; it starts at 0 and is handed, with this
        // panel, to SelectionTotalListener, which is registered on the selection model.
        LabelWithValueHeaderLabel label = new LabelWithValueHeaderLabel("Total Seleccionado:", "0");
        result.addHeaderLabel(label);
        result.getSelectionModel().addListSelectionListener(new SelectionTotalListener(this, label));

        // The five colors are passed, with this panel and the table, to CuentaCellColorer, which
        // is installed as the table's cell colorer.
        Color oroBajo = new Color(0xF5DA81);
        Color oroAlto = new Color(0xFFFF99);
        Color rojoBajo = new Color(0xFF9999);
        Color verdeBajo = new Color(0xCCFFCC);
        Color verdeAlto = new Color(0x66FF66);
        result.setCellColorer(new CuentaCellColorer(this, result, oroBajo, oroAlto, rojoBajo, verdeBajo, verdeAlto));
        return result;
    }

    /**
     * Dropping aplicaParaOptions makes the next payment action fetch it again through
     * loadAplicaPara; the base class cache is cleared afterwards.
     */
    @Override
    protected void clearCache() {
        aplicaParaOptions = null;
        super.clearCache();
    }

    /**
     * Text and date-range filters shown in the filter panel, each bound to a query column with the
     * same prefixes as the table keys; the serie, folio and UUID entries use the egr. columns of
     * received CFDIs.
     */
    @Override
    protected List<FilterEntry> createFilterProperties() {
        List<FilterEntry> result = new ArrayList<>();
        result.add(new FilterEntry("Beneficiario", new TextFilterProperty("ben.nombre", this)));
        result.add(new FilterEntry("RFC", new TextFilterProperty("ben.rfc", this)));
        result.add(new FilterEntry("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        result.add(new FilterEntry("Concepto", new TextFilterProperty("e.concepto", this)));
        result.add(new FilterEntry("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        result.add(new FilterEntry("Serie", new TextFilterProperty("egr.serie", this)));
        result.add(new FilterEntry("Folio", new TextFilterProperty("egr.folio", this)));
        result.add(new FilterEntry("UUID", new TextFilterProperty("egr.uuid", this)));
        return result;
    }

    /**
     * Any property change reaches reset, reloading the table from the data service.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        reset();
    }

    /**
     * Combines the base filters with a date range on e.fecha built from the year and period combos
     * and a status condition from the status combo.
     */
    @Override
    protected java.util.List<Filter> getFilters() {
        List<Filter> result = super.getFilters();
        // When the base class returns null, a new list is used so the appends below have a target.
        if (result == null) result = new ArrayList<Filter>();

        CurrencyUtils.appendDateFilter(result, CofacUtils.getDateRange(yearCombo, periodCombo, "e.fecha"));

        // Status ids follow the order of the items in the status combo
        NamedObject status = (NamedObject) statusCombo.getSelectedItem();
        // Id 0 (Todas) adds nothing. Ids 1 and 5 both exclude Cancelada, and 5 further keeps only
        // rows with no liability póliza id. Id 2 matches the three open statuses, 3 only Pagada, 4
        // only Cancelada.
        if (status.getId() > 0) {
            if (status.getId() == 1) {
                result.add(FilterFactory.not_eq("e.status", "Cancelada"));
            } else if (status.getId() == 2) {
                result.add(FilterFactory.in("e.status", new Object[]{"Por Pagar", "Abonada", "Por Descontar"}));
            } else if (status.getId() == 3) {
                result.add(FilterFactory.eq("e.status", "Pagada"));
            } else if (status.getId() == 4) {
                result.add(FilterFactory.eq("e.status", "Cancelada"));
            } else if (status.getId() == 5) {
                result.add(FilterFactory.not_eq("e.status", "Cancelada"));
                result.add(FilterFactory.isNul("e.polizapasivo_id"));
            }
        }

        return result;
    }

    /**
     * Row count for the pager, computed with the same filter list that loadRows receives.
     */
    @Override
    protected int countRows(List<Filter> filters) {
        return getDataService().countCuentasPorPagar(filters);
    }

    /**
     * Fetches one page; the data service call takes the page size before the first row index, the
     * reverse of this method's parameter order.
     */
    @Override
    protected List<CuentaPorPagarDto> loadRows(List<Filter> filters, List<Order> orderings, int firstRow, int pageSize) {
        return getDataService().queryCuentasPorPagar(filters, orderings, pageSize, firstRow);
    }

    /**
     * Fetches the aplicaPara options once; later calls keep the cached list until clearCache sets
     * it back to null.
     */
    private void loadAplicaPara() {
        if (aplicaParaOptions == null) aplicaParaOptions = fetchAplicaParaOptions();
    }

    /**
     * Opens the account dialog in edit mode for the selected row; when editCuenta reports a save,
     * the row is read again by id so the table shows the stored values rather than the dialog's
     * copy.
     */
    @Override
    protected void editarCuenta() {
        CuentaPorPagarDto selected = getSelectedPojo();
        CuentaPorPagarDialog dialog = new CuentaPorPagarDialog(getParentWindow(), getCrudFacade(), null);
        dialog.setSubtitle("Modificar Cuenta por Pagar");
        if (dialog.editCuenta(selected)) {
            CuentaPorPagarDto updated = getDataService().findCuentaPorPagar(FilterBuilder.filterById(selected.getId()));
            getTable().getPojoModel().updatePojo(updated);
        }
    }

    /**
     * Deletes the selected accounts after confirmation. Swing's OK_OPTION and YES_OPTION share the
     * value 0, so pressing OK passes the check and any other answer returns. Each account id goes
     * to cancelPolizaByIdAlt, and the row is removed from the model locally without reloading.
     */
    @Override
    protected void eliminarCuentas() {
        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar las cuentas seleccionadas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
            return;
        for (CuentaPorPagarDto cuenta : getSelectedPojos()) {
            getCrudFacade().cancelPolizaByIdAlt(cuenta.getId());
            getTable().getPojoModel().deletePojo(cuenta);
        }
    }

    /**
     * Books one liability póliza per selected account, oldest first, each in its own PolizaEditor.
     * Movements depend on the account's origin: CfdiRecibido uses the received CFDI's subtotal,
     * discount, taxes and total; Nomina uses the payroll perceptions, deductions and taxes.
     * Cancelling an editor ends the loop, leaving earlier accounts booked and later ones
     * untouched.
     */
    final void contabilizarIndividual() {
        String tipoFolio = getDataService().getConfigString("__031__");
        // The setting must read Ejercicio or Periodo; Spring's Assert.isTrue throws
        // IllegalArgumentException with this message otherwise, before anything is built.
        Assert.isTrue(tipoFolio.equals("Ejercicio") || tipoFolio.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

        List<CuentaPorPagarDto> cuentas = getSelectedPojos();
        // Sorts the selection list in place by fecha so the editors appear in date order and the
        // subtitle count follows it.
        cuentas.sort((a, b) -> a.getFecha().compareTo(b.getFecha()));
        // Two boolean settings steer the CfdiRecibido branch: the first decides whether retentions
        // get their own lines or are folded into the total, the second whether a foreign-currency
        // total is converted to pesos or kept in its currency with a difference line. The JSON
        // config feeds the PolizaTemplate that renders the póliza concept and each movement's
        // concept.
        boolean impuestosPorSeparado = getDataService().getConfigBoolean("__038__");
        boolean totalConvertido = getDataService().getConfigBoolean("__140__");
        JSONObject partidasJson = getCatalogService().getJsonConfig("__157__");
        PolizaTemplate plantilla = new PolizaTemplate(partidasJson, "Cuenta Por Pagar");

        for (int i = 0; i < cuentas.size(); i++) {
            CuentaPorPagarDto cuenta = cuentas.get(i);
            // Both account catalogs are queried again on each iteration: the full list sorted by
            // code text, and the active accounts ordered by account number; the editor receives
            // both.
            List todasCuentas = getDataService().getAccounts();
            Collections.sort(todasCuentas, new AbstractCodeTextProvider());
            // Reference for the movements: the CFDI serie/folio when it has non-blank text,
            // otherwise the UUID.
            String serieFolioCfdi = StringUtils.trimToNull(cuenta.getCfdiSerieFolio()) != null ? cuenta.getCfdiSerieFolio() : cuenta.getCfdiUuid();
            List cuentas2 = getDataService().queryCuentasContables(FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)), Order.toList(Order.asc("e.cuenta")), -1, -1);
            List<PolizaMovimientoDto> movimientos = new ArrayList<>();
            // Movement number, pre-incremented at each add, so lines are numbered 1, 2, 3 in the
            // order they are built.
            int numero = 0;

            if ("CfdiRecibido".equals(cuenta.getOrigen())) {
                // True for every comprobante type except egreso. When true the subtotal is charged
                // and the total credited; an egreso CFDI reverses each side below.
                boolean egreso = "egreso".equals(cuenta.getCfdiTipoComprobante()) == false;
                // Decides whether amounts need converting; isNativeCurrency receives both the
                // currency code and the exchange rate.
                boolean monedaMnx = CurrencyUtils.isNativeCurrency(cuenta.getMoneda(), cuenta.getTipoCambio());
                EgresoDto egresoCfdi = getDataService().findEgreso(FilterBuilder.filterById(cuenta.getEgresoId()));
                List<CfdiImpuestoDto> cfdiImpuestos = CfdiTaxUtils.groupIngresoTaxesById(egresoCfdi.getImpuestos());
                // Person relations of póliza type 3 and grouping cxp, for this beneficiary or with
                // no person, indexed by person; each builder call in this branch receives this
                // map.
                Map relaciones = PolizaMovementBuilder.indexRelationsByPerson(getDataService().queryRelacionesPersona(FilterFactory.toList(FilterFactory.or(FilterFactory.eq("e.persona_id", cuenta.getBeneficiarioId()), FilterFactory.isNul("e.persona_id")), FilterFactory.eq("e.tipopoliza", 3), FilterFactory.eq("e.agrupacion", "cxp")), null, -1, -1));
                BigDecimal subtotal = cuenta.getCfdiSubtotal();
                // A missing discount becomes zero through safeBg, so the gtZero check below skips
                // it.
                BigDecimal descuento = NumericUtils.safeBg(cuenta.getCfdiDescuento());
                BigDecimal totalCfdi = cuenta.getCfdiTotal();
                List<CfdiImpuestoDto> impuestosTrasladados = new ArrayList<>();

                // With separate taxes off, retentions are added to the CFDI total instead of
                // getting their own line: a total of 1,044 with a 100 retention gives 1,144 to
                // post. Transferred taxes are collected here, and the tax loop below posts them in
                // either mode.
                if (!impuestosPorSeparado) {
                    for (CfdiImpuestoDto impuesto : cfdiImpuestos) {
                        if ("Traslado".equals(impuesto.getTipo())) {
                            impuestosTrasladados.add(impuesto);
                        } else if ("Retension".equals(impuesto.getTipo())) {
                            totalCfdi = NumericUtils.bgAdd(totalCfdi, impuesto.getValor());
                        }
                    }
                }

                // Foreign amounts are multiplied by the exchange rate and rounded: a subtotal of
                // 100 at 17.5 becomes 1,750. The total is converted only when the converted-total
                // setting is on. Tax values are overwritten on the grouped DTOs, so the tax loop
                // posts pesos.
                if (!monedaMnx) {
                    subtotal = CurrencyUtils.roundAmount(NumericUtils.bgMuliply(subtotal, cuenta.getTipoCambio()));
                    descuento = CurrencyUtils.roundAmount(NumericUtils.bgMuliply(descuento, cuenta.getTipoCambio()));
                    if (totalConvertido) totalCfdi = CurrencyUtils.roundAmount(NumericUtils.bgMuliply(totalCfdi, cuenta.getTipoCambio()));
                    for (CfdiImpuestoDto impuesto : cfdiImpuestos)
                        impuesto.setValor(CurrencyUtils.roundAmount(NumericUtils.bgMuliply(impuesto.getValor(), cuenta.getTipoCambio())));
                }


                // First line: the subtotal charged to the Gastos/Compras object, or for an egreso
                // CFDI credited to the Descuento object.
                if (egreso) {
                    movimientos.add(PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), "__Subtotal__", ++numero, serieFolioCfdi, subtotal, "Doble clic para asignar cuenta de Gastos o Compras"));
                } else {
                    movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), "__Descuento__", ++numero, serieFolioCfdi, subtotal, "Doble clic para asignar cuenta de descuentos"));
                }

                // A positive discount goes on the opposite side of the subtotal line; a zero or
                // missing discount adds no line and uses no number.
                if (NumericUtils.gtZero(descuento)) {
                    if (egreso) {
                        movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), "__Descuento__", ++numero, serieFolioCfdi, descuento, "Doble clic para asignar cuenta de descuentos"));
                    } else {
                        movimientos.add(PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), "__Subtotal__", ++numero, serieFolioCfdi, descuento, "Doble clic para asignar cuenta de Gastos o Compras"));
                    }
                }

                // Zero-valued taxes are skipped. Transferred taxes are posted on the subtotal's
                // side; retentions only when separate taxes are on, on the total's side, since
                // otherwise they were already added to the total.
                for (CfdiImpuestoDto impuesto : cfdiImpuestos) {
                    if (NumericUtils.gtZero(impuesto.getValor())) {
                        String objeto = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());

                        if ("Traslado".equals(impuesto.getTipo())) {
                            if (egreso) {
                                movimientos.add(PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), 0, objeto, ++numero, serieFolioCfdi, impuesto.getValor(), "Doble clic para asignar cuenta de " + objeto + " por pagar"));
                            } else {
                                movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), 0, objeto, ++numero, serieFolioCfdi, impuesto.getValor(), "Doble clic para asignar cuenta de " + objeto + " por pagar"));
                            }
                        } else if (impuestosPorSeparado && "Retension".equals(impuesto.getTipo())) {
                            if (egreso) {
                                movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), 0, objeto, ++numero, serieFolioCfdi, impuesto.getValor(), "Doble clic para asignar cuenta de " + objeto));
                            } else {
                                movimientos.add(PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), 0, objeto, ++numero, serieFolioCfdi, impuesto.getValor(), "Doble clic para asignar cuenta de " + objeto));
                            }
                        }
                    }
                }

                // Object key and hint for the total line. A foreign total that was not converted
                // is posted under a key carrying the currency code, such as __Total__USD, so it
                // can be assigned to a provider account in that currency.
                String objetoTotal = "__Total__";
                String hintTotal = "Doble clic para asignar cuenta del acreedor o proveedor";

                if (!monedaMnx && !totalConvertido) {
                    objetoTotal = "__Total__" + cuenta.getMoneda();
                    hintTotal = "Doble clic para asignar cuenta del proveedor en moneda " + cuenta.getMoneda();
                }


                if (egreso) {
                    movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoTotal, ++numero, serieFolioCfdi, totalCfdi, hintTotal));
                } else {
                    movimientos.add(PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoTotal, ++numero, serieFolioCfdi, totalCfdi, hintTotal));
                }

                // When the total stayed in foreign currency, a difference line brings the póliza
                // to pesos: totalMnx is the total times the rate, and the gap is posted on the
                // total's side when totalMnx is larger, on the other side when smaller, and not at
                // all when equal. Example: 116 at rate 18 gives 2,088, so 1,972 goes to
                // __Diferencia__USD on the total's side.
                if (!monedaMnx && !totalConvertido) {
                    final String objetoDiferencia = "__Diferencia__" + cuenta.getMoneda();
                    BigDecimal totalMnx = CurrencyUtils.roundAmount(NumericUtils.bgMuliply(totalCfdi, cuenta.getTipoCambio()));

                    if (egreso) {
                        if (NumericUtils.gt(totalMnx, totalCfdi)) {
                            BigDecimal diferencia = NumericUtils.bgDel(totalMnx, totalCfdi);
                            movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoDiferencia, ++numero, serieFolioCfdi, diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda()));
                        } else if (NumericUtils.lt(totalMnx, totalCfdi)) {
                            BigDecimal diferencia = NumericUtils.bgDel(totalCfdi, totalMnx);
                            movimientos.add(PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoDiferencia, ++numero, serieFolioCfdi, diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda()));
                        }
                    } else {
                        if (NumericUtils.gt(totalMnx, totalCfdi)) {
                            BigDecimal diferencia = NumericUtils.bgDel(totalMnx, totalCfdi);
                            movimientos.add(PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoDiferencia, ++numero, serieFolioCfdi, diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda()));
                        } else if (NumericUtils.lt(totalMnx, totalCfdi)) {
                            BigDecimal diferencia = NumericUtils.bgDel(totalCfdi, totalMnx);
                            movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoDiferencia, ++numero, serieFolioCfdi, diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda()));
                        }
                    }
                }
            } else if ("Nomina".equals(cuenta.getOrigen())) {
                // Payroll accounts use only relations with no person, and the payroll lines below
                // pass person id 0; amounts come from the ingreso CFDIs linked to the account.
                Map relaciones = PolizaMovementBuilder.indexRelationsByPerson(getDataService().queryRelacionesPersona(FilterFactory.toList(FilterFactory.isNul("e.persona_id"), FilterFactory.eq("e.tipopoliza", 3), FilterFactory.eq("e.agrupacion", "cxp")), null, -1, -1));
                Map<String, BigDecimal> percepciones = new HashMap<>();
                Map<String, BigDecimal> deducciones = new HashMap<>();
                Map<String, String> nomPercepciones = new HashMap<>();
                Map<String, String> nomDeducciones = new HashMap<>();

                List<Integer> ingresosIds = getDataService().getIngresoIdsByCuenta(cuenta.getId());
                List<IngresoDto> ingresos = getDataService().queryIngresos(FilterBuilder.filterIn("e.id", ingresosIds), null, -1, -1);
                List<CfdiImpuestoDto> impuestos = new ArrayList<>();
                for (IngresoDto ingreso : ingresos) impuestos.addAll(CfdiTaxUtils.groupIngresoTaxesById(ingreso.getImpuestos()));
                List<PercepcionDto> pers = getDataService().getPercepciones(ingresosIds);
                List<DeduccionDto> deds = getDataService().getDeducciones(ingresosIds);

                // Perceptions are summed per clave, exempt plus taxed: two lines of one clave with
                // 500 + 1,000 and 0 + 2,000 give 3,500. The description kept for a clave is the
                // last one seen, and deductions below follow the same rule.
                for (PercepcionDto pe : pers) {
                    BigDecimal actual = NumericUtils.safeBg(percepciones.get(pe.getClave()));
                    percepciones.put(pe.getClave(), NumericUtils.bgAdd(actual, NumericUtils.bgAdd(pe.getImporteExento(), pe.getImporteGravado())));
                    nomPercepciones.put(pe.getClave(), pe.getDescripcion());
                }

                for (DeduccionDto pe : deds) {
                    BigDecimal actual = NumericUtils.safeBg(deducciones.get(pe.getClave()));
                    deducciones.put(pe.getClave(), NumericUtils.bgAdd(actual, NumericUtils.bgAdd(pe.getImporteExento(), pe.getImporteGravado())));
                    nomDeducciones.put(pe.getClave(), pe.getDescripcion());
                }

                // Claves are sorted with AbstractCodeTextProvider so the line order does not
                // depend on HashMap iteration.
                List<String> percepcionesClaves = percepciones.keySet().stream().collect(Collectors.toList());
                List<String> deduccionesClaves = deducciones.keySet().stream().collect(Collectors.toList());
                Collections.sort(percepcionesClaves, new AbstractCodeTextProvider());
                Collections.sort(deduccionesClaves, new AbstractCodeTextProvider());

                for (String aKey : percepcionesClaves) {
                    BigDecimal importe = percepciones.get(aKey);
                    // A clave whose sum is zero produces no line and uses no number.
                    if (NumericUtils.eqZero(importe)) continue;
                    String objetoPercepcion = nomPercepciones.get(aKey);
                    movimientos.add(PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), 0, objetoPercepcion, ++numero, cuenta.getConcepto(), importe, "Doble clic para asignar cuenta de " + objetoPercepcion));
                    // The builder's concept is replaced with the perception's description;
                    // fillConcepto runs on each movement later.
                    movimientos.get(movimientos.size() - 1).setConcepto(objetoPercepcion);
                }

                for (String aKey : deduccionesClaves) {
                    BigDecimal importe = deducciones.get(aKey);
                    if (NumericUtils.eqZero(importe)) continue;
                    String objetoDeduccion = nomDeducciones.get(aKey);
                    movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), 0, objetoDeduccion, ++numero, cuenta.getConcepto(), importe, "Doble clic para asignar cuenta de " + objetoDeduccion));
                    movimientos.get(movimientos.size() - 1).setConcepto(objetoDeduccion);
                }

                // Each positive tax from the payroll CFDIs is credited, whatever its type.
                for (CfdiImpuestoDto impuesto : impuestos) {
                    if (NumericUtils.gtZero(impuesto.getValor())) {
                        String objeto = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
                        movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), 0, objeto, ++numero, cuenta.getConcepto(), impuesto.getValor(), "Doble clic para asignar cuenta de " + objeto));
                    }
                }

                // The account total closes the póliza as a credit to the wages-payable object; no
                // currency conversion happens on this branch.
                movimientos.add(PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), 0, "__Total__", ++numero, cuenta.getConcepto(), cuenta.getTotal(), "Doble clic para asignar cuenta de sueldos por pagar"));
            }

            // Placeholder values the template substitutes into the póliza and movement concepts;
            // date parts come from the account date, with month and day padded to two digits.
            LocalDate fecha = LocalDateUtils.toLocalDate(cuenta.getFecha());
            Map<String, Object> variables = new HashMap<>();
            variables.put("${CONT_RFC}", cuenta.getBeneficiarioRfc());
            variables.put("${CONT_NOMBRE}", cuenta.getBeneficiarioNombre());
            variables.put("${AÑO}", fecha.getYear());
            variables.put("${MES}", FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
            variables.put("${MES_LETRA}", StringUtils.upperCase(fecha.format(LocalDateUtils.StringMonthFormat)));
            variables.put("${DIA}", FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));
            variables.put("${CONCEPTO}", cuenta.getConcepto());
            variables.put("${FOLIO}", cuenta.getCfdiSerieFolio());
            variables.put("${UUID}", cuenta.getCfdiUuid());
            variables.put("${TIPO_COMP}", cuenta.getCfdiTipoComprobante());
            variables.put("${COMENTARIOS}", StringUtils.trimToEmpty(cuenta.getComentarios()));

            // CFDI line items of this account for the editor, queried according to the account's
            // origin.
            List<? extends CfdiPartidaDto> cfdis = findCfdiPartidas(Arrays.asList(cuenta));
            // Header for a new Diario póliza (tipo 3) dated like the account, with zero ejercicio,
            // periodo, número and totals and no payment method or currency; only the concept comes
            // from the template.
            PolizaDto poliza = new PolizaDto();
            poliza.setFecha(cuenta.getFecha());
            poliza.setEjercicio(0);
            poliza.setPeriodo(0);
            poliza.setTipo(3);
            poliza.setTipoString("Diario");
            poliza.setNumero(0);
            poliza.setConcepto(plantilla.renderPoliza(variables));
            poliza.setTotalCargo(NumericUtils.ZERO);
            poliza.setTotalAbono(NumericUtils.ZERO);
            poliza.setClaveMetodo(null);
            poliza.setDescripcionMetodo(null);
            poliza.setCodigoMoneda(null);
            poliza.setDescripcionMoneda(null);
            poliza.setTipoCambio(null);
            // Each movement's concept is filled from the template with the same variables, after
            // all lines are built.
            movimientos.forEach(m -> plantilla.fillConcepto(m, variables));

            PolizaEditor dialog = new PolizaEditor(getParentWindow(), getCatalogService(), getDataService(), getCrudFacade(), getFolioService(), tipoFolio, todasCuentas, cuentas2, cfdis);
            dialog.setTitle("Creación de Póliza de Pasivo para " + cuenta.getConcepto());
            // The subtitle counts from 1, such as Cuenta 2 de 3, and names the provider for
            // received CFDIs; any other origin is labelled as payroll.
            dialog.setSubtitle("Cuenta " + Integer.toString(i + 1) + " de " + Integer.toString(cuentas.size()) + ("CfdiRecibido".equals(cuenta.getOrigen()) ? ". Proveedor: " + cuenta.getBeneficiarioNombre() : ". Pago de Nómina"));

            // True from loadPoliza means the póliza was saved, so the row is read again; false
            // ends the loop, leaving the remaining accounts unbooked.
            if (dialog.loadPoliza(PolizaOrigen.CxP, cuenta.getId(), poliza, movimientos)) {
                CuentaPorPagarDto updated = getDataService().findCuentaPorPagar(FilterBuilder.filterById(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updated);
            } else {
                break;
            }
        }

        // Runs after the loop whether it finished or stopped early.
        SwingTableUtils.normalizeSelection(getTable());
    }

    /**
     * Books a single liability póliza for all selected accounts. They must share one currency and
     * none may be payroll. Lines with the same key are merged across accounts, and the final list
     * runs subtotal and discount lines, then taxes, then totals and differences.
     */
    final void contabilizarUnificada() {
        String tipoFolio = getDataService().getConfigString("__031__");
        Assert.isTrue(tipoFolio.equals("Ejercicio") || tipoFolio.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

        List<CuentaPorPagarDto> cuentas = getSelectedPojos();
        // The first selected account's currency is the reference, so the selection must not be
        // empty.
        String moneda = cuentas.get(0).getMoneda();
        boolean monedaMxn = "MXN".equals(moneda);

        // Validation covers every account before any data is read, so a mixed currency or a
        // payroll account throws with no editor shown.
        for (CuentaPorPagarDto cuenta : cuentas) {
            if (!moneda.equals(cuenta.getMoneda())) {
                throw new RuntimeException("La moneda debe ser la misma en todas las cuentas seleccionadas");
            } else if ("Nomina".equals(cuenta.getOrigen())) {
                throw new RuntimeException("Las cuentas de nómina no pueden contabilizarse unificadas, debe ser una póliza por cada cuenta");
            }
        }

        cuentas.sort((a, b) -> a.getFecha().compareTo(b.getFecha()));
        boolean impuestosPorSeparado = getDataService().getConfigBoolean("__038__");
        JSONObject partidasJson = getCatalogService().getJsonConfig("__157__");
        PolizaTemplate plantilla = new PolizaTemplate(partidasJson, "Cuenta Por Pagar");
        List todasCuentas = getDataService().getAccounts();
        Collections.sort(todasCuentas, new AbstractCodeTextProvider());
        List cuentas2 = getDataService().queryCuentasContables(FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)), Order.toList(Order.asc("e.cuenta")), -1, -1);
        // Relations are looked up for the first account's beneficiary (plus person-less ones), and
        // that one map serves each account in the loop.
        Map relaciones = PolizaMovementBuilder.indexRelationsByPerson(getDataService().queryRelacionesPersona(FilterFactory.toList(FilterFactory.or(FilterFactory.eq("e.persona_id", cuentas.get(0).getBeneficiarioId()), FilterFactory.isNul("e.persona_id")), FilterFactory.eq("e.tipopoliza", 3), FilterFactory.eq("e.agrupacion", "cxp")), null, -1, -1));
        // Movements are merged by key so every account appears only once in the poliza
        Map<String, PolizaMovimientoDto> movimientos = new HashMap<>();
        // These three lists hold each merged movement once, in creation order within its group;
        // the map only locates the existing movement for a key.
        List<PolizaMovimientoDto> subtotal = new ArrayList<>();
        List<PolizaMovimientoDto> impuestos = new ArrayList<>();
        List<PolizaMovimientoDto> totales = new ArrayList<>();
        // i stays 0 while lines are built; real numbers are assigned after the three groups are
        // joined.
        int i = 0;

        for (int cuentaIdx = 0; cuentaIdx < cuentas.size(); cuentaIdx++) {
            CuentaPorPagarDto cuenta = cuentas.get(cuentaIdx);
            // Each account's taxes come from its received CFDI, looked up by egreso id.
            EgresoDto egreso = getDataService().findEgreso(FilterBuilder.filterById(cuenta.getEgresoId()));
            List<CfdiImpuestoDto> cfdiImpuestos = CfdiTaxUtils.groupIngresoTaxesById(egreso.getImpuestos());
            BigDecimal subTotalCfdi = cuenta.getCfdiSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(cuenta.getCfdiDescuento());
            BigDecimal totalCfdi = cuenta.getCfdiTotal();
            List<CfdiImpuestoDto> impuestosTrasladados = new ArrayList<>();

            // With separate taxes off, each tax not typed Traslado is added to this account's
            // total; transferred taxes are kept aside for the charge loop further down.
            if (!impuestosPorSeparado) {
                for (CfdiImpuestoDto impuesto : cfdiImpuestos) {
                    if ("Traslado".equals(impuesto.getTipo())) {
                        impuestosTrasladados.add(impuesto);
                    } else {
                        totalCfdi = NumericUtils.bgAdd(totalCfdi, impuesto.getValor());
                    }
                }
            }

            // Non-peso accounts are detected by the literal code MXN; subtotal, discount and taxes
            // are converted to pesos, but the total stays in the account's currency and is
            // balanced by the difference line below.
            if (!"MXN".equals(cuenta.getMoneda())) {
                subTotalCfdi = CurrencyUtils.roundAmount(NumericUtils.bgMuliply(subTotalCfdi, cuenta.getTipoCambio()));
                descuento = CurrencyUtils.roundAmount(NumericUtils.bgMuliply(descuento, cuenta.getTipoCambio()));
                for (CfdiImpuestoDto impuesto : cfdiImpuestos)
                    impuesto.setValor(CurrencyUtils.roundAmount(NumericUtils.bgMuliply(impuesto.getValor(), cuenta.getTipoCambio())));
            }

            // A fixed key merges the subtotals of all accounts into one charge: the first account
            // creates it and later accounts are applied to it through applyCxpCargo.
            String subtotalKey = "Gasto-__Subtotal__";
            PolizaMovimientoDto subtotalPasivo = movimientos.get(subtotalKey);

            if (subtotalPasivo == null) {
                PolizaMovimientoDto nuevo = PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), "__Subtotal__", i, cuenta.getCfdiSerieFolio(), subTotalCfdi, "Doble clic para asignar cuenta de Gastos o Compras");
                subtotal.add(nuevo);
                movimientos.put(subtotalKey, nuevo);
            } else {
                PolizaMovementBuilder.applyCxpCargo(subtotalPasivo, relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), "__Subtotal__", cuenta.getCfdiSerieFolio(), subTotalCfdi);
            }

            // Discounts merge the same way into one credit, created only once some account has a
            // positive discount.
            if (NumericUtils.gtZero(descuento)) {
                String descuentoKey = "Gasto-__Descuento__";
                PolizaMovimientoDto descuentoPasivo = movimientos.get(descuentoKey);

                if (descuentoPasivo == null) {
                    PolizaMovimientoDto nuevo = PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), "__Descuento__", i, cuenta.getCfdiSerieFolio(), descuento, "Doble clic para asignar cuenta de descuentos");
                    subtotal.add(nuevo);
                    movimientos.put(descuentoKey, nuevo);
                } else {
                    PolizaMovementBuilder.applyCxpAbono(descuentoPasivo, relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), "__Descuento__", cuenta.getCfdiSerieFolio(), descuento);
                }
            }

            // With separate taxes on, each positive tax gets a line keyed by its description:
            // transferred taxes are charged and any other type credited. Two accounts carrying the
            // same tax end in one line fed by both.
            if (impuestosPorSeparado) {
                for (CfdiImpuestoDto impuesto : cfdiImpuestos) {
                    if (NumericUtils.gtZero(impuesto.getValor())) {
                        String objeto = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
                        String keyImpuesto = "Impuestos-" + objeto;
                        PolizaMovimientoDto impuestoPasivo = movimientos.get(keyImpuesto);

                        if ("Traslado".equals(impuesto.getTipo())) {
                            if (impuestoPasivo == null) {
                                PolizaMovimientoDto nuevo = PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), 0, objeto, i, cuenta.getCfdiSerieFolio(), impuesto.getValor(), "Doble clic para asignar cuenta de " + objeto + " por pagar");
                                impuestos.add(nuevo);
                                movimientos.put(keyImpuesto, nuevo);
                            } else {
                                PolizaMovementBuilder.applyCxpCargo(impuestoPasivo, relaciones, cuenta.getId(), 0, objeto, cuenta.getCfdiSerieFolio(), impuesto.getValor());
                            }
                        } else {
                            if (impuestoPasivo == null) {
                                PolizaMovimientoDto nuevo = PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), 0, objeto, i, cuenta.getCfdiSerieFolio(), impuesto.getValor(), "Doble clic para asignar cuenta de " + objeto);
                                impuestos.add(nuevo);
                                movimientos.put(keyImpuesto, nuevo);
                            } else {
                                PolizaMovementBuilder.applyCxpAbono(impuestoPasivo, relaciones, cuenta.getId(), 0, objeto, cuenta.getCfdiSerieFolio(), impuesto.getValor());
                            }
                        }
                    }
                }
            } else {
                // Without separate taxes, every positive transferred tax is charged; the other
                // taxes were folded into the total above.
                for (CfdiImpuestoDto impuesto : impuestosTrasladados) {
                    if (NumericUtils.gtZero(impuesto.getValor())) {
                        String objeto = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
                        String keyImpuesto = "Impuestos-" + objeto;
                        PolizaMovimientoDto impuestoPasivo = movimientos.get(keyImpuesto);

                        if (impuestoPasivo == null) {
                            PolizaMovimientoDto nuevo = PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), 0, objeto, i, cuenta.getCfdiSerieFolio(), impuesto.getValor(), "Doble clic para asignar cuenta de " + objeto + " por pagar");
                            impuestos.add(nuevo);
                            movimientos.put(keyImpuesto, nuevo);
                        } else {
                            PolizaMovementBuilder.applyCxpCargo(impuestoPasivo, relaciones, cuenta.getId(), 0, objeto, cuenta.getCfdiSerieFolio(), impuesto.getValor());
                        }
                    }
                }
            }

            // The total key depends on the currency, __Total__ for pesos and __Total__ plus the
            // code otherwise; since all selected accounts share a currency, one total line
            // results.
            String cuentaTotal = "__Total__";
            String hintTotal = "Doble clic para asignar cuenta del acreedor o proveedor";

            if (!"MXN".equals(cuenta.getMoneda())) {
                cuentaTotal = "__Total__" + cuenta.getMoneda();
                hintTotal = "Doble clic para asignar cuenta del proveedor en moneda " + cuenta.getMoneda();
            }

            String keyTotal = "Proveedores-" + cuentaTotal;
            PolizaMovimientoDto totalPasivo = movimientos.get(keyTotal);

            if (totalPasivo == null) {
                PolizaMovimientoDto nuevo = PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), cuentaTotal, i, cuenta.getCfdiSerieFolio(), totalCfdi, hintTotal);
                totales.add(nuevo);
                movimientos.put(keyTotal, nuevo);
            } else {
                PolizaMovementBuilder.applyCxpAbono(totalPasivo, relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), cuentaTotal, cuenta.getCfdiSerieFolio(), totalCfdi);
            }

            // The difference side depends on the rate rather than on comparing amounts: a rate
            // above 1 credits totalMxn minus the total, any other rate charges the total minus
            // totalMxn. Example: 100 at 17 gives 1,700 and a credit of 1,600. The + and - key
            // prefixes keep the two sides from merging.
            if (!"MXN".equals(cuenta.getMoneda())) {
                final String objetoDiferencia = "__Diferencia__" + cuenta.getMoneda();
                BigDecimal totalMxn = CurrencyUtils.roundAmount(NumericUtils.bgMuliply(totalCfdi, cuenta.getTipoCambio()));

                if (NumericUtils.gt(cuenta.getTipoCambio(), NumericUtils.ONE)) {
                    BigDecimal diferencia = NumericUtils.bgDel(totalMxn, totalCfdi);
                    keyTotal = "+Proveedores-" + objetoDiferencia;
                    PolizaMovimientoDto difMasPasivo = movimientos.get(keyTotal);
                    if (difMasPasivo == null) {
                        PolizaMovimientoDto nuevo = PolizaMovementBuilder.buildCxpAbono(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoDiferencia, i, cuenta.getCfdiSerieFolio(), diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda());
                        totales.add(nuevo);
                        movimientos.put(keyTotal, nuevo);
                    } else {
                        PolizaMovementBuilder.applyCxpAbono(difMasPasivo, relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoDiferencia, cuenta.getCfdiSerieFolio(), diferencia);
                    }
                } else {
                    BigDecimal diferencia = NumericUtils.bgDel(totalCfdi, totalMxn);
                    keyTotal = "-Proveedores-" + objetoDiferencia;
                    PolizaMovimientoDto difMenosPasivo = movimientos.get(keyTotal);
                    if (difMenosPasivo == null) {
                        PolizaMovimientoDto nuevo = PolizaMovementBuilder.buildCxpCargo(relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoDiferencia, i, cuenta.getCfdiSerieFolio(), diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda());
                        totales.add(nuevo);
                        movimientos.put(keyTotal, nuevo);
                    } else {
                        PolizaMovementBuilder.applyCxpCargo(difMenosPasivo, relaciones, cuenta.getId(), cuenta.getBeneficiarioId(), objetoDiferencia, cuenta.getCfdiSerieFolio(), diferencia);
                    }
                }
            }
        }

        // Template variables come from the first account after the date sort, the oldest one;
        // unlike the per-account póliza, no folio or UUID variable is set.
        LocalDate fecha = LocalDateUtils.toLocalDate(cuentas.get(0).getFecha());
        Map<String, Object> variables = new HashMap<>();
        variables.put("${CONT_RFC}", cuentas.get(0).getBeneficiarioRfc());
        variables.put("${CONT_NOMBRE}", cuentas.get(0).getBeneficiarioNombre());
        variables.put("${AÑO}", fecha.getYear());
        variables.put("${MES}", FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
        variables.put("${MES_LETRA}", StringUtils.upperCase(fecha.format(LocalDateUtils.StringMonthFormat)));
        variables.put("${DIA}", FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));
        variables.put("${CONCEPTO}", cuentas.get(0).getConcepto());
        variables.put("${TIPO_COMP}", cuentas.get(0).getCfdiTipoComprobante());
        variables.put("${COMENTARIOS}", StringUtils.trimToEmpty(cuentas.get(0).getComentarios()));

        List<? extends CfdiPartidaDto> cfdis = findCfdiPartidas(cuentas);
        PolizaDto poliza = new PolizaDto();
        poliza.setFecha(cuentas.get(0).getFecha());
        poliza.setEjercicio(0);
        poliza.setPeriodo(0);
        poliza.setTipo(3);
        poliza.setTipoString("Diario");
        poliza.setNumero(0);
        poliza.setConcepto(plantilla.renderPoliza(variables));
        poliza.setTotalCargo(NumericUtils.ZERO);
        poliza.setTotalAbono(NumericUtils.ZERO);
        poliza.setClaveMetodo(null);
        poliza.setDescripcionMetodo(null);
        poliza.setCodigoMoneda(null);
        poliza.setDescripcionMoneda(null);
        poliza.setTipoCambio(null);

        PolizaEditor dialog = new PolizaEditor(getParentWindow(), getCatalogService(), getDataService(), getCrudFacade(), getFolioService(), tipoFolio, todasCuentas, cuentas2, cfdis);
        dialog.setTitle("Creación de Póliza de Pasivo Unificada");

        // The subtitle names the currency only for non-peso selections.
        if (monedaMxn) dialog.setSubtitle("Nueva Póliza Unificada para " + Integer.toString(cuentas.size()) + " Cuentas por Cobrar");
        else dialog.setSubtitle("Nueva Póliza Unificada para " + Integer.toString(cuentas.size()) + " Cuentas por Cobrar (Moneda: " + moneda + ")");

        // Numbering continues from i, which is still 0, so the joined lines run 1 to n in group
        // order.
        List<PolizaMovimientoDto> movimientosFinales = new ArrayList<>();
        movimientosFinales.addAll(subtotal);
        movimientosFinales.addAll(impuestos);
        movimientosFinales.addAll(totales);

        for (PolizaMovimientoDto movimiento : movimientosFinales) {
            movimiento.setNumero(++i);
            plantilla.fillConcepto(movimiento, variables);
        }

        // All account ids go to loadPoliza; on save each row is reloaded, and a cancelled editor
        // changes nothing.
        if (dialog.loadPoliza(PolizaOrigen.CxP, CollectionUtils.getIds(cuentas), poliza, movimientosFinales)) {
            for (CuentaPorPagarDto cuenta : cuentas) {
                CuentaPorPagarDto updated = getDataService().findCuentaPorPagar(FilterBuilder.filterById(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updated);
            }
            SwingTableUtils.normalizeSelection(getTable());
        }
    }

    /**
     * Builds the reversal póliza of one account's liability póliza by mirroring its movements. An
     * account whose CFDI type is egreso is rejected before anything is queried.
     */
    final void cancelarPasivo() {
        CuentaPorPagarDto cuenta = getSelectedPojo();
        if ("egreso".equals(cuenta.getCfdiTipoComprobante())) throw new RuntimeException("No se puede crear la inversión de pasivo de un CFDI de egreso");

        String tipoFolio = getDataService().getConfigString("__031__");
        List todasCuentas = getDataService().getAccounts();
        Collections.sort(todasCuentas, new AbstractCodeTextProvider());
        List cuentas2 = getDataService().queryCuentasContables(FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)), Order.toList(Order.asc("e.cuenta")), -1, -1);

        // The liability póliza's movements are the source copied below.
        List<PolizaMovimientoDto> movimientos = getDataService().getPolizaMovimientos(cuenta.getPolizaPasivoId());

        EgresoDto egreso = null;
        // Only received-CFDI accounts read an egreso; its cancellation date becomes the póliza
        // date, and other origins start with no date.
        if ("CfdiRecibido".equals(cuenta.getOrigen())) egreso = getDataService().findEgreso(FilterBuilder.filterById(cuenta.getEgresoId()));
        List<? extends CfdiPartidaDto> cfdis = findCfdiPartidas(Arrays.asList(cuenta));
        PolizaEditor dialog = new PolizaEditor(getParentWindow(), getCatalogService(), getDataService(), getCrudFacade(), getFolioService(), tipoFolio, todasCuentas, cuentas2, cfdis);
        dialog.setTitle("Creación de Póliza de Cancelación de Pasivo para " + cuenta.getConcepto());
        // Subtitle: a payroll label, the provider name for peso accounts, or the name with
        // currency and six-decimal rate otherwise.
        if ("Nomina".equals(cuenta.getOrigen())) dialog.setSubtitle("Pago de Nómina");
        else if ("MXN".equals(cuenta.getMoneda())) dialog.setSubtitle("Proveedor: " + cuenta.getBeneficiarioNombre());
        else dialog.setSubtitle("Cliente: " + cuenta.getBeneficiarioNombre() + " (Moneda: " + cuenta.getMoneda() + ", TC: " + FormatUtils.MillionFormatSixDigits.format(cuenta.getTipoCambio()) + ")");

        PolizaDto poliza = new PolizaDto();
        poliza.setFecha(egreso != null ? egreso.getFechaCancelacion() : null);
        poliza.setEjercicio(0);
        poliza.setPeriodo(0);
        poliza.setTipo(3);
        poliza.setTipoString("Diario");
        poliza.setNumero(0);
        poliza.setConcepto("");
        poliza.setTotalCargo(NumericUtils.ZERO);
        poliza.setTotalAbono(NumericUtils.ZERO);
        poliza.setClaveMetodo(null);
        poliza.setDescripcionMetodo(null);
        poliza.setCodigoMoneda(null);
        poliza.setDescripcionMoneda(null);
        poliza.setTipoCambio(null);

        // The reversal swaps charges and credits of the liability poliza
        List<PolizaMovimientoDto> movFinal = new ArrayList<>();
        // Each copy is numbered from 1 in source order and keeps account, reference and concept,
        // with contabilidad set to null. Example: a line charged 1,160 becomes a 1,160 credit.
        for (PolizaMovimientoDto movimiento : movimientos) {
            PolizaMovimientoDto nuevo = new PolizaMovimientoDto();
            nuevo.setNumero(movFinal.size() + 1);
            nuevo.setCuentaContableId(movimiento.getCuentaContableId());
            nuevo.setCuentaContable(movimiento.getCuentaContable());
            nuevo.setCuentaContableNombre(movimiento.getCuentaContableNombre());
            nuevo.setCuentaContableNaturaleza(movimiento.getCuentaContableNaturaleza());
            nuevo.setCargo(movimiento.getAbono());
            nuevo.setAbono(movimiento.getCargo());
            nuevo.setReferencia(movimiento.getReferencia());
            nuevo.setConcepto(movimiento.getConcepto());
            nuevo.setContabilidad(null);
            movFinal.add(nuevo);
        }

        // Saved with origin CxP_Cancelacion for this account; the row is reloaded only when the
        // editor saves.
        if (dialog.loadPoliza(PolizaOrigen.CxP_Cancelacion, cuenta.getId(), poliza, movFinal)) {
            CuentaPorPagarDto updated = getDataService().findCuentaPorPagar(FilterBuilder.filterById(cuenta.getId()));
            getTable().getPojoModel().updatePojo(updated);

            SwingTableUtils.normalizeSelection(getTable());
        }
    }

    /**
     * Opens an existing póliza of the selected account for editing. With no reversal the liability
     * póliza is used; otherwise the user picks. showOptionDialog returns the button index, 0 for
     * the liability, 1 for the reversal, 2 to cancel; closing the window returns -1, which edits
     * the liability póliza.
     */
    final void editarPoliza() {
        final CuentaPorPagarDto cuenta = getSelectedPojo();
        int polizaId = cuenta.getPolizaPasivoId();
        boolean pasivo = true;

        if (cuenta.getPolizaCancelacionId() > 0) {
            int resp = JOptionPane.showOptionDialog(getParentWindow(), "Indique la póliza que desea modificar", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Póliza de Pasivo", "Inversión de Pasivo", "Cancelar"}, "Póliza de Pasivo");

            if (resp == 1) {
                polizaId = cuenta.getPolizaCancelacionId();
                pasivo = false;
            } else if (resp == 2) {
                return;
            }
        }

        String tipoFolio = getDataService().getConfigString("__031__");
        PolizaDto poliza = getDataService().findPoliza(FilterBuilder.filterById(polizaId));
        List<PolizaMovimientoDto> movimientos = getDataService().getPolizaMovimientos(polizaId);
        List todasCuentas = getDataService().getAccounts();
        Collections.sort(todasCuentas, new AbstractCodeTextProvider());
        List cuentas = getDataService().queryCuentasContables(FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)), Order.toList(Order.asc("e.cuenta")), -1, -1);
        // Accounts whose e.polizapasivo_id equals this account's; their CFDI items go to the
        // editor, even when the reversal is the one being edited.
        List<CuentaPorPagarDto> cuentasPorCobrar = getDataService().queryCuentasPorPagar(FilterBuilder.filterEq("e.polizapasivo_id", cuenta.getPolizaPasivoId()), null, -1, -1);
        List<? extends CfdiPartidaDto> cfdis = findCfdiPartidas(cuentasPorCobrar);
        PolizaEditor dialog = new PolizaEditor(getParentWindow(), getCatalogService(), getDataService(), getCrudFacade(), getFolioService(), tipoFolio, todasCuentas, cuentas, cfdis);
        PolizaOrigen origenPoliza;

        if (pasivo) {
            origenPoliza = PolizaOrigen.CxP;
            dialog.setTitle("Edición de Póliza de Pasivo para " + cuenta.getConcepto());
        } else {
            origenPoliza = PolizaOrigen.CxP_Cancelacion;
            dialog.setTitle("Edición de Póliza de Inversión de Pasivo para " + cuenta.getConcepto());
        }
        // The exchange rate appears in the subtitle only for non-peso accounts.
        if ("MXN".equals(cuenta.getMoneda())) {
            dialog.setSubtitle("Cliente: " + cuenta.getBeneficiarioNombre());
        } else {
            dialog.setSubtitle("Cliente: " + cuenta.getBeneficiarioNombre() + " (Moneda: " + cuenta.getMoneda() + ", TC: " + FormatUtils.MillionFormatSixDigits.format(cuenta.getTipoCambio()) + ")");
        }

        if (dialog.loadPoliza(origenPoliza, cuenta.getId(), poliza, movimientos)) {
            CuentaPorPagarDto updated = getDataService().findCuentaPorPagar(FilterBuilder.filterById(cuenta.getId()));
            getTable().getPojoModel().updatePojo(updated);

            SwingTableUtils.normalizeSelection(getTable());
        }
    }

    /**
     * Read-only counterpart of editarPoliza: the same liability-or-reversal choice, then a
     * non-modal PolizaViewDialog with the CFDI items of the accounts sharing the liability póliza.
     */
    final void verPoliza() {
        CuentaPorPagarDto cuenta = getSelectedPojo();
        int polizaId = cuenta.getPolizaPasivoId();

        if (cuenta.getPolizaCancelacionId() > 0) {
            int resp = JOptionPane.showOptionDialog(getParentWindow(), "Indique la póliza que desea visualizar", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[]{"Póliza de Pasivo", "Inversión de Pasivo", "Cancelar"}, "Póliza de Pasivo");
            if (resp == 1) polizaId = cuenta.getPolizaCancelacionId();
            else if (resp == 2) return;
        }

        PolizaDto poliza = getDataService().findPoliza(FilterFactory.toList(FilterFactory.eq("e.id", polizaId)));
        List<CuentaPorPagarDto> cuentasPorCobrar = getDataService().queryCuentasPorPagar(FilterBuilder.filterEq("e.polizapasivo_id", cuenta.getPolizaPasivoId()), null, -1, -1);
        List<? extends CfdiPartidaDto> cfdis = findCfdiPartidas(cuentasPorCobrar);
        PolizaViewDialog dialog = new PolizaViewDialog(getParentWindow(), getDataService(), getCrudFacade(), cfdis);
        dialog.setModal(false);
        dialog.setTitle("Ver Póliza");
        dialog.setSubtitle("Ver Póliza Contable");
        dialog.setInfo("Póliza del periodo");
        dialog.show(poliza);
    }

    /**
     * Removes the pólizas of the selected accounts that have a liability póliza. Nothing is
     * cancelled when no account qualifies, when the user declines, or when any qualifying account
     * has a payment with its own póliza, since all accounts are checked before the first
     * cancellation.
     */
    final void borrarPolizas() {
        List<CuentaPorPagarDto> cuentas = getSelectedPojos().stream().filter(cuenta -> cuenta.getPolizaPasivoId() > 0).collect(Collectors.toList());
        if (cuentas.size() == 0) throw new RuntimeException("Ninguna cuenta ha sido contabilizada");
        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea continuar con el proceso de borrado de pólizas?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) return;

        for (CuentaPorPagarDto cuenta : cuentas) {
            List<CuentaPorPagarMovimientoDto> movimientos = getDataService().queryMovimientosCuenta(FilterBuilder.filterEq("e.cuenta_id", cuenta.getId()), Order.toList(Order.asc("pag.fechapago")), -1, -1);
            for (CuentaPorPagarMovimientoDto mov : movimientos) {
                if (mov.getPagoRealizadoPolizaId() > 0) throw new RuntimeException("La cuenta '" + cuenta.getConcepto() + "' ya tiene pagos que han sido contabilizados");
            }
        }

        for (CuentaPorPagarDto cuenta : cuentas) {
            // The reversal, when present, is cancelled before the liability póliza, and the row is
            // then read again from the data service.
            if (cuenta.getPolizaCancelacionId() > 0) getCrudFacade().cancelEjercicioById(cuenta.getPolizaCancelacionId());
            getCrudFacade().cancelEjercicioById(cuenta.getPolizaPasivoId());

            CuentaPorPagarDto updated = getDataService().findCuentaPorPagar(FilterBuilder.filterById(cuenta.getId()));
            getTable().getPojoModel().updatePojo(updated);
        }

        SwingTableUtils.normalizeSelection(getTable());
    }

    /**
     * Collects the liability póliza id of each selected account and appends reversal ids where
     * present, then sends them to PolizaSigner for the preview or shows PolizaReport with opcion
     * 1, the ids and conFirmas false.
     */
    private void mostrarPolizas(boolean preview) {
        List<CuentaPorPagarDto> cuentas = getSelectedPojos();
        List<Integer> polizaIds = cuentas.stream().map(cuenta -> cuenta.getPolizaPasivoId()).collect(Collectors.toList());
        cuentas.stream().filter(cuenta -> cuenta.getPolizaCancelacionId() > 0).forEach(cuenta -> polizaIds.add(cuenta.getPolizaCancelacionId()));

        if (preview) {
            PolizaSigner.signPolizas(getParentWindow(), getService(JasperReportService.class), polizaIds, false);
        } else {
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("opcion", new Integer(1));
            parameters.put("ids", polizaIds);
            parameters.put("conFirmas", Boolean.FALSE);
            getService(JasperReportService.class).showAwt(PolizaReport.class, parameters);
        }
    }

    /**
     * Opens ApplyDiscountDialog for the selected account; a valid input reloads the whole table
     * through reset rather than one row.
     */
    final void pagarCuenta() {
        CuentaPorPagarDto cuenta = getSelectedPojo();
        ApplyDiscountDialog dialogo = new ApplyDiscountDialog(getParentWindow(), getDataService(), getCrudFacade(), cuenta);
        if (dialogo.isValidInput()) {
            reset();
        }
    }

    /**
     * Opens the discount detail dialog, calls onDescuentoEliminado on it, and reloads the table
     * when it reports confirmation.
     */
    final void pagarConDialogo() {
        CuentaPorPagarDto cuenta = getSelectedPojo();

        DescuentosDetalleDialog dialog = new DescuentosDetalleDialog(getParentWindow(), getDataService(), getCrudFacade(), cuenta);
        dialog.onDescuentoEliminado();

        if (dialog.isConfirmado()) {
            reset();
        }
    }

    /**
     * Pays the selected accounts one at a time, each in its own dialog. Payroll accounts go to
     * pagarNomina; others get a payment line prefilled with the outstanding balance and a
     * PaymentCaptureDialog2. Cancelling a capture dialog ends the run, while the payroll path
     * moves on to the next account either way.
     */
    final void pagarIndividual() {
        List<CuentaPorPagarDto> cuentas = getSelectedPojos();
        loadAplicaPara();
        if (monedas == null) monedas = getCatalogService().getMonedas();

        for (int cuentaIdx = 0; cuentaIdx < cuentas.size(); cuentaIdx++) {
            CuentaPorPagarDto cuenta = cuentas.get(cuentaIdx);
            // Progress prefix such as 2 de 5. shown in the dialog.
            String cuentaStr = Integer.toString(cuentaIdx + 1) + " de " + Integer.toString(cuentas.size()) + ". ";
            if ("Nomina".equals(cuenta.getOrigen())) {
                pagarNomina(cuenta, cuentaStr);
            } else {
                // The maps are keyed by account id and hold just this account, the shape
                // pagarUnificado fills with many.
                Map<Integer, CuentaPorPagarDto> cuentasPorPagar = new HashedMap();
                Map<Integer, List<CfdiImpuestoDto>> impuestos = new HashedMap();
                Map partidas = new HashedMap();
                List<CuentaPorPagarMovimientoDto> pagos = new ArrayList<>();
                BigDecimal pagosMxn = NumericUtils.ZERO;

                cuentasPorPagar.put(cuenta.getId(), cuenta);
                EgresoDto egreso = getDataService().findEgreso(FilterBuilder.filterById(cuenta.getEgresoId()));
                List<CfdiImpuestoDto> impuestosCfdi = CfdiTaxUtils.groupIngresoTaxesById(egreso.getImpuestos());
                List partidasCfdi = getDataService().getEgresoPartidas(cuenta.getEgresoId());
                impuestos.put(cuenta.getId(), impuestosCfdi);
                partidas.put(cuenta.getId(), partidasCfdi);
                // Previous payments, newest parcialidad first, so element 0 is the latest.
                List<CuentaPorPagarMovimientoDto> abonos = getDataService().queryMovimientosCuenta(FilterBuilder.filterEq("e.cuenta_id", cuenta.getId()), Order.toList(Order.desc("e.parcialidad")), -1, -1);
                final boolean monedaMnx = "MXN".equals(cuenta.getMoneda());

                final CuentaPorPagarMovimientoDto pago = new CuentaPorPagarMovimientoDto();
                pago.setCuentaId(cuenta.getId());
                pago.setCuentaConcepto(cuenta.getConcepto());
                pago.setMoneda(cuenta.getMoneda());
                // The payment line stores the inverse of the account's rate, rounded to six
                // decimals: a rate of 20 gives 0.05. Peso accounts get null.
                pago.setTipoCambio(monedaMnx ? null : NumericUtils.bgRound(NumericUtils.bgDivide(NumericUtils.ONE, cuenta.getTipoCambio()), 6));

                // Defaults pay the full saldo as parcialidad 1. When payments exist, the next
                // parcialidad is used and the last insoluto balance becomes both the previous
                // balance and the amount paid: last parcialidad 2 with 300 left gives parcialidad
                // 3 paying 300 and leaving 0.
                pago.setParcialidad(1);
                pago.setSaldoAnterior(cuenta.getSaldo());
                pago.setImportePagado(cuenta.getSaldo());
                pago.setSaldoInsoluto(NumericUtils.ZERO);
                pago.setImpuestosJson(new JSONObject());

                if (abonos.size() > 0) {
                    CuentaPorPagarMovimientoDto ultimo = abonos.get(0);
                    pago.setParcialidad(ultimo.getParcialidad() + 1);
                    pago.setSaldoAnterior(ultimo.getSaldoInsoluto());
                    pago.setImportePagado(ultimo.getSaldoInsoluto());
                    pago.setSaldoInsoluto(NumericUtils.ZERO);
                }

                // Peso equivalent of the line: 300 at rate 20 gives 6,000, which pagosMxn adds up
                // as the payment amount.
                pago.setImportePagadoMxn(monedaMnx ? pago.getImportePagado() : CurrencyUtils.roundAmount(NumericUtils.bgMuliply(pago.getImportePagado(), cuenta.getTipoCambio())));
                pagosMxn = NumericUtils.bgAdd(pagosMxn, pago.getImportePagadoMxn());
                pagos.add(pago);

                final BigDecimal cfdiSubtotal = cuenta.getCfdiSubtotal();
                final BigDecimal cfdiDescuento = cuenta.getCfdiDescuento();
                final String cfdiMoneda = cuenta.getMoneda();
                final BigDecimal cfdiTc = pago.getTipoCambio();
                final String cuentaMoneda = "MXN";
                final BigDecimal cuentaTc = null;
                // Distributes the CFDI taxes over the paid amount into the line's impuestos JSON,
                // from the CFDI currency and the inverted rate into pesos with no rate.
                CfdiTaxUtils.applyTaxDistributionWithCurrency(pago.getImpuestosJson(), cfdiSubtotal, cfdiDescuento, cuentaMoneda, cuentaTc, cfdiMoneda, cfdiTc, impuestosCfdi, partidasCfdi, pago.getImportePagado());

                final PagoRealizadoDto pagoInicial = new PagoRealizadoDto();
                pagoInicial.setBeneficiarioId(cuenta.getBeneficiarioId());
                pagoInicial.setConcepto(cuenta.getConcepto());
                // aplicaPara is preset only when exactly one option exists; otherwise it starts
                // empty.
                pagoInicial.setAplicaPara(aplicaParaOptions.size() == 1 ? aplicaParaOptions.get(0) : null);
                pagoInicial.setDeducible(null);
                // Defaults: the current date, the catalog's default payment form, pesos with no
                // rate.
                pagoInicial.setFechaPago(new Date());
                pagoInicial.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT));
                pagoInicial.setMoneda("MXN");
                pagoInicial.setTipoCambio(null);
                pagoInicial.setNumeroOperacion(null);
                pagoInicial.setMonto(pagosMxn);

                // When the CFDI's payment method starts with the NOMINA code name, date, form and
                // currency come from the CFDI, and the rate too for a non-peso currency; the
                // amount stays the peso total.
                if (egreso.getMetodoPago() != null && egreso.getMetodoPago().startsWith(PaymentCodes.NOMINA.getName())) {
                    pagoInicial.setFechaPago(DateUtils.trimDate(egreso.getFechaExpedicion()));
                    pagoInicial.setFormaPago(egreso.getFormaPago());
                    pagoInicial.setMoneda(egreso.getMoneda());
                    if (!"MXN".equals(pagoInicial.getMoneda())) pagoInicial.setTipoCambio(egreso.getTipoCambio());
                }

                PaymentCaptureDialog2 dialog = new PaymentCaptureDialog2(getParentWindow(), getCatalogService(), getDataService(), getCrudFacade(), aplicaParaOptions, cuentasPorPagar, monedas, impuestos, partidas, cuentaStr);
                // True means the payment was saved: the row is reloaded and the selection cleared.
                // False returns at once, skipping the rest of the selection.
                if (dialog.loadPayment(pagoInicial, pagos)) {
                    CuentaPorPagarDto updated = getDataService().findCuentaPorPagar(FilterBuilder.filterById(cuenta.getId()));
                    getTable().getPojoModel().updatePojo(updated);
                    getTable().clearSelection();
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Pays all selected peso accounts with one set of choices from PagoMasivoDialog and saves a
     * payment per account through savePagoRealizado, with no per-account dialog. Any non-peso
     * account throws before the dialog opens.
     */
    final void pagarMasivo() {
        List<CuentaPorPagarDto> cuentas = getSelectedPojos();
        for (CuentaPorPagarDto cuenta : cuentas)
            if (!"MXN".equals(cuenta.getMoneda())) throw new RuntimeException("Solo las cuentas en pesos pueden ser pagadas masivamente");

        loadAplicaPara();
        if (monedas == null) monedas = getCatalogService().getMonedas();

        CrudFacade crud = getCrudFacade();
        DataService dao = getDataService();
        PagoMasivoDialog dialog = new PagoMasivoDialog(getParentWindow(), getCatalogService(), getDataService(), crud, aplicaParaOptions, cuentas);
        // The dialog starts with the aplicaPara option when there is exactly one; open returns
        // whether the user accepted.
        boolean accepted = dialog.open(aplicaParaOptions.size() == 1 ? aplicaParaOptions.get(0) : null);

        if (accepted) {
            // Dialog choices are read once and applied to each account; the boolean flags choose
            // between a value taken from the account or CFDI and the value entered in the dialog.
            final boolean overrideConcepto = dialog.isUsarConceptoCuenta();
            final String overrideConceptoText = dialog.getConcepto();
            final String aplicaPara = dialog.getAplicaPara();
            final String deducible = dialog.getDeducible();
            final boolean overrideFecha = dialog.isUsarFechaCuenta();
            final Date overrideFechaValue = dialog.getFechaPago();
            final boolean overrideFormaPago = dialog.isUsarFormaPagoCfdi();
            final String overrideFormaPagoValue = dialog.getFormaPago();
            final int cuentaEmisorId = dialog.getCuentaEmisorId();
            final String comentarios = dialog.getComentarios();

            for (CuentaPorPagarDto cuenta : cuentas) {
                EgresoDto egreso = dao.findEgreso(FilterBuilder.filterById(cuenta.getEgresoId()));
                List<CfdiImpuestoDto> impuestos = CfdiTaxUtils.groupIngresoTaxesById(egreso.getImpuestos());
                List partidas = dao.getEgresoPartidas(cuenta.getEgresoId());
                List<CuentaPorPagarMovimientoDto> abonos = dao.queryMovimientosCuenta(FilterBuilder.filterEq("e.cuenta_id", cuenta.getId()), Order.toList(Order.desc("e.parcialidad")), -1, -1);

                CuentaPorPagarMovimientoDto pago = new CuentaPorPagarMovimientoDto();
                pago.setCuentaId(cuenta.getId());
                pago.setCuentaConcepto(cuenta.getConcepto());
                pago.setMoneda(cuenta.getMoneda());
                // Peso accounts only here, so no rate is set and the peso amount equals the amount
                // paid.
                pago.setTipoCambio(null);
                pago.setParcialidad(1);
                pago.setSaldoAnterior(cuenta.getSaldo());
                pago.setImportePagado(cuenta.getSaldo());
                pago.setSaldoInsoluto(NumericUtils.ZERO);
                pago.setImpuestosJson(new JSONObject());

                // Same balance rule as pagarIndividual: the latest parcialidad's insoluto balance
                // is paid in full.
                if (abonos.size() > 0) {
                    CuentaPorPagarMovimientoDto ultimo = abonos.get(0);
                    pago.setParcialidad(ultimo.getParcialidad() + 1);
                    pago.setSaldoAnterior(ultimo.getSaldoInsoluto());
                    pago.setImportePagado(ultimo.getSaldoInsoluto());
                    pago.setSaldoInsoluto(NumericUtils.ZERO);
                }

                pago.setImportePagadoMxn(pago.getImportePagado());

                BigDecimal cfdiSubtotal = cuenta.getCfdiSubtotal();
                BigDecimal cfdiDescuento = cuenta.getCfdiDescuento();
                String cfdiMoneda = cuenta.getMoneda();
                BigDecimal cfdiTc = pago.getTipoCambio();
                String cuentaMoneda = "MXN";
                BigDecimal cuentaTc = null;
                CfdiTaxUtils.applyTaxDistributionWithCurrency(pago.getImpuestosJson(), cfdiSubtotal, cfdiDescuento, cuentaMoneda, cuentaTc, cfdiMoneda, cfdiTc, impuestos, partidas, pago.getImportePagado());

                PagoRealizadoDto pagoInicial = new PagoRealizadoDto();
                pagoInicial.setBeneficiarioId(cuenta.getBeneficiarioId());
                // With the use-account-concept flag on, the account's concept is used, otherwise
                // the dialog's text; the date follows the same pattern with the account date.
                pagoInicial.setConcepto(overrideConcepto ? cuenta.getConcepto() : overrideConceptoText);
                pagoInicial.setAplicaPara(aplicaPara);
                pagoInicial.setDeducible(deducible);
                pagoInicial.setFechaPago(overrideFecha ? cuenta.getFecha() : overrideFechaValue);
                // The CFDI's own payment form is used only when its flag is on and the CFDI's
                // payment method equals the NOMINA code name exactly; otherwise the dialog's form.
                pagoInicial.setFormaPago(overrideFormaPago && PaymentCodes.NOMINA.getName().equals(egreso.getMetodoPago()) ? egreso.getFormaPago() : overrideFormaPagoValue);
                pagoInicial.setMoneda("MXN");
                pagoInicial.setTipoCambio(null);
                pagoInicial.setNumeroOperacion(null);

                pagoInicial.setMonto(pago.getImportePagado());
                pagoInicial.setMontoMxn(pago.getImportePagadoMxn());
                pagoInicial.setNumeroOperacion(null);
                pagoInicial.setCuentaEmisorId(cuentaEmisorId);
                pagoInicial.setCuentaReceptorId(0);
                pagoInicial.setComentarios(comentarios);
                // Each payment is saved and its row reloaded inside the loop, so an exception on
                // one account leaves the earlier ones already paid.
                crud.savePagoRealizado(pagoInicial, Arrays.asList(pago), null);
                CuentaPorPagarDto updated = dao.findCuentaPorPagar(FilterBuilder.filterById(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updated);
            }
        }
    }

    /**
     * Pays the selected accounts with one payment. A single payroll account goes to pagarNomina
     * without a progress prefix. Otherwise a line per account is built, oldest first, and one
     * PaymentCaptureDialog2 receives them all with a combined concept and the sum of peso amounts.
     */
    final void pagarUnificado() {
        List<CuentaPorPagarDto> cuentas = getSelectedPojos();

        if (cuentas.size() == 1 && "Nomina".equals(cuentas.get(0).getOrigen())) {
            pagarNomina(cuentas.get(0), null);
        } else {
            // The payment's beneficiary is the shared beneficiary id, or 0 as soon as one account
            // differs.
            int beneficiarioId = cuentas.get(0).getBeneficiarioId();

            for (CuentaPorPagarDto cuenta : cuentas) {
                if (cuenta.getBeneficiarioId() != beneficiarioId) {
                    beneficiarioId = 0;
                    break;
                }
            }

            loadAplicaPara();
            if (monedas == null) monedas = getCatalogService().getMonedas();

            cuentas.sort((a, b) -> a.getFecha().compareTo(b.getFecha()));
            Map<Integer, CuentaPorPagarDto> cuentasPorPagar = new HashedMap();
            Map<Integer, List<CfdiImpuestoDto>> impuestos = new HashedMap();
            Map partidas = new HashedMap();
            List<CuentaPorPagarMovimientoDto> pagos = new ArrayList<>();
            // The concept starts as CFDI plus a space, 5 characters, so a length above 5 means
            // something was appended and a separator is due: two accounts give CFDI A-10, A-11.
            StringBuilder concepto = new StringBuilder("CFDI ");
            BigDecimal pagosMxn = NumericUtils.ZERO;

            for (CuentaPorPagarDto cuenta : cuentas) {
                cuentasPorPagar.put(cuenta.getId(), cuenta);
                if (concepto.length() > 5) concepto.append(", ");
                if (StringUtils.trimToNull(cuenta.getCfdiSerieFolio()) != null) concepto.append(cuenta.getCfdiSerieFolio());
                else if (StringUtils.trimToNull(cuenta.getCfdiUuid()) != null) concepto.append(cuenta.getCfdiUuid());

                List<CfdiImpuestoDto> impuestosCfdi = CfdiTaxUtils.groupIngresoTaxesById(getDataService().findEgreso(FilterBuilder.filterById(cuenta.getEgresoId())).getImpuestos());
                impuestos.put(cuenta.getId(), impuestosCfdi);

                List partidasCfdi = getDataService().getEgresoPartidas(cuenta.getEgresoId());
                partidas.put(cuenta.getId(), partidasCfdi);

                List<CuentaPorPagarMovimientoDto> abonos = getDataService().queryMovimientosCuenta(FilterBuilder.filterEq("e.cuenta_id", cuenta.getId()), Order.toList(Order.desc("e.parcialidad")), -1, -1);
                boolean monedaMnx = "MXN".equals(cuenta.getMoneda());
                CuentaPorPagarMovimientoDto pago = new CuentaPorPagarMovimientoDto();
                pago.setCuentaId(cuenta.getId());
                pago.setCuentaConcepto(cuenta.getConcepto());
                pago.setMoneda(cuenta.getMoneda());
                // Same inverted six-decimal rate and balance defaults as in pagarIndividual.
                pago.setTipoCambio(monedaMnx ? null : NumericUtils.bgRound(NumericUtils.bgDivide(NumericUtils.ONE, cuenta.getTipoCambio()), 6));
                pago.setParcialidad(1);
                pago.setSaldoAnterior(cuenta.getSaldo());
                pago.setImportePagado(cuenta.getSaldo());
                pago.setSaldoInsoluto(NumericUtils.ZERO);
                pago.setImpuestosJson(new JSONObject());

                if (abonos.size() > 0) {
                    CuentaPorPagarMovimientoDto ultimo = abonos.get(0);
                    pago.setParcialidad(ultimo.getParcialidad() + 1);
                    pago.setSaldoAnterior(ultimo.getSaldoInsoluto());
                    pago.setImportePagado(ultimo.getSaldoInsoluto());
                    pago.setSaldoInsoluto(NumericUtils.ZERO);
                }

                pago.setImportePagadoMxn(monedaMnx ? pago.getImportePagado() : CurrencyUtils.roundAmount(NumericUtils.bgMuliply(pago.getImportePagado(), cuenta.getTipoCambio())));
                pagosMxn = NumericUtils.bgAdd(pagosMxn, pago.getImportePagadoMxn());
                pagos.add(pago);

                final BigDecimal cfdiSubtotal = cuenta.getCfdiSubtotal();
                final BigDecimal cfdiDescuento = cuenta.getCfdiDescuento();
                final String cfdiMoneda = cuenta.getMoneda();
                final BigDecimal cfdiTc = pago.getTipoCambio();
                final String cuentaMoneda = "MXN";
                final BigDecimal cuentaTc = null;
                CfdiTaxUtils.applyTaxDistributionWithCurrency(pago.getImpuestosJson(), cfdiSubtotal, cfdiDescuento, cuentaMoneda, cuentaTc, cfdiMoneda, cfdiTc, impuestosCfdi, partidasCfdi, pago.getImportePagado());
            }

            PagoRealizadoDto pagoInicial = new PagoRealizadoDto();
            pagoInicial.setBeneficiarioId(beneficiarioId);
            pagoInicial.setConcepto(concepto.toString());
            pagoInicial.setAplicaPara(aplicaParaOptions.size() == 1 ? aplicaParaOptions.get(0) : null);
            pagoInicial.setDeducible(null);
            pagoInicial.setFechaPago(new Date());
            pagoInicial.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT));
            pagoInicial.setMoneda("MXN");
            pagoInicial.setTipoCambio(null);
            pagoInicial.setNumeroOperacion(null);
            // The amount is the sum of the lines' peso equivalents.
            pagoInicial.setMonto(pagosMxn);

            PaymentCaptureDialog2 dialog = new PaymentCaptureDialog2(getParentWindow(), getCatalogService(), getDataService(), getCrudFacade(), aplicaParaOptions, cuentasPorPagar, monedas, impuestos, partidas, null);
            // On save each account row is reloaded; on cancel nothing changes.
            if (dialog.loadPayment(pagoInicial, pagos)) {
                for (CuentaPorPagarDto cuenta : cuentas) {
                    CuentaPorPagarDto updated = getDataService().findCuentaPorPagar(FilterBuilder.filterById(cuenta.getId()));
                    getTable().getPojoModel().updatePojo(updated);
                }
                getTable().clearSelection();
            }
        }
    }

    /**
     * Pays chosen payroll CFDIs of one account. The user picks among the account's ingresos not
     * yet paid; their perceptions and deductions are summed into buckets stored as JSON on the
     * payment, and ApplyPaymentDialog confirms and saves.
     */
    private void pagarNomina(CuentaPorPagarDto cuenta, String cuentaStr) {
        List<Integer> ingresosIds = getDataService().getIngresoIdsByCuenta(cuenta.getId());
        List<IngresoDto> ingresos = getDataService().queryIngresos(FilterBuilder.filterIn("e.id", ingresosIds), null, -1, -1);
        List<Integer> ingresosPagadosIds = getDataService().getIngresoIdsPagados(cuenta.getId());
        List<IngresoDto> ingresosPendientes = new ArrayList<>();
        // Pending means the ingreso id is absent from the account's paid ids.
        for (IngresoDto ingreso : ingresos) if (!ingresosPagadosIds.contains(ingreso.getId())) ingresosPendientes.add(ingreso);

        AccountSelectorDialog2<IngresoDto> dialog = new AccountSelectorDialog2<>(getParentWindow(), ingresosPendientes, IngresoDto.class, new PojoColumn[]{new DefaultPojoColumn("personaNombre", "Empleado"), new DefaultPojoColumn("personaRfc", "RFC"), new DefaultPojoColumn("serie", "Serie"), new DefaultPojoColumn("folio", "Folio"), new DefaultPojoColumn("uuid", "UUID", "Folio fFiscal"), new DefaultPojoColumn("total", "Total", FormatUtils.MillionFormatSixDigits)}, true);
        dialog.setTitle("Selector de CFDI's de Nómina");
        dialog.setSubtitle("Seleccione los CFDI's que va a pagar");
        dialog.setInfo("Mantenga presionado control mientras da clic en la fila para seleccionar varios");
        dialog.initialize();
        dialog.setSize(700, 400);

        // Nothing is built when the selector is not accepted.
        if (!dialog.isAccepted()) return;
        List<IngresoDto> seleccion = dialog.getSelectedItems();
        List<Integer> selected = new ArrayList<>();
        BigDecimal total = NumericUtils.ZERO;
        StringBuilder concepto = new StringBuilder("CFDI ");

        for (IngresoDto ingreso : seleccion) {
            // Each pick must still have bank status Por Pagar, otherwise this throws before any
            // amount is used; each adds its total and its description to the concept.
            if (!"Por Pagar".equals(ingreso.getStatusBanco())) throw new RuntimeException("Algún cfdi ya fué marcado como pagado");
            selected.add(ingreso.getId());
            total = NumericUtils.bgAdd(total, ingreso.getTotal());
            if (concepto.length() > 5) concepto.append(", ");
            concepto.append(CurrencyUtils.describeIngreso(ingreso));
        }

        loadAplicaPara();
        List<PercepcionDto> percepciones = getDataService().getPercepciones(selected);
        List<DeduccionDto> deducciones = getDataService().getDeducciones(selected);
        List<CuentaPorPagarMovimientoDto> abonos = getDataService().queryMovimientosCuenta(FilterBuilder.filterEq("e.cuenta_id", cuenta.getId()), Order.toList(Order.desc("e.parcialidad")), -1, -1);

        // Peso buckets filled from the SAT claves of the picked perceptions and deductions.
        BigDecimal sueldo = NumericUtils.ZERO;
        BigDecimal ptu = NumericUtils.ZERO;
        BigDecimal gravado = NumericUtils.ZERO;
        BigDecimal exento = NumericUtils.ZERO;
        BigDecimal isrRet = NumericUtils.ZERO;
        BigDecimal isrRein = NumericUtils.ZERO;
        BigDecimal imss = NumericUtils.ZERO;
        BigDecimal infonavit = NumericUtils.ZERO;
        BigDecimal fonacot = NumericUtils.ZERO;

        // Perceptions: the employmentSubsidy and otherAnnualBonus claves go to sueldo (key
        // sub_empl), profitSharing to ptu, otherSalaryPayment and otherSavingsFund to isrRein; any
        // other perception splits its taxed and exempt parts into gravado and exento.
        for (PercepcionDto percepcion : percepciones) {
            if (PayrollConcepts.employmentSubsidy.getName().equals(percepcion.getSatClave()) || PayrollConcepts.otherAnnualBonus.getName().equals(percepcion.getSatClave())) {
                sueldo = NumericUtils.bgAdd(sueldo, percepcion.getImporteGravado(), percepcion.getImporteExento());
            } else if (PayrollConcepts.profitSharing.getName().equals(percepcion.getSatClave())) {
                ptu = NumericUtils.bgAdd(ptu, percepcion.getImporteGravado(), percepcion.getImporteExento());
            } else if (PayrollConcepts.otherSalaryPayment.getName().equals(percepcion.getSatClave()) || PayrollConcepts.otherSavingsFund.getName().equals(percepcion.getSatClave())) {
                isrRein = NumericUtils.bgAdd(isrRein, percepcion.getImporteGravado(), percepcion.getImporteExento());
            } else {
                gravado = NumericUtils.bgAdd(gravado, percepcion.getImporteGravado());
                exento = NumericUtils.bgAdd(exento, percepcion.getImporteExento());
            }
        }

        // Deductions: the isr and otroIsr claves go to isrRet, imss, infonavit and fonacot to
        // their own buckets; claves AnioConfig marks as gravado or exento are folded into those
        // totals through CurrencyUtils.addGravadoExento, and any other deduction is left out.
        for (DeduccionDto deduccion : deducciones) {
            if (ConceptoDeduccion.isr.getName().equals(deduccion.getSatClave()) || ConceptoDeduccion.otroIsr.getName().equals(deduccion.getSatClave())) {
                isrRet = NumericUtils.bgAdd(isrRet, deduccion.getImporteGravado(), deduccion.getImporteExento());
            } else if (ConceptoDeduccion.imss.getName().equals(deduccion.getSatClave())) {
                imss = NumericUtils.bgAdd(imss, deduccion.getImporteGravado(), deduccion.getImporteExento());
            } else if (ConceptoDeduccion.infonavit.getName().equals(deduccion.getSatClave())) {
                infonavit = NumericUtils.bgAdd(infonavit, deduccion.getImporteGravado(), deduccion.getImporteExento());
            } else if (ConceptoDeduccion.fonacot.getName().equals(deduccion.getSatClave())) {
                fonacot = NumericUtils.bgAdd(fonacot, deduccion.getImporteGravado(), deduccion.getImporteExento());
            } else if (AnioConfig.isGravadoClave(deduccion.getSatClave())) {
                gravado = CurrencyUtils.addGravadoExento(gravado, deduccion.getImporteGravado(), deduccion.getImporteExento());
            } else if (AnioConfig.isExentoClave(deduccion.getSatClave())) {
                exento = CurrencyUtils.addGravadoExento(exento, deduccion.getImporteGravado(), deduccion.getImporteExento());
            }
        }

        // The bucket totals go into a JSON object stored as the payment's peso taxes; the taxed
        // share is fixed at 100 and the exempt share comes from a decimal setting.
        BigDecimal porcentajeExento = getDataService().getConfigDecimal("__431__");
        JSONObject impuestosExtras = new JSONObject();
        impuestosExtras.put("gravado", gravado);
        impuestosExtras.put("gravado_por_ded", NumericUtils.ONE_HUNDRED);
        impuestosExtras.put("exento", exento);
        impuestosExtras.put("exento_por_ded", porcentajeExento);
        impuestosExtras.put("sub_empl", sueldo);
        impuestosExtras.put("ptu", ptu);
        impuestosExtras.put("isr_ret", isrRet);
        impuestosExtras.put("isr_rein", isrRein);
        impuestosExtras.put("imss", imss);
        impuestosExtras.put("infonavit", infonavit);
        impuestosExtras.put("fonacot", fonacot);

        PagoRealizadoDto pagoInicial = new PagoRealizadoDto();
        pagoInicial.setEgresoId(0);
        // A single pick names its employee as beneficiary; several picks leave 0.
        pagoInicial.setBeneficiarioId(seleccion.size() == 1 ? seleccion.get(0).getPersonaId() : 0);
        pagoInicial.setConcepto(concepto.toString());
        pagoInicial.setAplicaPara(aplicaParaOptions.size() == 1 ? aplicaParaOptions.get(0) : null);
        pagoInicial.setDeducible(null);
        // The payment date is the payroll payment date of the first pick.
        pagoInicial.setFechaPago(seleccion.get(0).getNominaFechaPago());
        pagoInicial.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT));
        pagoInicial.setMoneda("MXN");
        pagoInicial.setTipoCambio(null);
        pagoInicial.setMonto(total);
        pagoInicial.setMontoMxn(total);
        pagoInicial.setImpuestosMxn(impuestosExtras.toString());
        pagoInicial.setNumeroOperacion("");
        pagoInicial.setCuentaEmisorId(0);
        pagoInicial.setCuentaReceptorId(0);
        pagoInicial.setRecibidoId(0);
        pagoInicial.setRecibidoXmlId(0);

        // The account movement records the picked total as paid, in pesos, as the parcialidad
        // after the latest one.
        CuentaPorPagarMovimientoDto movimiento = new CuentaPorPagarMovimientoDto();
        movimiento.setCuentaId(cuenta.getId());
        movimiento.setMoneda("MXN");
        movimiento.setTipoCambio(null);
        movimiento.setParcialidad(1);
        movimiento.setSaldoAnterior(cuenta.getSaldo());

        if (abonos.size() > 0) {
            CuentaPorPagarMovimientoDto ultimo = abonos.get(0);
            movimiento.setParcialidad(ultimo.getParcialidad() + 1);
            movimiento.setSaldoAnterior(ultimo.getSaldoInsoluto());
        }

        movimiento.setImportePagado(total);
        // Insoluto is the previous balance minus the picked total: 10,000 minus 4,000 leaves
        // 6,000.
        movimiento.setSaldoInsoluto(NumericUtils.bgDel(movimiento.getSaldoAnterior(), total));
        movimiento.setImportePagadoMxn(total);
        movimiento.setImpuestosJson(null);

        ApplyPaymentDialog dialog2 = new ApplyPaymentDialog(getParentWindow(), getCatalogService(), getDataService(), getCrudFacade(), aplicaParaOptions, pagoInicial, movimiento, selected, total);
        // Only the per-account flow passes a prefix, which is put in front of the dialog's own
        // summary.
        if (cuentaStr != null) dialog2.setSubtitle(cuentaStr + dialog2.getResumen());
        // On confirmation the row is reloaded and the selection cleared.
        if (dialog2.confirmarPago()) {
            CuentaPorPagarDto updated = getDataService().findCuentaPorPagar(FilterBuilder.filterById(cuenta.getId()));
            getTable().getPojoModel().updatePojo(updated);
            getTable().clearSelection();
        }
    }

    /**
     * Shows the selected account's payments, oldest first, and its discounts in one table dialog.
     */
    final void verMovimientos() {
        CuentaPorPagarDto selected = getSelectedPojo();
        List<CuentaPorPagarMovimientoDto> movimientos = getDataService().queryMovimientosCuenta(FilterBuilder.filterEq("e.cuenta_id", selected.getId()), Order.toList(Order.asc("pag.fechapago")), -1, -1);

        // Discounts are shown as negative payments
        List<CuentaPorPagarCreditoDto> descuentos = getDataService().queryCreditos(FilterBuilder.filterEq("e.cuentadebito_id", selected.getId()), Order.toList(Order.asc("cud.fecha")), -1, -1);
        // Each discount becomes a row with the credit's date, its concept in the operation-number
        // column and the negated amount, appended after the payments: a 250 discount shows -250
        // with form Descuento.
        for (CuentaPorPagarCreditoDto descuento : descuentos) {
            CuentaPorPagarMovimientoDto pago = new CuentaPorPagarMovimientoDto();
            pago.setPagoRealizadoFecha(descuento.getCuentaCreditoFecha());
            pago.setPagoRealizadoForma("Descuento");
            pago.setPagoRealizadoNumeroOperacion(descuento.getCuentaCreditoConcepto());
            pago.setPagoRealizadoMonto(descuento.getImporte().negate());
            pago.setPagoRealizadoMoneda(descuento.getCuentaCreditoMoneda());
            movimientos.add(pago);
        }

        PojoTable table = new PojoTable(CuentaPorPagarMovimientoDto.class, new PojoColumn[]{new DefaultPojoColumn("pagoRealizadoConcepto", "Concepto"), new DefaultPojoColumn("pagoRealizadoFecha", "Fecha", "Fecha del pago", FormatUtils.SimpleDateFormat), new DefaultPojoColumn("pagoRealizadoForma", "Forma", "Forma de pago"), new DefaultPojoColumn("pagoRealizadoNumeroOperacion", "No. Operación", "Indica el número de operacion en el pago o el concepto de cuenta de descuento"), new DefaultPojoColumn("pagoRealizadoMonto", "Monto", "Monto del pago", FormatUtils.MillionFormatSixDigits), new DefaultPojoColumn("pagoRealizadoMoneda", "Moneda", "Moneda"), new DefaultPojoColumn("pagoRealizadoTipoCambio", "T.C.", "Tipo de cambio cuando la moneda no es pesos mexicanos"), new DefaultPojoColumn("pagoRealizadoPoliza", "Póliza", "Indica la póliza de egreso para este pago"), new DefaultPojoColumn("parcialidad", "Parcialidad", "No. de pago o parcialidad"), new DefaultPojoColumn("saldoAnterior", "SaldoAnt", "Saldo de la cuenta anterior al pago en su moneda", FormatUtils.MillionFormatSixDigits), new DefaultPojoColumn("importePagado", "ImpPag",
            "Importe pagado de la cuenta en su moneda", FormatUtils.MillionFormatSixDigits), new DefaultPojoColumn("saldoInsoluto", "SaldoIns", "Saldo insoluto de la cuenta en su moneda", FormatUtils.MillionFormatSixDigits), new DefaultPojoColumn("pagoRealizadoRecibidoSerieFolio", "REP Serie/Folio", "Serie y folio del CFDI de Pago generado por este pago"), new DefaultPojoColumn("pagoRealizadoRecibidoUuid", "REP UUID", "UUID del CFDI de Pago generado por este pago")}, false, true);

        EmpresaTableDialog dialog = new EmpresaTableDialog(getParentWindow(), table);
        dialog.setTitle("Pagos y Descuentos");
        dialog.setSubtitle("Cuenta: " + selected.getConcepto());
        dialog.setInfo("Listado de pagos y descuentos aplicados");
        dialog.initialize();
        dialog.setSize(900, 400);
        // Items are set after the dialog is initialized and sized.
        dialog.setItems(movimientos);
    }

    /**
     * Exports the CFDI line items of the selected accounts; the first account's origin picks the
     * received-items dialog or the ingreso report.
     */
    final void exportarCfdis() {
        List<CuentaPorPagarDto> cuentas = getSelectedPojos();
        List<? extends CfdiPartidaDto> cfdis = findCfdiPartidas(cuentas);

        if ("CfdiRecibido".equals(cuentas.get(0).getOrigen())) {
            new ReceivedItemsDialog(getParentWindow()).show(cuentas.size(), cfdis);
        } else {
            new IngresoPartidasReport(getParentWindow()).show(cuentas.size(), cfdis);
        }
    }

    /**
     * Returns the CFDI line items behind the given accounts, all read by the first account's
     * origin: for CfdiRecibido the items of each account's egreso, otherwise the items of each
     * ingreso linked to each account. Both are ordered by person name, issue date and description,
     * and the list must not be empty.
     */
    @SuppressWarnings("unchecked")
    private List<? extends CfdiPartidaDto> findCfdiPartidas(List<CuentaPorPagarDto> cuentas) {
        if ("CfdiRecibido".equals(cuentas.get(0).getOrigen())) {
            List<Integer> ids = new ArrayList<>();
            for (CuentaPorPagarDto cuenta : cuentas) ids.add(cuenta.getEgresoId());
            List<Filter> filtros = FilterFactory.toList(FilterFactory.in("e.egreso_id", ids));
            List<Order> ordenes = Order.toList(Order.asc("p.nombre"), Order.asc("egr.fechaExpedicion"), Order.asc("e.descripcion"));
            return getDataService().queryEgresosOrdenados(filtros, ordenes, -1, -1);
        } else {
            List<Integer> ids = new ArrayList<>();
            for (CuentaPorPagarDto cuenta : cuentas) ids.addAll(getDataService().getIngresoIdsByCuenta(cuenta.getId()));
            List<Filter> filtros = FilterFactory.toList(FilterFactory.in("e.ingreso_id", ids));
            List<Order> ordenes = Order.toList(Order.asc("p.nombre"), Order.asc("ing.fechaExpedicion"), Order.asc("e.descripcion"));
            return getDataService().queryIngresosOrdenados(filtros, ordenes, -1, -1);
        }
    }

    /**
     * Builds an .xlsx reconciliation sheet for the chosen year and period from the report
     * service's JSON and opens it. Each account fills one block of rows: account data in columns 0
     * to 4, its liability póliza lines in 5 to 11, its payments in 12 to 19.
     */
    final void exportarExcel() {
        int ajo = ((NamedObject) yearCombo.getSelectedItem()).getId();
        // The year combo's id -1 stands for all years, which this report rejects.
        if (ajo == -1) throw new RuntimeException("El reporte no se puede generar para todos los años");
        Date[] rango = CofacUtils.getDateRange(yearCombo, periodCombo);

        // The JSON carries the company name and RFC used in the header and the
        // cuentas-contabilidad array read row by row below.
        JSONObject data = getReportService().getExcelReportData(rango[0], rango[1]);
        File file = null;
        try {
            // Temporary file removed when the JVM exits; creation failures are rethrown unchecked.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Workbook wb = ExcelUtils.createWorkbook(file);
        IndexedColorMap colorMap = ExcelUtils.createColorMap(wb);
        Font font = ExcelUtils.createFont(wb, null, 10, false, false);
        // Each style is created once per workbook and shared by all cells that use it.
        Font fontRoja = ExcelUtils.createFont(wb, null, 10, false, false, IndexedColors.RED.getIndex());
        Font fontOrange = ExcelUtils.createFont(wb, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font fontPuke = ExcelUtils.createFont(wb, null, 10, false, false, IndexedColors.PINK.getIndex());
        Font fontBold = ExcelUtils.createFont(wb, null, 10, true, false);

        CellStyle contenido = wb.createCellStyle();
        contenido.setFont(font);

        CellStyle contenidoRojo = wb.createCellStyle();
        contenidoRojo.setFont(fontRoja);

        CellStyle contenidoOranged = wb.createCellStyle();
        contenidoOranged.setFont(fontOrange);

        CellStyle contenidoPuke = wb.createCellStyle();
        contenidoPuke.setFont(fontPuke);

        CellStyle contenidoCentrado = wb.createCellStyle();
        contenidoCentrado.setFont(font);
        contenidoCentrado.setAlignment(HorizontalAlignment.CENTER);

        CellStyle etiqueta = wb.createCellStyle();
        etiqueta.setFont(fontBold);

        CellStyle etiquetaCentrada = wb.createCellStyle();
        etiquetaCentrada.setFont(fontBold);
        etiquetaCentrada.setAlignment(HorizontalAlignment.CENTER);

        CellStyle etiquetaAzul = wb.createCellStyle();
        etiquetaAzul.setFont(fontBold);
        etiquetaAzul.setAlignment(HorizontalAlignment.CENTER);
        XSSFCellStyle xssfCellStyle1 = (XSSFCellStyle) etiquetaAzul;
        xssfCellStyle1.setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), colorMap));
        etiquetaAzul.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle etiquetaOro = wb.createCellStyle();
        etiquetaOro.setFont(fontBold);
        etiquetaOro.setAlignment(HorizontalAlignment.CENTER);
        XSSFCellStyle xssfCellStyle2 = (XSSFCellStyle) etiquetaOro;
        xssfCellStyle2.setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), colorMap));
        etiquetaOro.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // The numbers 14, 1 and 4 are POI's built-in format indexes for a short date, a whole
        // number and a two-decimal number with thousands separators.
        CellStyle montoFecha = wb.createCellStyle();
        montoFecha.setFont(font);
        montoFecha.setDataFormat((short) 14);

        CellStyle montoInt = wb.createCellStyle();
        montoInt.setFont(font);
        montoInt.setDataFormat((short) 1);

        CellStyle montoDecimal = wb.createCellStyle();
        montoDecimal.setFont(font);
        montoDecimal.setDataFormat((short) 4);

        CellStyle montoDecimalRojo = wb.createCellStyle();
        montoDecimalRojo.setFont(fontRoja);
        montoDecimalRojo.setDataFormat((short) 4);

        CellStyle montoDecimalNaranja = wb.createCellStyle();
        montoDecimalNaranja.setFont(fontOrange);
        montoDecimalNaranja.setDataFormat((short) 4);

        CellStyle montoDecimalPuke = wb.createCellStyle();
        montoDecimalPuke.setFont(fontPuke);
        montoDecimalPuke.setDataFormat((short) 4);

        // Rows 0 and 1 hold company, RFC, year id and period name; row 4 holds the three section
        // titles, each merged across its section's columns.
        Sheet sheet = ExcelUtils.createSheet(wb, "Hoja 1");
        Row row = ExcelUtils.createRow(sheet, 0);
        ExcelUtils.setCell(row, 1, "Empresa", etiqueta);
        ExcelUtils.setCell(row, 2, data.getString("empresa"), contenido);
        ExcelUtils.setCell(row, 5, "Año", etiqueta);
        ExcelUtils.setCell(row, 6, ajo, contenido);
        row = ExcelUtils.createRow(sheet, 1);
        ExcelUtils.setCell(row, 1, "RFC", etiqueta);
        ExcelUtils.setCell(row, 2, data.getString("rfc"), contenido);
        ExcelUtils.setCell(row, 5, "Periodo", etiqueta);
        ExcelUtils.setCell(row, 6, ((NamedObject) periodCombo.getSelectedItem()).getName(), contenido);
        row = ExcelUtils.createRow(sheet, 4);
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeOf(4, 0, 4, 4)));
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeOf(4, 5, 4, 11)));
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeOf(4, 12, 4, 19)));
        ExcelUtils.setCell(row, 0, "Información de la Cuenta por Pagar", etiquetaCentrada);
        ExcelUtils.setCell(row, 5, "Información de la Póliza de Pasivo", etiquetaAzul);
        ExcelUtils.setCell(row, 12, "Información de los Pagos Realizados", etiquetaOro);
        // Column cursor for the current row: getAndIncrement writes and advances, and it goes back
        // to 0 for each account.
        AtomicInteger cont = new AtomicInteger(0);

        row = ExcelUtils.createRow(sheet, 5);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Beneficiario", etiquetaCentrada);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Fecha", etiquetaCentrada);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Concepto", etiquetaCentrada);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Total", etiquetaCentrada);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Moneda", etiquetaCentrada);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Ejercicio", etiquetaAzul);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Periodo", etiquetaAzul);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Número", etiquetaAzul);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Monto", etiquetaAzul);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Cuenta", etiquetaAzul);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Nombre", etiquetaAzul);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Referencia", etiquetaAzul);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Pago", etiquetaOro);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "ISR Ded", etiquetaOro);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "ISR No Ded", etiquetaOro);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Forma", etiquetaOro);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Aplica Para", etiquetaOro);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Deducible", etiquetaOro);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Concepto", etiquetaOro);
        ExcelUtils.setCell(row, cont.getAndIncrement(), "Comentarios", etiquetaOro);

        // Account rows start at row 6, under the column headers in row 5.
        JSONArray array = data.getJSONArray("cuentas-contabilidad");
        int length = array.length();
        // Next free row; after each account it moves down by the larger of the póliza entry count
        // and the payment count, at least 1: three entries and two payments take three rows.
        int fila = 6;

        for (int x = 0; x < length; x++) {
            JSONObject json = array.getJSONObject(x);
            row = ExcelUtils.createRow(sheet, fila);
            cont.set(0);
            final BigDecimal totPolDeducible = json.getBigDecimal("totPolDeducible");
            final BigDecimal totPolNoDeducible = json.getBigDecimal("totPolNoDeducible");
            final BigDecimal totPagoDeducible = json.getBigDecimal("totPagoDeducible");
            final BigDecimal totPagoNoDeducible = json.getBigDecimal("totPagoNoDeducible");

            // Accounts whose poliza totals differ from their payments are highlighted in red
            CellStyle monedaStyle = contenido;
            CellStyle montoStyle = montoDecimal;
            if (NumericUtils.ne(totPolDeducible, totPagoDeducible) || NumericUtils.ne(totPolNoDeducible, totPagoNoDeducible)) {
                monedaStyle = contenidoRojo;
                montoStyle = montoDecimalRojo;
            }

            ExcelUtils.setCell(row, cont.getAndIncrement(), json.optString("beneficiario"), contenido);
            ExcelUtils.setCell(row, cont.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, json.getString("fecha")), montoFecha);
            ExcelUtils.setCell(row, cont.getAndIncrement(), json.getString("concepto"), contenido);
            ExcelUtils.setCell(row, cont.getAndIncrement(), json.getBigDecimal("total"), montoDecimal);
            ExcelUtils.setCell(row, cont.getAndIncrement(), json.optString("moneda"), contenido);
            JSONObject movimientos = json.optJSONObject("asientos");
            JSONObject pagos = json.optJSONObject("pagos");

            // With a liability póliza, ejercicio, periodo and número fill columns 5 to 7 and cont
            // stops at 8; each entry of asientos then takes its own row from the account's first
            // row down, writing monto, the entry key as account, its name and references in
            // columns 8 to 11 without moving cont.
            if (movimientos != null) {
                ExcelUtils.setCell(row, cont.getAndIncrement(), json.getInt("pEjercicio"), montoInt);
                ExcelUtils.setCell(row, cont.getAndIncrement(), json.getInt("pPeriodo"), montoInt);
                ExcelUtils.setCell(row, cont.getAndIncrement(), json.getInt("pNumero"), montoInt);
                int idx = 0;

                for (String aKey : movimientos.keySet()) {
                    final JSONObject movimiento = movimientos.getJSONObject(aKey);

                    Row r = ExcelUtils.createRow(sheet, fila + idx);
                    ExcelUtils.setCell(r, cont.get(), movimiento.getBigDecimal("monto"), montoStyle);
                    ExcelUtils.setCell(r, cont.get() + 1, aKey, monedaStyle);
                    ExcelUtils.setCell(r, cont.get() + 2, movimiento.getString("nombre"), monedaStyle);

                    // Blank references are dropped and duplicates removed: A-1, empty, A-1, B-2
                    // becomes A-1, B-2.
                    List<String> ref = new ArrayList<>();
                    JSONArray refArray = movimiento.getJSONArray("ref");
                    for (int y = 0; y < refArray.length(); y++) {
                        if (refArray.getString(y).length() > 0) {
                            ref.add(refArray.getString(y));
                        }
                    }
                    ExcelUtils.setCell(r, cont.get() + 3, ref.stream().distinct().collect(Collectors.joining(", ")), monedaStyle);
                    idx++;
                }
            } else {
                // Without a póliza the three header cells are skipped, leaving cont at 8 as in the
                // other branch.
                cont.set(cont.get() + 3);
            }

            // Payments start at tmp plus 4, column 12 in both branches, one row per payment from
            // the account's first row; the pagos object is read by the keys 0, 1, and so on up to
            // its length.
            if (pagos != null) {
                int tmp = cont.get();

                for (int y = 0; y < pagos.length(); y++) {
                    JSONObject pago = pagos.getJSONObject(Integer.toString(y));
                    cont.set(tmp + 4);
                    Row r = ExcelUtils.createRow(sheet, fila + y);
                    ExcelUtils.setCell(r, cont.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, pago.getString("fecha")), montoFecha);
                    ExcelUtils.setCell(r, cont.getAndIncrement(), pago.getBigDecimal("isrDeducible"), montoStyle);
                    ExcelUtils.setCell(r, cont.getAndIncrement(), pago.getBigDecimal("isrNoDeducible"), montoStyle);
                    ExcelUtils.setCell(r, cont.getAndIncrement(), pago.getString("formaPago"), contenido);
                    ExcelUtils.setCell(r, cont.getAndIncrement(), pago.getString("aplicaPara"), contenido);
                    ExcelUtils.setCell(r, cont.getAndIncrement(), pago.getString("deducible"), contenido);
                    ExcelUtils.setCell(r, cont.getAndIncrement(), pago.getString("concepto"), contenido);
                    ExcelUtils.setCell(r, cont.getAndIncrement(), pago.optString("comentarios"), contenido);
                }
            }

            // Each account takes as many rows as its longest list of entries or payments
            fila += Math.max((movimientos != null ? movimientos.length() : 1), (pagos != null ? pagos.length() : 1));
        }

        // The workbook is written to the temp file, the stream is closed quietly in every case,
        // and the file is then handed to GuiUtils.openFile.
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            wb.write(stream);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
        GuiUtils.openFile(file);
    }

}
