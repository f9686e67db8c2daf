/*
 * Lists accounts receivable in a paged table and drives the work done on them: editing, deleting,
 * posting journal entries (pólizas), recording collections and stamping payment CFDI. Rows come
 * from the query service, filtered by the year, period and status combos plus the side-panel text
 * filters; any change to a filter calls reset(). Most actions read the current selection, load the
 * linked sale or CFDI with its taxes and lines, open a dialog, and on success re-fetch each
 * affected row by id so the table shows stored values. Two pieces of state are shared:
 * reportContext, created in initContext, and the lazily loaded aplicaciones list, and clearCache
 * resets both. Collection actions build their dialog input through buildCobroData, which returns a
 * positional array that the callers unpack by index.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.catalogos.sat.FormaPago;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.catalogos.sat.MetodoPago;
import com.belnovio.cofac.components.columns.QueryColumn;
import com.belnovio.cofac.components.filters.FilterInput;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesIva;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dialogs.EmpresaTableDialog;
import com.belnovio.cofac.dialogs.StamperSelectionDialog;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.gui.modules.DeleteAction;
import com.belnovio.cofac.gui.modules.EditAction;
import com.belnovio.cofac.gui.modules.PojoTablePanel;
import com.belnovio.cofac.gui.modules.ReloadAction;
import com.belnovio.cofac.gui.modules.ToggleSidePanelAction;
import com.belnovio.cofac.cobro.ui.BulkCollectionDialog;
import com.belnovio.cofac.cobro.ui.CobroDialog;
import com.belnovio.cofac.cobro.ui.CobroFactorajeDialog;
import com.belnovio.cofac.gui.modules.bancos.dialogs.CuentaPorCobrarDialog;
import com.belnovio.cofac.cobro.ui.DiscountApplyDialog;
import com.belnovio.cofac.cobro.ui.DiscountDetailDialog;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.assetdisposal.dialog.PolizaViewDialog;
import com.belnovio.cofac.dialogs2.IngresoPartidasReport;
import com.belnovio.cofac.cfdi.payment.PaymentComplementPanel;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PagoCfdiBuilder;
import com.belnovio.cofac.accounting2.PolizaMovementBuilder;
import com.belnovio.cofac.helpers.PolizaPrinter;
import com.belnovio.cofac.accounting2.PolizaTemplate;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.reports.definitions.PolizaReport;
import com.belnovio.cofac.reports.services.ReportService;
import com.belnovio.cofac.services.QueryService;
import com.belnovio.cofac.services.UpdateService;
import com.belnovio.cofac.util.PeriodComboUtils;
import com.belnovio.cofac.util.comparators.FormaPagoComparator;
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
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Implements PropertyChangeListener because every filter property in createFilters is built with
 * this panel as its listener. Any property change from those filters reloads the table through
 * reset(), whatever property changed.
 */
public class CuentaPorCobrarPanel extends PojoTablePanel<CuentaPorCobrarDto> implements PropertyChangeListener {

    /**
     * Catalog cache built in initContext and passed to the collection dialogs and the payment CFDI
     * builder. It stays null until initContext runs, so clearCache and the cobro actions depend on
     * initContext having run first.
     */
    CatalogoCache reportContext;
    JComboBox yearCombo;
    JComboBox periodCombo;
    JComboBox statusCombo;
    /**
     * Values returned by fetchAplicaPara, loaded at most once by loadAplicaciones until clearCache
     * sets the field back to null. When it holds exactly one value, new collections preselect it;
     * otherwise the choice is left empty.
     */
    List<String> aplicaciones;

    public CuentaPorCobrarPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Bancos » Cuentas por Cobrar";
    }

    @Override
    public String getDescription() {
        return "Muestra y administra las cuentas por cobrar, pendientes y terminadas";
    }

    /**
     * Builds the toolbar and the three period and status combos. The shared item listener is
     * attached only after the combos are filled and given their first selection, so those setup
     * calls don't reach it. The póliza button appears only when the session has the accounting
     * module.
     */
    @Override
    protected JPanel buildButtonPanel(JPanel createButtonPanel) {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();
        statusCombo = GuiUtils.createAutocompletionComboBox();
        PeriodComboUtils.fillYears(yearCombo, true);
        yearCombo.setSelectedIndex(0);
        PeriodComboUtils.fillPeriods(periodCombo, true);
        // The numeric ids 0 to 5, not the list positions, pick the status branch in
        // buildQueryFilters. A new option or a new order must keep each id matched to its label
        // there.
        statusCombo.addItem(new NamedObject(0, "Todas"));
        statusCombo.addItem(new NamedObject(1, "Vigentes"));
        statusCombo.addItem(new NamedObject(2, "Pendientes"));
        statusCombo.addItem(new NamedObject(3, "Cobradas"));
        statusCombo.addItem(new NamedObject(4, "Canceladas"));
        statusCombo.addItem(new NamedObject(5, "Por Contabilizar"));
        // Index 2 is "Pendientes", so the table first opens showing only accounts that are still
        // open: por cobrar, abonada or por descontar.
        statusCombo.setSelectedIndex(2);
        JPanel selectionPeriodPanel = new JPanel(new MigLayout("insets 0"));
        selectionPeriodPanel.add(GuiUtils.createBoldLabel("Año"));
        selectionPeriodPanel.add(GuiUtils.createBoldLabel("Periodo"));
        selectionPeriodPanel.add(GuiUtils.createBoldLabel("Status"), "wrap");
        selectionPeriodPanel.add(yearCombo);
        selectionPeriodPanel.add(periodCombo);
        selectionPeriodPanel.add(statusCombo);
        JPanel buttonMainPanel = new JPanel(new MigLayout("insets 0"));
        buttonMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReloadAction(this))));
        buttonMainPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonMainPanel.add(selectionPeriodPanel);
        buttonMainPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditAction(this))));
        buttonMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        if (getSession().getModulos().isContabilidad()) {
            buttonMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PolizasAction(this))));
        }
        buttonMainPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EliminarAction(this))));
        buttonMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CobrarAction(this))));
        buttonMainPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        buttonMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImprimirAction(this))));
        buttonMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarAction(this))));
        buttonMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DescuentosAction(this))));
        // Empty label that takes the remaining width, pushing the side-panel toggle to the far
        // right of the toolbar.
        buttonMainPanel.add(new JLabel(), "width 100%");
        buttonMainPanel.add(GuiUtils.reporteForm(new JToggleButton(new ToggleSidePanelAction(this,
                (JSplitPane) getSplitPane(), getMainPanel(), getSidePanel()))));
        // A single RowColorer instance is registered on all three combos, so a change in year,
        // period or status reaches the same listener.
        RowColorer com1 = new RowColorer(this);
        yearCombo.addItemListener(com1);
        periodCombo.addItemListener(com1);
        statusCombo.addItemListener(com1);
        return buttonMainPanel;
    }

    /**
     * Puts the "show cobros" button into its own panel and hands that panel to the base class,
     * which builds the rest of the side panel around it.
     */
    @Override
    protected JPanel buildSidePanel(JPanel createSidePanel) {
        JPanel sideMainPanel = new JPanel(new MigLayout("insets 0"));
        sideMainPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowCobrosAction(this))));
        return super.buildSidePanel(sideMainPanel);
    }

    /**
     * Each column ties a DTO property to the query field used for it on the server. The table
     * alias prefixes are cli for the client, e for the account, ing for the CFDI and v for the
     * sale. The sale and accounting columns depend on the session modules, so column positions
     * after the first few vary from one session to another.
     */
    @Override
    protected PojoTable createTable() {
        List<PojoColumn> columns = new ArrayList<>();
        columns.add(new QueryColumn("clienteNombre", "Cliente", "Nombre del cliente").withQueryField("cli.nombre"));
        columns.add(new QueryColumn("clienteRfc", "RFC", "RFC del cliente").withQueryField("cli.rfc"));
        columns.add(new QueryColumn("fecha", "Fecha", "Fecha de la cuenta por cobrar", FormatUtils.SimpleDateFormat).withQueryField("e.fecha"));
        columns.add(new QueryColumn("concepto", "Concepto", "Descripción del concepto de la cuenta por cobrar").withQueryField("e.concepto"));
        columns.add(new QueryColumn("total", "Total", "Importe total indicado en el cfdi que ampara ésta cuenta", FormatUtils.MillionFormatSixDigits).withQueryField("e.total"));
        columns.add(new QueryColumn("pagado", "Cob/Desc", "Importe total cobrado o descontado", FormatUtils.MillionFormatSixDigits).withQueryField("e.pagado"));
        columns.add(new QueryColumn("saldo", "Saldo", "Saldo actual de la CxC", FormatUtils.MillionFormatSixDigits).withQueryField("e.pagado"));
        columns.add(new QueryColumn("moneda", "Moneda", "Moneda de la cuenta").withQueryField("ing.moneda"));
        columns.add(new QueryColumn("tipoCambio", "T.C.", "Tipo de cambio de la cuenta", FormatUtils.MillionFormatSixDigits).withQueryField("ing.tipocambio"));
        columns.add(new QueryColumn("status", "Status", "Status de la cuenta por cobrar").withQueryField("e.status"));
        columns.add(new QueryColumn("totalMxn", "Total MXN", "Total de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits).withQueryField("e.totalmxn"));
        columns.add(new QueryColumn("pagadoMxn", "Cob/Desc MXN", "Total cobrado o descontado de la cuenta en pesos mexicanos", FormatUtils.MillionFormatSixDigits).withQueryField("e.pagadomxn"));
        columns.add(new QueryColumn("ingresoTipoComprobante", "Tipo", "Tipo de comprobante del CFDI que ampara la cuenta").withQueryField("ing.tipocomprobante"));
        columns.add(new QueryColumn("ingresoMetodoPago", "Tipo", "Método de pago del CFDI que ampara la cuenta").withQueryField("ing.metodopago"));
        columns.add(new QueryColumn("ingresoUuid", "UUID", "Folio fiscal indicado en el CFDI que ampara ésta cuenta").withQueryField("ing.uuid"));
        columns.add(new QueryColumn("ingresoSerieFolio", "Folio", "Folio indicado en el CFDI que ampara ésta cuenta").withQueryField("ing.folio"));
        if (getSession().getModulos().isVentas()) {
            columns.add(new QueryColumn("ventaFolio", "Ticket", "Número de ticket o folio").withQueryField("v.folio"));
        }
        columns.add(new QueryColumn("comentarios", "Comentarios").withQueryField("e.comentarios"));
        if (getSession().getModulos().isContabilidad()) {
            columns.add(new QueryColumn("polizaPasivo", "Pasivo", "Indica la póliza de pasivo para esta cuenta").withQueryField("e.polizapasivo_id"));
            columns.add(new QueryColumn("polizaCancelacion", "Cancelación", "Indica la póliza de inversión del pasivo para ésta cuenta").withQueryField("e.polizacancelacion_id"));
        }
        PojoTable pojoTable = new PojoTable(CuentaPorCobrarDto.class,
                columns.toArray(new PojoColumn[columns.size()]), false, true);
        // Column 2 is always "fecha", because the first three columns are added with no module
        // condition. The list therefore opens sorted by date, newest first.
        pojoTable.getPojoModel().addSort(2, PojoTableModel.SORT_DIR.DESC);
        // Header label that starts at "0". The selection listener given the same label updates it
        // whenever the selected rows change.
        LabelWithValueHeaderLabel sumaSeleccionado = new LabelWithValueHeaderLabel("Total Seleccionado:", "0");
        pojoTable.addHeaderLabel(sumaSeleccionado);
        pojoTable.getSelectionModel().addListSelectionListener(new TotalSelectionListener(this, sumaSeleccionado));
        Color AMARILLO = new Color(0xF5DA81);
        Color GRIS = new Color(0xFFFF99);
        Color AZUL = new Color(0xFF9999);
        Color FUCSIA = new Color(0xCCFFCC);
        Color VERDE = new Color(0x66FF66);
        // The cell colorer gets the table and five colors. The local variable names don't describe
        // the hex values they hold.
        pojoTable.setCellColorer(new CuentaCellColorer(this, pojoTable, AMARILLO,
                GRIS, AZUL, FUCSIA, VERDE));
        return pojoTable;
    }

    @Override
    public void initContext() {
        // The cache is built before delegating to the base class, so it already exists when the
        // base initialization goes on.
        reportContext = new CatalogoCache(getConfigService(), getQueryService(), getUpdateService(), getSessionInfo());
        super.initContext();
    }

    @Override
    protected void clearCache() {
        // Clearing aplicaciones makes the next collection action call fetchAplicaPara again.
        // invalidate() drops the cached catalogs held by reportContext.
        aplicaciones = null;
        reportContext.invalidate();
        super.clearCache();
    }

    @Override
    protected List<FilterInput> createFilters() {
        List<FilterInput> inputs = new ArrayList<>();
        inputs.add(new FilterInput("Cliente", new TextFilterProperty("cli.nombre", this)));
        inputs.add(new FilterInput("RFC", new TextFilterProperty("cli.rfc", this)));
        inputs.add(new FilterInput("Concepto", new TextFilterProperty("e.concepto", this)));
        inputs.add(new FilterInput("Fecha", new RangeDateFilterProperty("e.fecha", this, 1)));
        inputs.add(new FilterInput("Serie", new TextFilterProperty("ing.serie", this)));
        inputs.add(new FilterInput("Folio", new TextFilterProperty("ing.folio", this)));
        inputs.add(new FilterInput("UUID", new TextFilterProperty("ing.uuid", this)));
        if (getSession().getModulos().isVentas()) {
            inputs.add(new FilterInput("Ticket", new TextFilterProperty("ven.folio", this)));
        }
        return inputs;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        reset();
    }

    @Override
    protected List<Filter> buildQueryFilters() {
        List<Filter> filters = super.buildQueryFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        CofacUtils.addFilters(filters, PeriodComboUtils.buildPeriodFilters(yearCombo, periodCombo, "e.fecha"));
        NamedObject status = (NamedObject) statusCombo.getSelectedItem();
        if (status.getId() > 0) {
            if (status.getId() == 1) {
                filters.add(FilterFactory.not_eq("e.status", "Cancelada"));
            } else if (status.getId() == 2) {
                // "Pendientes" covers three stored statuses: Por Cobrar, Abonada and Por
                // Descontar.
                filters.add(FilterFactory.in("e.status", new Object[]{"Por Cobrar", "Abonada", "Por Descontar"}));
            } else if (status.getId() == 3) {
                filters.add(FilterFactory.eq("e.status", "Cobrada"));
            } else if (status.getId() == 4) {
                filters.add(FilterFactory.eq("e.status", "Cancelada"));
            } else if (status.getId() == 5) {
                filters.add(FilterFactory.not_eq("e.status", "Cancelada"));
                filters.add(FilterFactory.isNul("e.polizapasivo_id"));
            }
        }
        return filters;
    }

    @Override
    protected int countRows(List<Filter> filters) {
        // Row count for the pager, using the same filter list that loadRows receives.
        return getQueryService().countCuentasPorCobrar(filters);
    }

    @Override
    protected List<CuentaPorCobrarDto> loadRows(List<Filter> filters, List<Order> orders, int rowIndex, int rowCount) {
        // Loads one page of accounts for the current filters and sort order from the query
        // service.
        return getQueryService().findCuentasPorCobrar(filters, orders, rowCount, rowIndex);
    }

    /**
     * Fetches the aplicaciones list only when the cache is empty, so repeated collection actions
     * reuse a single fetch.
     */
    private void loadAplicaciones() {
        if (aplicaciones == null) {
            aplicaciones = fetchAplicaPara();
        }
    }

    @Override
    protected void editCuenta() {
        final CuentaPorCobrarDto cuenta = getSelectedRow();
        CuentaPorCobrarDialog cuentaDialog = new CuentaPorCobrarDialog(getWindow(), getUpdateService());
        cuentaDialog.setHeaderTitle("Modificar Cuenta por Cobrar");
        if (cuentaDialog.edit(cuenta)) {
            CuentaPorCobrarDto updated = getQueryService().getCuentaPorCobrar(FilterBuilder.byId(cuenta.getId()));
            getTable().getPojoModel().updatePojo(updated);
        }
    }

    @Override
    protected void deleteSelected() {
        if (JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar las cuentas seleccionadas?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        for (CuentaPorCobrarDto row : (List<CuentaPorCobrarDto>) getSelectedRows()) {
            getUpdateService().deleteCuentaPorCobrar(row.getId());
            getTable().getPojoModel().deletePojo(row);
        }
    }

    /**
     * Creates one liability póliza per selected account, oldest first. Each draft holds movements
     * for the tax bases, discounts, taxes, customer total and exchange difference, and is opened
     * in PolizaEditor. Saving refreshes that row and moves to the next account. Cancelling stops
     * the loop, but pólizas already saved for earlier accounts are kept.
     */
    final void generatePolizas() {
        final String conseNumPoliza = getQueryService().getStringConfig("__031__");
        // The configured numbering mode must be exactly "Ejercicio" or "Periodo", or Assert throws
        // IllegalArgumentException with the given message. A null value fails at equals() before
        // the assert runs.
        Assert.isTrue(conseNumPoliza.equals("Ejercicio") || conseNumPoliza.equals("Periodo"),
                "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
        List<CuentaPorCobrarDto> rows = getSelectedRows();
        // Sorts the selection list in place by date, so pólizas are proposed in date order and the
        // "Cuenta i de n" header follows that order.
        rows.sort((o1, o2) -> o1.getFecha().compareTo(o2.getFecha()));
        // These three settings are read once per run and apply to every account. The first
        // controls whether retentions become póliza movements. The second controls whether a
        // foreign-currency total is converted to pesos. The third supplies the JSON template for
        // concepts.
        boolean impuestosEnPoliza = getQueryService().getBooleanConfig("__038__");
        boolean totalEnPesos = getQueryService().getBooleanConfig("__140__");
        JSONObject conceptoPoliza = getConfigService().getJsonConfig("__157__");
        PolizaTemplate conceptoTemplate = new PolizaTemplate(conceptoPoliza, "Cuenta Por Cobrar");
        for (int i = 0; i < rows.size(); i++) {
            CuentaPorCobrarDto cuenta = rows.get(i);
            // The payment forms, active ledger accounts and client account map are queried again
            // for every account in the loop. Only the client map actually depends on the account.
            List formas = getQueryService().getFormasPago();
            Collections.sort(formas, new FormaPagoComparator());
            List cuentas = getQueryService().findCuentasContables(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), Order.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
            // Account mapping rows are limited to tipopoliza 3 and agrupacion "cxc", and cover
            // either this client or rows with no persona. The resulting map goes to every builder
            // call along with the variable name, such as "__Total__".
            Map clientes = PolizaMovementBuilder.mapCuentas(getQueryService().findPersonaCuentasContables(FilterFactory.toList(new Filter[]{FilterFactory.or(FilterFactory.eq("e.persona_id", Integer.valueOf(cuenta.getClienteId())), new Filter[]{FilterFactory.isNul("e.persona_id")}), FilterFactory.eq("e.tipopoliza", Integer.valueOf(3)), FilterFactory.eq("e.agrupacion", "cxc")}), (List) null, -1, -1));
            List<PolizaMovimientoDto> partidas = new ArrayList<>();
            // Whether the account counts as domestic currency is decided from both the currency
            // and the exchange rate. The result picks the conversion and exchange-difference paths
            // below.
            boolean cxcEnMxn = CofacUtils.isMonedaNacional(cuenta.getMoneda(), cuenta.getTipoCambio());
            // Accounts backed by a sale always stay as income. Only a CFDI whose tipo de
            // comprobante is "egreso" switches to the reversed cargo and abono layout.
            boolean esIngreso = true;
            String leyenda = StringUtils.trimToNull(cuenta.getIngresoSerieFolio()) != null ? cuenta.getIngresoSerieFolio() : cuenta.getIngresoSerieFolio();
            BigDecimal docSubtotal = cuenta.getDocSubtotal();
            BigDecimal docDescuento = cuenta.getDocDescuento();
            BigDecimal docTotal = cuenta.getDocTotal();
            List<CfdiImpuestoDto> impuestosDoc;
            List<PartidaIngresoDto> partidasDoc;
            // Sale-backed accounts take their taxes and lines from the sale and its products, and
            // the description becomes "Ticket " plus the sale folio. Other accounts parse the
            // taxes stored on the CFDI and load its lines.
            if (cuenta.getVentaId() > 0) {
                VentaDto venta = getQueryService()
                        .getVenta(FilterBuilder.byId(cuenta.getVentaId()));
                List<ProductoVentaDto> articulos = getQueryService().findProductosVenta(FilterBuilder.byField("e.venta_id", Integer.valueOf(cuenta.getVentaId())), (List) null, -1, -1);
                leyenda = "Ticket " + venta.getFolio();
                impuestosDoc = CfdiTaxUtils.impuestosVenta(venta);
                partidasDoc = CofacUtils.toPartidas(articulos);
            } else {
                esIngreso = !"egreso".equals(cuenta.getIngresoTipoComprobante());
                impuestosDoc = CfdiTaxUtils.parseImpuestos(getQueryService().getIngreso(FilterBuilder.byId(cuenta.getIngresoId())).getImpuestos());
                partidasDoc = getQueryService().findPartidasIngreso(FilterBuilder.byField("e.ingreso_id", Integer.valueOf(cuenta.getIngresoId())), (List) null, -1, -1);
            }
            // Splits the document subtotal and discount into general-rate, northern-border,
            // zero-rate and exempt buckets. The movement blocks below post one movement for each
            // bucket that is above zero.
            BasesIva basesIva = CfdiTaxUtils.basesIva(docSubtotal, docDescuento, impuestosDoc, partidasDoc);
            List<CfdiImpuestoDto> impuestos = new ArrayList<>();
            // When retentions are left out of the póliza, each retention is added back to the
            // customer total so the entry still balances. Example: subtotal 1000, IVA 160 and
            // retention 100 give a total of 1060. The customer cargo becomes 1160, which matches
            // the abonos of 1000 and 160.
            if (!impuestosEnPoliza) {
                for (CfdiImpuestoDto impuesto : impuestosDoc) {
                    if ("Traslado".equals(impuesto.getTipo())) {
                        impuestos.add(impuesto);
                    } else if ("Retension".equals(impuesto.getTipo())) {
                        docTotal = NumericUtils.bgAdd(docTotal, impuesto.getValor());
                    }
                }
            }
            // For a foreign-currency account, every base, discount and tax value is multiplied by
            // the rate and rounded, so those movements are in pesos. The tax objects are changed
            // in place. The customer total is converted only when the pesos-total setting is on;
            // otherwise it stays in the document currency.
            if (!cxcEnMxn) {
                basesIva.baseIvaGral = CofacUtils.round(NumericUtils.bgMuliply(basesIva.baseIvaGral, cuenta.getTipoCambio()));
                basesIva.baseIvaZfn = CofacUtils.round(NumericUtils.bgMuliply(basesIva.baseIvaZfn, cuenta.getTipoCambio()));
                basesIva.baseIvaCero = CofacUtils.round(NumericUtils.bgMuliply(basesIva.baseIvaCero, cuenta.getTipoCambio()));
                basesIva.baseIvaExento = CofacUtils.round(NumericUtils.bgMuliply(basesIva.baseIvaExento, cuenta.getTipoCambio()));
                basesIva.descIvaGral = CofacUtils.round(NumericUtils.bgMuliply(basesIva.descIvaGral, cuenta.getTipoCambio()));
                basesIva.descIvaZfn = CofacUtils.round(NumericUtils.bgMuliply(basesIva.descIvaZfn, cuenta.getTipoCambio()));
                basesIva.descIvaCero = CofacUtils.round(NumericUtils.bgMuliply(basesIva.descIvaCero, cuenta.getTipoCambio()));
                basesIva.descIvaExento = CofacUtils.round(NumericUtils.bgMuliply(basesIva.descIvaExento, cuenta.getTipoCambio()));
                if (totalEnPesos) {
                    docTotal = CofacUtils.round(NumericUtils.bgMuliply(docTotal, cuenta.getTipoCambio()));
                }
                for (CfdiImpuestoDto impuesto : impuestosDoc) {
                    impuesto.setValor(CofacUtils.round(NumericUtils.bgMuliply(impuesto.getValor(), cuenta.getTipoCambio())));
                }
            }
            // Running movement number. Each add uses ++secuencia, so movements are numbered 1 to n
            // in the order they are built.
            int secuencia = 0;
            // En un CFDI de egreso se invierten abonos y cargos
            if (esIngreso) {
                // Income layout: each base above zero is an abono under a "__Subtotal__" variable,
                // and each discount above zero is a cargo under a "__Descuento__" variable. The
                // last text argument is the prompt shown until an account is assigned.
                if (NumericUtils.gtZero(basesIva.baseIvaGral)) {
                    partidas.add(PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__", ++secuencia, leyenda,
                                    basesIva.baseIvaGral, "Doble clic para asignar cuenta de ingresos a la tasa general"));
                }
                if (NumericUtils.gtZero(basesIva.baseIvaZfn)) {
                    partidas.add(PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Zfn", ++secuencia, leyenda,
                                    basesIva.baseIvaZfn, "Doble clic para asignar cuenta de ingresos en la zona fronteriza norte"));
                }
                if (NumericUtils.gtZero(basesIva.baseIvaCero)) {
                    partidas.add(PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Cero", ++secuencia, leyenda,
                                    basesIva.baseIvaCero, "Doble clic para asignar cuenta de ingresos a la tasa cero"));
                }
                if (NumericUtils.gtZero(basesIva.baseIvaExento)) {
                    partidas.add(PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Exento", ++secuencia, leyenda,
                                    basesIva.baseIvaExento, "Doble clic para asignar cuenta de ingresos exentos"));
                }
                if (NumericUtils.gtZero(basesIva.descIvaGral)) {
                    partidas.add(PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__", ++secuencia, leyenda,
                                    basesIva.descIvaGral, "Doble clic para asignar cuenta de descuentos a la tasa general"));
                }
                if (NumericUtils.gtZero(basesIva.descIvaZfn)) {
                    partidas.add(PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Zfn", ++secuencia, leyenda,
                                    basesIva.descIvaZfn, "Doble clic para asignar cuenta de descuentos en la zona fronteriza norte"));
                }
                if (NumericUtils.gtZero(basesIva.descIvaCero)) {
                    partidas.add(PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Cero", ++secuencia, leyenda,
                                    basesIva.descIvaCero, "Doble clic para asignar cuenta de descuentos a la tasa cero"));
                }
                if (NumericUtils.gtZero(basesIva.descIvaExento)) {
                    partidas.add(PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Exento", ++secuencia, leyenda,
                                    basesIva.descIvaExento, "Doble clic para asignar cuenta de descuentos exentos"));
                }
            } else {
                // Egreso layout: the bases post as cargos under the discount variables and the
                // discount buckets post as abonos under the subtotal variables.
                if (NumericUtils.gtZero(basesIva.baseIvaGral)) {
                    partidas.add(PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__", ++secuencia, leyenda,
                                    basesIva.baseIvaGral, "Doble clic para asignar cuenta de descuentos a la tasa general"));
                }
                if (NumericUtils.gtZero(basesIva.baseIvaZfn)) {
                    partidas.add(PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Zfn", ++secuencia, leyenda,
                                    basesIva.baseIvaZfn, "Doble clic para asignar cuenta de descuentos en la zona fronteriza norte"));
                }
                if (NumericUtils.gtZero(basesIva.baseIvaCero)) {
                    partidas.add(PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Cero", ++secuencia, leyenda,
                                    basesIva.baseIvaCero, "Doble clic para asignar cuenta de descuentos a la tasa cero"));
                }
                if (NumericUtils.gtZero(basesIva.baseIvaExento)) {
                    partidas.add(PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Exento", ++secuencia, leyenda,
                                    basesIva.baseIvaExento, "Doble clic para asignar cuenta de descuentos exentos"));
                }
                if (NumericUtils.gtZero(basesIva.descIvaGral)) {
                    partidas.add(PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__", ++secuencia, leyenda,
                                    basesIva.descIvaGral, "Doble clic para asignar cuenta de ingresos a la tasa general"));
                }
                if (NumericUtils.gtZero(basesIva.descIvaZfn)) {
                    partidas.add(PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Zfn", ++secuencia, leyenda,
                                    basesIva.descIvaZfn, "Doble clic para asignar cuenta de ingresos en la zona fronteriza norte"));
                }
                if (NumericUtils.gtZero(basesIva.descIvaCero)) {
                    partidas.add(PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Cero", ++secuencia, leyenda,
                                    basesIva.descIvaCero, "Doble clic para asignar cuenta de ingresos a la tasa cero"));
                }
                if (NumericUtils.gtZero(basesIva.descIvaExento)) {
                    partidas.add(PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Exento", ++secuencia, leyenda,
                                    basesIva.descIvaExento, "Doble clic para asignar cuenta de ingresos exentos"));
                }
            }
            // Only taxes above zero are posted, with client id 0. Transfers (Traslado) are always
            // posted: an abono on income and a cargo on egreso. Retentions become movements only
            // when the retentions setting is on, and take the opposite side.
            for (CfdiImpuestoDto impuesto : impuestosDoc) {
                if (NumericUtils.gtZero(impuesto.getValor())) {
                    String impuestoTasa = PolizaMovementBuilder.variableImpuesto(impuesto.getSiglas(), impuesto.getTipo());
                    if ("Traslado".equals(impuesto.getTipo())) {
                        if (esIngreso) {
                            partidas.add(PolizaMovementBuilder
                                    .abono(clientes, cuenta.getId(), 0, impuestoTasa, ++secuencia, leyenda,
                                            impuesto.getValor(), "Doble clic para asignar cuenta de " + impuestoTasa + " por cobrar"));
                        } else {
                            partidas.add(PolizaMovementBuilder
                                    .cargo(clientes, cuenta.getId(), 0, impuestoTasa, ++secuencia, leyenda,
                                            impuesto.getValor(), "Doble clic para asignar cuenta de " + impuestoTasa + " por cobrar"));
                        }
                    } else if (impuestosEnPoliza && "Retension".equals(impuesto.getTipo())) {
                        if (esIngreso) {
                            partidas.add(PolizaMovementBuilder
                                    .cargo(clientes, cuenta.getId(), 0, impuestoTasa, ++secuencia, leyenda,
                                            impuesto.getValor(), "Doble clic para asignar cuenta de " + impuestoTasa));
                        } else {
                            partidas.add(PolizaMovementBuilder
                                    .abono(clientes, cuenta.getId(), 0, impuestoTasa, ++secuencia, leyenda,
                                            impuesto.getValor(), "Doble clic para asignar cuenta de " + impuestoTasa));
                        }
                    }
                }
            }
            // The customer total uses "__Total__" unless the account is foreign and not converted.
            // Then the variable carries the currency code, for example "__Total__USD", so it can
            // map to a separate client account in that currency.
            String variableTotal = "__Total__";
            String conceptoTotal = "Doble clic para asignar cuenta del cliente";
            if (!cxcEnMxn && !totalEnPesos) {
                variableTotal = "__Total__" + cuenta.getMoneda();
                conceptoTotal = "Doble clic para asignar cuenta del cliente en moneda " + cuenta.getMoneda();
            }
            // The customer total is a cargo on income and an abono on egreso, balancing the base
            // and tax movements posted above.
            if (esIngreso) {
                partidas.add(PolizaMovementBuilder
                        .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), variableTotal, ++secuencia, leyenda,
                                docTotal, conceptoTotal));
            } else {
                partidas.add(PolizaMovementBuilder
                        .abono(clientes, cuenta.getId(), cuenta.getClienteId(), variableTotal, ++secuencia, leyenda,
                                docTotal, conceptoTotal));
            }
            // When the total stays in foreign currency, the gap between its pesos value and the
            // foreign amount is posted to "__Diferencia__<moneda>". Example: 100 USD at 17.5 gives
            // 1750, so on income a cargo of 1650 sits next to the 100 cargo, matching abonos of
            // 1750. An equal value posts nothing.
            if (!cxcEnMxn && !totalEnPesos) {
                String cuentaDiferencia = "__Diferencia__" + cuenta.getMoneda();
                BigDecimal totalEnMxn = CofacUtils.round(NumericUtils.bgMuliply(docTotal, cuenta.getTipoCambio()));
                if (esIngreso) {
                    if (NumericUtils.gt(totalEnMxn, docTotal)) {
                        BigDecimal diferencia = NumericUtils.bgDel(totalEnMxn, docTotal);
                        partidas.add(PolizaMovementBuilder
                                .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), cuentaDiferencia, ++secuencia, leyenda,
                                        diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda()));
                    } else if (NumericUtils.lt(totalEnMxn, docTotal)) {
                        BigDecimal diferencia = NumericUtils.bgDel(docTotal, totalEnMxn);
                        partidas.add(PolizaMovementBuilder
                                .abono(clientes, cuenta.getId(), cuenta.getClienteId(), cuentaDiferencia, ++secuencia, leyenda,
                                        diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda()));
                    }
                } else {
                    if (NumericUtils.gt(totalEnMxn, docTotal)) {
                        BigDecimal diferencia = NumericUtils.bgDel(totalEnMxn, docTotal);
                        partidas.add(PolizaMovementBuilder
                                .abono(clientes, cuenta.getId(), cuenta.getClienteId(), cuentaDiferencia, ++secuencia, leyenda,
                                        diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda()));
                    } else if (NumericUtils.lt(totalEnMxn, docTotal)) {
                        BigDecimal diferencia = NumericUtils.bgDel(docTotal, totalEnMxn);
                        partidas.add(PolizaMovementBuilder
                                .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), cuentaDiferencia, ++secuencia, leyenda,
                                        diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda()));
                    }
                }
            }
            // Values for the concept template's placeholders. Month and day are two-digit strings,
            // the month name is upper-cased, and null comments become an empty string.
            LocalDate fechaCuenta = LocalDateUtils.toLocalDate(cuenta.getFecha());
            Map<String, Object> paramsPoliza = new HashMap<>();
            paramsPoliza.put("${CONT_RFC}", cuenta.getClienteRfc());
            paramsPoliza.put("${CONT_NOMBRE}", cuenta.getClienteNombre());
            paramsPoliza.put("${AÑO}", fechaCuenta.getYear());
            paramsPoliza.put("${MES}", FormatUtils.TwoDigitsFormat.format(fechaCuenta.getMonthValue()));
            paramsPoliza.put("${MES_LETRA}", StringUtils.upperCase(fechaCuenta.format(LocalDateUtils.StringMonthFormat)));
            paramsPoliza.put("${DIA}", FormatUtils.TwoDigitsFormat.format(fechaCuenta.getDayOfMonth()));
            paramsPoliza.put("${CONCEPTO}", cuenta.getConcepto());
            paramsPoliza.put("${FOLIO}", cuenta.getIngresoSerieFolio());
            paramsPoliza.put("${UUID}", cuenta.getIngresoUuid());
            paramsPoliza.put("${TIPO_COMP}", cuenta.getIngresoTipoComprobante());
            paramsPoliza.put("${COMENTARIOS}", StringUtils.trimToEmpty(cuenta.getComentarios()));
            // Draft header of type Diario (tipo 3) with zero exercise, period, number and totals,
            // and no payment method or currency. PolizaEditor receives it along with the numbering
            // mode.
            PolizaDto poliza = new PolizaDto();
            poliza.setFecha(cuenta.getFecha());
            poliza.setEjercicio(0);
            poliza.setPeriodo(0);
            poliza.setTipo(3);
            poliza.setTipoString("Diario");
            poliza.setNumero(0);
            poliza.setConcepto(conceptoTemplate.render(paramsPoliza));
            poliza.setTotalCargo(NumericUtils.ZERO);
            poliza.setTotalAbono(NumericUtils.ZERO);
            poliza.setClaveMetodo(null);
            poliza.setDescripcionMetodo(null);
            poliza.setCodigoMoneda(null);
            poliza.setDescripcionMoneda(null);
            poliza.setTipoCambio(null);
            // The same placeholder values are applied to every movement through the template, in
            // addition to the póliza concept.
            partidas.stream().forEach((mov) -> {
                conceptoTemplate.apply(mov, paramsPoliza);
            });
            // The editor receives only the lines of this one document.
            PolizaEditor polizaEditor = new PolizaEditor(getWindow(), getConfigService(), getQueryService(),
                    getUpdateService(), this.getEmpresaInfo(), conseNumPoliza, formas, cuentas, partidasDoc);
            // The title says liability for income and debt discount for egreso. Foreign accounts
            // add the currency and the rate, formatted to six decimals, to the header.
            if (esIngreso) {
                polizaEditor.setTitle("Creación de Póliza de Pasivo para " + cuenta.getConcepto());
                if (cxcEnMxn) {
                    polizaEditor.setHeaderTitle("Cuenta " + Integer.toString(i + 1) + " de " + Integer.toString(rows.size())
                            + ". Cliente: " + cuenta.getClienteNombre());
                } else {
                    polizaEditor.setHeaderTitle("Cuenta " + Integer.toString(i + 1) + " de " + Integer.toString(rows.size())
                            + ". Cliente: " + cuenta.getClienteNombre() + " (Moneda: " + cuenta.getMoneda() + ", TC: "
                            + FormatUtils.MillionFormatSixDigits.format(cuenta.getTipoCambio()) + ")");
                }
            } else {
                polizaEditor.setTitle("Creación de Póliza de Descuento de Deuda para " + cuenta.getConcepto());
                if (cxcEnMxn) {
                    polizaEditor.setHeaderTitle("Cuenta " + Integer.toString(i + 1) + " de " + Integer.toString(rows.size())
                            + ". Cliente: " + cuenta.getClienteNombre());
                } else {
                    polizaEditor.setHeaderTitle("Cuenta " + Integer.toString(i + 1) + " de " + Integer.toString(rows.size())
                            + ". Cliente: " + cuenta.getClienteNombre() + " (Moneda: " + cuenta.getMoneda() + ", TC: "
                            + FormatUtils.MillionFormatSixDigits.format(cuenta.getTipoCambio()) + ")");
                }
            }
            // editPoliza returns true once the póliza is saved. The row is then read again so its
            // póliza columns update. A false result ends the loop for the remaining selected
            // accounts.
            if (polizaEditor.editPoliza(PolizaOrigen.CxC, cuenta.getId(), poliza, partidas)) {
                CuentaPorCobrarDto updated = getQueryService().getCuentaPorCobrar(FilterBuilder.byId(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updated);
            } else {
                break;
            }
        }
        // Runs whether the loop finished or stopped early.
        SwingTableUtils.normalizeSelection((JTable) getTable());
    }

    /**
     * Builds a single liability póliza covering every selected account. Movements of the same
     * concept are merged through a map whose keys carry a group prefix, and the lists keep their
     * groups in the order ventas, impuestos, cliente. All accounts are laid out as income, with no
     * egreso reversal, and numbering happens only after all accounts are merged.
     */
    final void generateUnifiedPoliza() {
        final String conseNumPoliza = getQueryService().getStringConfig("__031__");
        Assert.isTrue(conseNumPoliza.equals("Ejercicio") || conseNumPoliza.equals("Periodo"),
                "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
        List<CuentaPorCobrarDto> rows = getSelectedRows();
        // Currency is taken from the first row, and an empty selection fails here with
        // IndexOutOfBoundsException. Any account in a different currency aborts before anything is
        // built. Domestic currency is tested here by the "MXN" code alone, not by
        // isMonedaNacional.
        String moneda = rows.get(0).getMoneda();
        boolean cxcEnMxn = "MXN".equals(moneda);
        for (CuentaPorCobrarDto cuenta : rows) {
            if (!moneda.equals(cuenta.getMoneda())) {
                throw new RuntimeException("La moneda debe ser la misma en todas las cuentas seleccionadas");
            }
        }
        // Sorting comes after the currency check and before the client map query below. The client
        // map and the header values therefore come from the earliest-dated account.
        rows.sort((o1, o2) -> o1.getFecha().compareTo(o2.getFecha()));
        boolean impuestosEnPoliza = getQueryService().getBooleanConfig("__038__");
        JSONObject conceptoPoliza = getConfigService().getJsonConfig("__157__");
        PolizaTemplate conceptoTemplate = new PolizaTemplate(conceptoPoliza, "Cuenta Por Cobrar");
        List formas = getQueryService().getFormasPago();
        Collections.sort(formas, new FormaPagoComparator());
        List cuentas = getQueryService().findCuentasContables(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), Order.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
        // The account map is built only for the first row's client, and every account in the
        // póliza is resolved against it.
        Map clientes = PolizaMovementBuilder.mapCuentas(getQueryService().findPersonaCuentasContables(FilterFactory.toList(new Filter[]{FilterFactory.or(FilterFactory.eq("e.persona_id", Integer.valueOf(rows.get(0).getClienteId())), new Filter[]{FilterFactory.isNul("e.persona_id")}), FilterFactory.eq("e.tipopoliza", Integer.valueOf(3)), FilterFactory.eq("e.agrupacion", "cxc")}), (List) null, -1, -1));
        // Lines of every document, handed to the editor so the unified póliza can show all of
        // them.
        List<PartidaIngresoDto> allArticulos = new ArrayList<>();
        // Movimientos acumulados por concepto para unificar todas las cuentas en una sola póliza
        Map<String, PolizaMovimientoDto> ventas = new HashMap<>();
        // These lists hold each merged movement once, in the order it first appears, while the map
        // finds it by key. Their concatenation sets the final order of movements.
        List<PolizaMovimientoDto> partidasVentas = new ArrayList<>();
        List<PolizaMovimientoDto> partidasImpuestos = new ArrayList<>();
        List<PolizaMovimientoDto> partidasCliente = new ArrayList<>();
        // Stays 0 throughout the merge loop. Every movement is created with number 0 and is
        // numbered only when the lists are joined.
        int secuencia = 0;
        for (int i = 0; i < rows.size(); i++) {
            CuentaPorCobrarDto cuenta = rows.get(i);
            String leyenda = cuenta.getIngresoSerieFolio();
            BigDecimal docSubtotal = cuenta.getDocSubtotal();
            BigDecimal docDescuento = cuenta.getDocDescuento();
            BigDecimal docTotal = cuenta.getDocTotal();
            List<CfdiImpuestoDto> impuestosDoc;
            List<PartidaIngresoDto> partidasDoc;
            if (cuenta.getVentaId() > 0) {
                VentaDto venta = getQueryService()
                        .getVenta(FilterBuilder.byId(cuenta.getVentaId()));
                List<ProductoVentaDto> articulos = getQueryService().findProductosVenta(FilterBuilder.byField("e.venta_id", Integer.valueOf(cuenta.getVentaId())), (List) null, -1, -1);
                leyenda = "Ticket " + venta.getFolio();
                impuestosDoc = CfdiTaxUtils.impuestosVenta(venta);
                partidasDoc = CofacUtils.toPartidas(articulos);
            } else {
                impuestosDoc = CfdiTaxUtils.parseImpuestos(getQueryService().getIngreso(FilterBuilder.byId(cuenta.getIngresoId())).getImpuestos());
                partidasDoc = getQueryService().findPartidasIngreso(FilterBuilder.byField("e.ingreso_id", Integer.valueOf(cuenta.getIngresoId())), (List) null, -1, -1);
            }
            allArticulos.addAll(partidasDoc);
            BasesIva basesIva = CfdiTaxUtils.basesIva(docSubtotal, docDescuento, impuestosDoc, partidasDoc);
            List<CfdiImpuestoDto> impuestos = new ArrayList<>();
            // When retentions are left out, every tax that is not a Traslado is added back to the
            // total. Only the transfers are kept in the list used for posting below.
            if (!impuestosEnPoliza) {
                for (CfdiImpuestoDto impuesto : impuestosDoc) {
                    if ("Traslado".equals(impuesto.getTipo())) {
                        impuestos.add(impuesto);
                    } else {
                        docTotal = NumericUtils.bgAdd(docTotal, impuesto.getValor());
                    }
                }
            }
            // Bases, discounts and tax values are converted to pesos. The customer total is never
            // converted here, because this method doesn't read the pesos-total setting.
            if (!cxcEnMxn) {
                basesIva.baseIvaGral = CofacUtils.round(NumericUtils.bgMuliply(basesIva.baseIvaGral, cuenta.getTipoCambio()));
                basesIva.baseIvaZfn = CofacUtils.round(NumericUtils.bgMuliply(basesIva.baseIvaZfn, cuenta.getTipoCambio()));
                basesIva.baseIvaCero = CofacUtils.round(NumericUtils.bgMuliply(basesIva.baseIvaCero, cuenta.getTipoCambio()));
                basesIva.baseIvaExento = CofacUtils.round(NumericUtils.bgMuliply(basesIva.baseIvaExento, cuenta.getTipoCambio()));
                basesIva.descIvaGral = CofacUtils.round(NumericUtils.bgMuliply(basesIva.descIvaGral, cuenta.getTipoCambio()));
                basesIva.descIvaZfn = CofacUtils.round(NumericUtils.bgMuliply(basesIva.descIvaZfn, cuenta.getTipoCambio()));
                basesIva.descIvaCero = CofacUtils.round(NumericUtils.bgMuliply(basesIva.descIvaCero, cuenta.getTipoCambio()));
                basesIva.descIvaExento = CofacUtils.round(NumericUtils.bgMuliply(basesIva.descIvaExento, cuenta.getTipoCambio()));
                for (CfdiImpuestoDto impuesto : impuestosDoc) {
                    impuesto.setValor(CofacUtils.round(NumericUtils.bgMuliply(impuesto.getValor(), cuenta.getTipoCambio())));
                }
            }
            // The first account with a general-rate base creates the abono and registers it under
            // "Venta-__Subtotal__". Each later account passes that same movement to sumaAbono
            // instead of creating a new one. The other bucket blocks follow this pattern with
            // their own keys.
            if (NumericUtils.gtZero(basesIva.baseIvaGral)) {
                String mapKey = "Venta-__Subtotal__";
                PolizaMovimientoDto found = ventas.get(mapKey);
                if (found == null) {
                    found = PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__", secuencia, leyenda,
                                    basesIva.baseIvaGral, "Doble clic para asignar cuenta de ingresos a la tasa general");
                    partidasVentas.add(found);
                    ventas.put(mapKey, found);
                } else {
                    PolizaMovementBuilder
                            .sumaAbono(found, clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__", leyenda, basesIva.baseIvaGral);
                }
            }
            if (NumericUtils.gtZero(basesIva.baseIvaZfn)) {
                String mapKey = "Venta-__Subtotal__Zfn";
                PolizaMovimientoDto found = ventas.get(mapKey);
                if (found == null) {
                    found = PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Zfn", secuencia, leyenda,
                                    basesIva.baseIvaZfn, "Doble clic para asignar cuenta de ingresos en la zona fronteriza norte");
                    partidasVentas.add(found);
                    ventas.put(mapKey, found);
                } else {
                    PolizaMovementBuilder
                            .sumaAbono(found, clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Zfn", leyenda, basesIva.baseIvaZfn);
                }
            }
            if (NumericUtils.gtZero(basesIva.baseIvaCero)) {
                String mapKey = "Venta-__Subtotal__Cero";
                PolizaMovimientoDto found = ventas.get(mapKey);
                if (found == null) {
                    found = PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Cero", secuencia, leyenda,
                                    basesIva.baseIvaCero, "Doble clic para asignar cuenta de ingresos a la tasa cero");
                    partidasVentas.add(found);
                    ventas.put(mapKey, found);
                } else {
                    PolizaMovementBuilder
                            .sumaAbono(found, clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Cero", leyenda, basesIva.baseIvaCero);
                }
            }
            if (NumericUtils.gtZero(basesIva.baseIvaExento)) {
                String mapKey = "Venta-__Subtotal__Exento";
                PolizaMovimientoDto found = ventas.get(mapKey);
                if (found == null) {
                    found = PolizaMovementBuilder
                            .abono(clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Exento", secuencia, leyenda,
                                    basesIva.baseIvaExento, "Doble clic para asignar cuenta de ingresos exentos");
                    partidasVentas.add(found);
                    ventas.put(mapKey, found);
                } else {
                    PolizaMovementBuilder
                            .sumaAbono(found, clientes, cuenta.getId(), cuenta.getClienteId(), "__Subtotal__Exento", leyenda, basesIva.baseIvaExento);
                }
            }
            // Discount buckets merge the same way, but as cargos through sumaCargo.
            if (NumericUtils.gtZero(basesIva.descIvaGral)) {
                String mapKey = "Venta-__Descuento__";
                PolizaMovimientoDto found = ventas.get(mapKey);
                if (found == null) {
                    found = PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__", secuencia, leyenda,
                                    basesIva.descIvaGral, "Doble clic para asignar cuenta de descuentos a la tasa general");
                    partidasVentas.add(found);
                    ventas.put(mapKey, found);
                } else {
                    PolizaMovementBuilder
                            .sumaCargo(found, clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__", leyenda, basesIva.descIvaGral);
                }
            }
            if (NumericUtils.gtZero(basesIva.descIvaZfn)) {
                String mapKey = "Venta-__Descuento__Zfn";
                PolizaMovimientoDto found = ventas.get(mapKey);
                if (found == null) {
                    found = PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Zfn", secuencia, leyenda,
                                    basesIva.descIvaZfn, "Doble clic para asignar cuenta de descuentos en la zona fronteriza norte");
                    partidasVentas.add(found);
                    ventas.put(mapKey, found);
                } else {
                    PolizaMovementBuilder
                            .sumaCargo(found, clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Zfn", leyenda, basesIva.descIvaZfn);
                }
            }
            if (NumericUtils.gtZero(basesIva.descIvaCero)) {
                String mapKey = "Venta-__Descuento__Cero";
                PolizaMovimientoDto found = ventas.get(mapKey);
                if (found == null) {
                    found = PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Cero", secuencia, leyenda,
                                    basesIva.descIvaCero, "Doble clic para asignar cuenta de descuentos a la tasa cero");
                    partidasVentas.add(found);
                    ventas.put(mapKey, found);
                } else {
                    PolizaMovementBuilder
                            .sumaCargo(found, clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Cero", leyenda, basesIva.descIvaCero);
                }
            }
            if (NumericUtils.gtZero(basesIva.descIvaExento)) {
                String mapKey = "Venta-__Descuento__Exento";
                PolizaMovimientoDto found = ventas.get(mapKey);
                if (found == null) {
                    found = PolizaMovementBuilder
                            .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Exento", secuencia, leyenda,
                                    basesIva.descIvaExento, "Doble clic para asignar cuenta de descuentos exentos");
                    partidasVentas.add(found);
                    ventas.put(mapKey, found);
                } else {
                    PolizaMovementBuilder
                            .sumaCargo(found, clientes, cuenta.getId(), cuenta.getClienteId(), "__Descuento__Exento", leyenda, basesIva.descIvaExento);
                }
            }
            // With the retentions setting on, every tax above zero is merged under "Impuestos-"
            // plus its variable. Transfers merge as abonos and any other tax type as cargos.
            if (impuestosEnPoliza) {
                for (CfdiImpuestoDto impuesto : impuestosDoc) {
                    if (NumericUtils.gtZero(impuesto.getValor())) {
                        String impuestoTasa = PolizaMovementBuilder.variableImpuesto(impuesto.getSiglas(), impuesto.getTipo());
                        String mapKey = "Impuestos-" + impuestoTasa;
                        PolizaMovimientoDto found = ventas.get(mapKey);
                        if ("Traslado".equals(impuesto.getTipo())) {
                            if (found == null) {
                                found = PolizaMovementBuilder
                                        .abono(clientes, cuenta.getId(), 0, impuestoTasa, secuencia, leyenda,
                                                impuesto.getValor(), "Doble clic para asignar cuenta de " + impuestoTasa + " por cobrar");
                                partidasImpuestos.add(found);
                                ventas.put(mapKey, found);
                            } else {
                                PolizaMovementBuilder
                                        .sumaAbono(found, clientes, cuenta.getId(), 0, impuestoTasa, leyenda, impuesto.getValor());
                            }
                        } else {
                            if (found == null) {
                                found = PolizaMovementBuilder
                                        .cargo(clientes, cuenta.getId(), 0, impuestoTasa, secuencia, leyenda,
                                                impuesto.getValor(), "Doble clic para asignar cuenta de " + impuestoTasa);
                                partidasImpuestos.add(found);
                                ventas.put(mapKey, found);
                            } else {
                                PolizaMovementBuilder
                                        .sumaCargo(found, clientes, cuenta.getId(), 0, impuestoTasa, leyenda, impuesto.getValor());
                            }
                        }
                    }
                }
            } else {
                // With the setting off, only the transfers collected earlier are posted, always as
                // abonos.
                for (CfdiImpuestoDto impuesto : impuestos) {
                    if (NumericUtils.gtZero(impuesto.getValor())) {
                        String impuestoTasa = PolizaMovementBuilder.variableImpuesto(impuesto.getSiglas(), impuesto.getTipo());
                        String mapKey = "Impuestos-" + impuestoTasa;
                        PolizaMovimientoDto found = ventas.get(mapKey);
                        if (found == null) {
                            found = PolizaMovementBuilder
                                    .abono(clientes, cuenta.getId(), 0, impuestoTasa, secuencia, leyenda,
                                            impuesto.getValor(), "Doble clic para asignar cuenta de " + impuestoTasa + " por cobrar");
                            partidasImpuestos.add(found);
                            ventas.put(mapKey, found);
                        } else {
                            PolizaMovementBuilder
                                    .sumaAbono(found, clientes, cuenta.getId(), 0, impuestoTasa, leyenda, impuesto.getValor());
                        }
                    }
                }
            }
            // The customer total key depends on each account's own currency. Since all currencies
            // were checked to match, every account merges into the same "Clientes-" movement.
            String variableTotal = "__Total__";
            String conceptoTotal = "Doble clic para asignar cuenta del cliente";
            if (!"MXN".equals(cuenta.getMoneda())) {
                variableTotal = "__Total__" + cuenta.getMoneda();
                conceptoTotal = "Doble clic para asignar cuenta del cliente en moneda " + cuenta.getMoneda();
            }
            String mapKey = "Clientes-" + variableTotal;
            PolizaMovimientoDto found = ventas.get(mapKey);
            if (found == null) {
                found = PolizaMovementBuilder
                        .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), variableTotal, secuencia, leyenda,
                                docTotal, conceptoTotal);
                partidasCliente.add(found);
                ventas.put(mapKey, found);
            } else {
                PolizaMovementBuilder
                        .sumaCargo(found, clientes, cuenta.getId(), cuenta.getClienteId(), variableTotal, leyenda, docTotal);
            }
            // The side of the exchange difference is chosen from whether the rate is above 1, not
            // by comparing the amounts. Cargo and abono differences use separate "+Clientes-" and
            // "-Clientes-" keys so they never merge with each other. Example: 100 USD at 17.5 adds
            // a 1650 cargo.
            if (!cxcEnMxn) {
                BigDecimal totalEnMxn = CofacUtils.round(NumericUtils.bgMuliply(docTotal, cuenta.getTipoCambio()));
                String cuentaDiferencia = "__Diferencia__" + cuenta.getMoneda();
                if (NumericUtils.gt(cuenta.getTipoCambio(), NumericUtils.ONE)) {
                    BigDecimal diferencia = NumericUtils.bgDel(totalEnMxn, docTotal);
                    String mapKeyDiff = "+Clientes-" + cuentaDiferencia;
                    found = ventas.get(mapKeyDiff);
                    if (found == null) {
                        found = PolizaMovementBuilder
                                .cargo(clientes, cuenta.getId(), cuenta.getClienteId(), cuentaDiferencia, secuencia,
                                        leyenda, diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda());
                        partidasCliente.add(found);
                        ventas.put(mapKeyDiff, found);
                    } else {
                        PolizaMovementBuilder
                                .sumaCargo(found, clientes, cuenta.getId(), cuenta.getClienteId(), cuentaDiferencia, leyenda, diferencia);
                    }
                } else {
                    BigDecimal diferencia = NumericUtils.bgDel(docTotal, totalEnMxn);
                    String mapKeyDiff = "-Clientes-" + cuentaDiferencia;
                    found = ventas.get(mapKeyDiff);
                    if (found == null) {
                        found = PolizaMovementBuilder
                                .abono(clientes, cuenta.getId(), cuenta.getClienteId(), cuentaDiferencia, secuencia,
                                        leyenda, diferencia, "Doble clic para asignar cuenta complementaria en moneda " + cuenta.getMoneda());
                        partidasCliente.add(found);
                        ventas.put(mapKeyDiff, found);
                    } else {
                        PolizaMovementBuilder
                                .sumaAbono(found, clientes, cuenta.getId(), cuenta.getClienteId(), cuentaDiferencia, leyenda, diferencia);
                    }
                }
            }
        }
        // Template values come from the first, oldest account. FOLIO and UUID are set to empty
        // strings because the póliza covers several documents.
        LocalDate fechaCuenta = LocalDateUtils.toLocalDate(rows.get(0).getFecha());
        Map<String, Object> paramsPoliza = new HashMap<>();
        paramsPoliza.put("${CONT_RFC}", rows.get(0).getClienteRfc());
        paramsPoliza.put("${CONT_NOMBRE}", rows.get(0).getClienteNombre());
        paramsPoliza.put("${AÑO}", fechaCuenta.getYear());
        paramsPoliza.put("${MES}", FormatUtils.TwoDigitsFormat.format(fechaCuenta.getMonthValue()));
        paramsPoliza.put("${MES_LETRA}", StringUtils.upperCase(fechaCuenta.format(LocalDateUtils.StringMonthFormat)));
        paramsPoliza.put("${DIA}", FormatUtils.TwoDigitsFormat.format(fechaCuenta.getDayOfMonth()));
        paramsPoliza.put("${CONCEPTO}", rows.get(0).getConcepto());
        paramsPoliza.put("${FOLIO}", "");
        paramsPoliza.put("${UUID}", "");
        paramsPoliza.put("${TIPO_COMP}", rows.get(0).getIngresoTipoComprobante());
        paramsPoliza.put("${COMENTARIOS}", StringUtils.trimToEmpty(rows.get(0).getComentarios()));
        PolizaDto poliza = new PolizaDto();
        poliza.setFecha(rows.get(0).getFecha());
        poliza.setEjercicio(0);
        poliza.setPeriodo(0);
        poliza.setTipo(3);
        poliza.setTipoString("Diario");
        poliza.setNumero(0);
        poliza.setConcepto(conceptoTemplate.render(paramsPoliza));
        poliza.setTotalCargo(NumericUtils.ZERO);
        poliza.setTotalAbono(NumericUtils.ZERO);
        poliza.setClaveMetodo(null);
        poliza.setDescripcionMetodo(null);
        poliza.setCodigoMoneda(null);
        poliza.setDescripcionMoneda(null);
        poliza.setTipoCambio(null);
        PolizaEditor polizaEditor = new PolizaEditor(getWindow(), getConfigService(), getQueryService(),
                getUpdateService(), this.getEmpresaInfo(), conseNumPoliza, formas, cuentas, allArticulos);
        polizaEditor.setTitle("Creación de Póliza de Pasivo Unificada");
        if (cxcEnMxn) {
            polizaEditor.setHeaderTitle("Nueva Póliza Unificada para " + Integer.toString(rows.size()) + " Cuentas por Cobrar");
        } else {
            polizaEditor.setHeaderTitle("Nueva Póliza Unificada para " + Integer.toString(rows.size()) + " Cuentas por Cobrar (Moneda: " + moneda + ")");
        }
        // Joins the groups in a fixed order: sales bases and discounts, then taxes, then customer
        // and differences. Each movement is then numbered from 1 and run through the concept
        // template.
        List<PolizaMovimientoDto> partidas = new ArrayList<>();
        partidas.addAll(partidasVentas);
        partidas.addAll(partidasImpuestos);
        partidas.addAll(partidasCliente);
        for (PolizaMovimientoDto partida : partidas) {
            partida.setNumero(++secuencia);
            conceptoTemplate.apply(partida, paramsPoliza);
        }
        // Saves the póliza linked to the ids of all the selected accounts. Only when it is saved
        // are all rows refreshed and the selection normalized.
        if (polizaEditor.editPolizaMultiple(PolizaOrigen.CxC, CollectionUtils.getIds(rows), poliza, partidas)) {
            for (CuentaPorCobrarDto cuenta : rows) {
                CuentaPorCobrarDto updated = getQueryService().getCuentaPorCobrar(FilterBuilder.byId(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updated);
            }
            SwingTableUtils.normalizeSelection((JTable) getTable());
        }
    }

    /**
     * Builds a reversal póliza for an existing liability póliza by copying its movements with
     * cargo and abono swapped. Every account that shares that liability póliza is linked to the
     * reversal, which covers unified pólizas. CFDI-backed egreso accounts are rejected.
     */
    final void createCancelacionPoliza() {
        CuentaPorCobrarDto cuenta = getSelectedRow();
        if (cuenta.getIngresoId() > 0 && "egreso".equals(cuenta.getIngresoTipoComprobante())) {
            throw new RuntimeException("No se puede crear la inversión de pasivo de un CFDI de egreso");
        }
        // Finds every account posted in the same liability póliza, in date order. Their ids are
        // linked to the reversal, and their document lines are shown in the editor.
        List<CuentaPorCobrarDto> cuentasPoliza = getQueryService().findCuentasPorCobrar(FilterBuilder.byField("e.polizapasivo_id", Integer.valueOf(cuenta.getPolizaPasivoId())), Order.toList(new Order[]{Order.asc("e.fecha")}), -1, -1);
        String conseNumPoliza = getQueryService().getStringConfig("__031__");
        List formas = getQueryService().getFormasPago();
        Collections.sort(formas, new FormaPagoComparator());
        List cuentas = getQueryService().findCuentasContables(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), Order.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
        List<PolizaMovimientoDto> movimientosOrigen = getQueryService().getPolizaMovimientos(cuenta.getPolizaPasivoId());
        List<PartidaIngresoDto> partidas = loadPartidas(cuentasPoliza);
        Date fechaPoliza;
        // Sale-backed accounts use the sale date. CFDI-backed accounts use the CFDI cancellation
        // date.
        if (cuenta.getVentaId() > 0) {
            fechaPoliza = getQueryService().getVenta(FilterBuilder.byId(cuenta.getVentaId())).getFecha();
        } else {
            fechaPoliza = getQueryService().getIngreso(FilterBuilder.byId(cuenta.getIngresoId())).getFechaCancelacion();
        }
        PolizaEditor polizaEditor = new PolizaEditor(getWindow(), getConfigService(), getQueryService(),
                getUpdateService(), this.getEmpresaInfo(), conseNumPoliza, formas, cuentas, partidas);
        polizaEditor.setTitle("Creación de Póliza de Cancelación de Pasivo para " + cuenta.getConcepto());
        if ("MXN".equals(cuenta.getMoneda())) {
            polizaEditor.setHeaderTitle("Cliente: " + cuenta.getClienteNombre());
        } else {
            polizaEditor.setHeaderTitle("Cliente: " + cuenta.getClienteNombre() + " (Moneda: " + cuenta.getMoneda() + ", TC: "
                    + FormatUtils.MillionFormatSixDigits.format(cuenta.getTipoCambio()) + ")");
        }
        PolizaDto poliza = new PolizaDto();
        poliza.setFecha(fechaPoliza);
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
        // La cancelación invierte cargos y abonos de la póliza de pasivo
        List<PolizaMovimientoDto> nuevasPartidas = new ArrayList<>();
        // Copies account, reference and concept from each original movement, numbers the copies 1
        // to n, and leaves contabilidad null on each new movement.
        for (PolizaMovimientoDto partidaOrigen : movimientosOrigen) {
            PolizaMovimientoDto movimiento = new PolizaMovimientoDto();
            movimiento.setNumero(nuevasPartidas.size() + 1);
            movimiento.setCuentaContableId(partidaOrigen.getCuentaContableId());
            movimiento.setCuentaContable(partidaOrigen.getCuentaContable());
            movimiento.setCuentaContableNombre(partidaOrigen.getCuentaContableNombre());
            movimiento.setCuentaContableNaturaleza(partidaOrigen.getCuentaContableNaturaleza());
            movimiento.setCargo(partidaOrigen.getAbono());
            movimiento.setAbono(partidaOrigen.getCargo());
            movimiento.setReferencia(partidaOrigen.getReferencia());
            movimiento.setConcepto(partidaOrigen.getConcepto());
            movimiento.setContabilidad(null);
            nuevasPartidas.add(movimiento);
        }
        // Saved with origin CxC_Cancelacion. On success, every account covered by the reversal is
        // read again and refreshed.
        if (polizaEditor.editPolizaMultiple(PolizaOrigen.CxC_Cancelacion, CollectionUtils.getIds(cuentasPoliza), poliza, nuevasPartidas)) {
            for (CuentaPorCobrarDto cuentaPoliza : cuentasPoliza) {
                CuentaPorCobrarDto updated = getQueryService().getCuentaPorCobrar(FilterBuilder.byId(cuentaPoliza.getId()));
                getTable().getPojoModel().updatePojo(updated);
            }
            SwingTableUtils.normalizeSelection((JTable) getTable());
        }
    }

    /**
     * Opens either the liability póliza or its reversal in the editor. The choice is asked only
     * when a reversal exists. Answer 1 picks the reversal and answer 2 aborts. Any other result,
     * including closing the dialog, which JOptionPane reports as -1, keeps the liability póliza.
     */
    final void editPoliza() {
        CuentaPorCobrarDto cuenta = getSelectedRow();
        int polizaId = cuenta.getPolizaPasivoId();
        String tipoPoliza = "pasivo";
        if (cuenta.getPolizaCancelacionId() > 0) {
            Object[] options = {"Póliza de Pasivo", "Inversión de Pasivo", "Cancelar"};
            int response = JOptionPane.showOptionDialog(getWindow(), "Indique la póliza que desea modificar",
                    "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
                    options[0]);
            if (response == 1) {
                polizaId = cuenta.getPolizaCancelacionId();
                tipoPoliza = "cancelación";
            } else if (response == 2) {
                return;
            }
        }
        String conseNumPoliza = getQueryService().getStringConfig("__031__");
        PolizaDto poliza = getQueryService().getPoliza(FilterBuilder.byId(polizaId));
        List<PolizaMovimientoDto> partidas = getQueryService().getPolizaMovimientos(polizaId);
        List formas = getQueryService().getFormasPago();
        Collections.sort(formas, new FormaPagoComparator());
        List cuentas = getQueryService().findCuentasContables(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), Order.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
        // Document lines are always gathered from the accounts sharing the liability póliza, even
        // when the reversal is being edited.
        List<CuentaPorCobrarDto> cuentasPoliza = getQueryService().findCuentasPorCobrar(FilterBuilder.byField("e.polizapasivo_id", Integer.valueOf(cuenta.getPolizaPasivoId())), null, -1, -1);
        List<PartidaIngresoDto> partidasIngreso = loadPartidas(cuentasPoliza);
        PolizaEditor polizaEditor = new PolizaEditor(getWindow(), getConfigService(), getQueryService(),
                getUpdateService(), this.getEmpresaInfo(), conseNumPoliza, formas, cuentas, partidasIngreso);
        // The origin passed to the editor has to match the póliza kind: CxC for the liability,
        // CxC_Cancelacion for the reversal.
        PolizaOrigen origen = PolizaOrigen.CxC;
        if ("cancelación".equals(tipoPoliza)) {
            origen = PolizaOrigen.CxC_Cancelacion;
            polizaEditor.setTitle("Edición de Póliza de Inversión de Pasivo para " + cuenta.getConcepto());
        } else {
            polizaEditor.setTitle("Edición de Póliza de Pasivo para " + cuenta.getConcepto());
        }
        if ("MXN".equals(cuenta.getMoneda())) {
            polizaEditor.setHeaderTitle("Cliente: " + cuenta.getClienteNombre());
        } else {
            polizaEditor.setHeaderTitle("Cliente: " + cuenta.getClienteNombre() + " (Moneda: " + cuenta.getMoneda() + ", TC: "
                    + FormatUtils.MillionFormatSixDigits.format(cuenta.getTipoCambio()) + ")");
        }
        // Saved against the selected account's id only. Just that row is refreshed, even when the
        // póliza covers other accounts.
        if (polizaEditor.editPoliza(origen, cuenta.getId(), poliza, partidas)) {
            CuentaPorCobrarDto updated = getQueryService().getCuentaPorCobrar(FilterBuilder.byId(cuenta.getId()));
            getTable().getPojoModel().updatePojo(updated);
            SwingTableUtils.normalizeSelection((JTable) getTable());
        }
    }

    /**
     * Shows the liability póliza or its reversal in a non-modal viewer, using the same choice
     * rules as editPoliza. Closing the choice dialog shows the liability póliza.
     */
    final void viewPoliza() {
        CuentaPorCobrarDto cuenta = getSelectedRow();
        int polizaId = cuenta.getPolizaPasivoId();
        if (cuenta.getPolizaCancelacionId() > 0) {
            Object[] options = {"Póliza de Pasivo", "Inversión de Pasivo", "Cancelar"};
            int response = JOptionPane.showOptionDialog(getWindow(), "Indique la póliza que desea visualizar",
                    "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
                    options[0]);
            if (response == 1) {
                polizaId = cuenta.getPolizaCancelacionId();
            } else if (response == 2) {
                return;
            }
        }
        PolizaDto poliza = getQueryService().getPoliza(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", polizaId)}));
        List<PartidaIngresoDto> partidas = loadPartidas(getQueryService().findCuentasPorCobrar(FilterBuilder.byField("e.polizapasivo_id", Integer.valueOf(cuenta.getPolizaPasivoId())), null, -1, -1));
        PolizaViewDialog polizaViewDialog = new PolizaViewDialog(getWindow(), getQueryService(), getUpdateService(),
                partidas);
        polizaViewDialog.setModal(false);
        polizaViewDialog.setTitle("Ver Póliza");
        polizaViewDialog.setHeaderTitle("Ver Póliza Contable");
        polizaViewDialog.setHeaderDescription("Póliza del periodo");
        polizaViewDialog.showPoliza(poliza);
    }

    final void deletePolizas() {
        // Only selected accounts that have a liability póliza are processed. Throws when none do,
        // before asking for confirmation.
        List<CuentaPorCobrarDto> contabilizados = getSelectedRows().stream().filter((row) -> row.getPolizaPasivoId() > 0).collect(Collectors.toList());
        if (contabilizados.size() == 0) {
            throw new RuntimeException("Ninguna cuenta ha sido contabilizada");
        }
        if (JOptionPane.showConfirmDialog(getWindow(),
                "¿Desea continuar con el proceso de borrado de pólizas?",
                "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // Checks every account before deleting anything. If any collection on any of them already
        // has its own póliza, the whole operation stops and no póliza is deleted.
        for (CuentaPorCobrarDto cuenta : contabilizados) {
            for (CuentaPorCobrarMovimientoDto pago : getQueryService().findCuentaPorCobrarMovimientos(FilterBuilder.byField("e.cuenta_id", Integer.valueOf(cuenta.getId())), Order.toList(new Order[]{Order.asc("cob.fechapago")}), -1, -1)) {
                if (pago.getCobroRealizadoPolizaId() > 0) {
                    throw new RuntimeException("La cuenta '" + cuenta.getConcepto() + "' ya tiene cobros que han sido contabilizados");
                }
            }
        }
        // For each account, deletes the reversal first when one exists, then the liability póliza,
        // and reads the row again so its póliza columns clear.
        for (CuentaPorCobrarDto cuenta : contabilizados) {
            if (cuenta.getPolizaCancelacionId() > 0) {
                getUpdateService().deletePoliza(cuenta.getPolizaCancelacionId());
            }
            getUpdateService().deletePoliza(cuenta.getPolizaPasivoId());
            CuentaPorCobrarDto updated = getQueryService().getCuentaPorCobrar(FilterBuilder.byId(cuenta.getId()));
            getTable().getPojoModel().updatePojo(updated);
        }
        SwingTableUtils.normalizeSelection((JTable) getTable());
    }

    /**
     * Collects the liability póliza id of every selected row, then appends the reversal ids of the
     * rows that have one. With imprimir true the ids go to PolizaPrinter; otherwise to the
     * on-screen PolizaReport, with option 1 and signatures turned off.
     */
    private void printPolizas(boolean imprimir) {
        List<CuentaPorCobrarDto> rows = getSelectedRows();
        List<Integer> ids = rows.stream().map((obj) -> obj.getPolizaPasivoId()).collect(Collectors.toList());
        rows.stream().filter((row) -> (row.getPolizaCancelacionId() > 0)).forEach((row) -> {
            ids.add(Integer.valueOf(row.getPolizaCancelacionId()));
        });
        if (imprimir) {
            PolizaPrinter.print(getWindow(), this.getService(ReportService.class), ids, false);
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("opcion", new Integer(1));
            params.put("ids", ids);
            params.put("conFirmas", Boolean.FALSE);
            this.getService(ReportService.class).showAwt(PolizaReport.class, params);
        }
    }

    /**
     * Opens the discount application dialog for the selected account and reloads the whole table
     * when it returns true.
     */
    final void runCancelDialog() {
        CuentaPorCobrarDto cuenta = getSelectedRow();
        DiscountApplyDialog discountApplyDialog = new DiscountApplyDialog(getWindow(), getQueryService(), getUpdateService(),
                cuenta);
        if (discountApplyDialog.showDialog()) {
            reset();
        }
    }

    final void runCuentaDialog() {
        CuentaPorCobrarDto cuenta = getSelectedRow();
        DiscountDetailDialog lpt = new DiscountDetailDialog(getWindow(), getQueryService(), getUpdateService(),
                cuenta);
        lpt.clearChanged();
        if (lpt.isChanged()) {
            reset();
        }
    }

    /**
     * Registers one collection per selected account, in turn, each through its own CobroDialog.
     * When one is saved, that row is refreshed and the stamping question may follow. Cancelling a
     * dialog stops the remaining accounts. The list was read before the loop, so clearing the
     * table selection doesn't affect it.
     */
    final void cobrarIndividual() {
        List<CuentaPorCobrarDto> cuentas = getSelectedRows();
        loadAplicaciones();
        for (int i = 0; i < cuentas.size(); i++) {
            CuentaPorCobrarDto cuentaActual = cuentas.get(i);
            // Calls buildCobroData with a single account, so the client check always passes and
            // the PUE prefill can apply.
            Object[] cobroData = buildCobroData(Arrays.asList(new CuentaPorCobrarDto[]{cuentaActual}));
            CobroRealizadoDto cobro = (CobroRealizadoDto) cobroData[0];
            List<CuentaPorCobrarMovimientoDto> movimientos = (List<CuentaPorCobrarMovimientoDto>) cobroData[1];
            Map<Integer, CuentaPorCobrarDto> cuentasMap = (Map<Integer, CuentaPorCobrarDto>) cobroData[2];
            Map<Integer, List<CfdiImpuestoDto>> impuestosMap = (Map<Integer, List<CfdiImpuestoDto>>) cobroData[3];
            Map<Integer, List<PartidaIngresoDto>> articulosMap = (Map<Integer, List<PartidaIngresoDto>>) cobroData[4];
            // Positions 6 and 7 of the array returned by buildCobroData hold the PUE flag and the
            // missing-UUID flag.
            boolean metodoPue = (Boolean) cobroData[6];
            boolean sinTimbrado = (Boolean) cobroData[7];
            CobroDialog cobroDialog = new CobroDialog(getWindow(), getConfigService(), getQueryService(),
                    getUpdateService(), aplicaciones, cuentasMap, reportContext.getCatalogos(), impuestosMap, articulosMap);
            cobroDialog.setHeaderTitle(Integer.toString(i + 1) + " de " + Integer.toString(cuentas.size())
                    + ". Nuevo cobro para: " + cuentaActual.getClienteNombre());
            if (cobroDialog.registrarCobro(cobro, movimientos)) {
                CuentaPorCobrarDto updated = getQueryService().getCuentaPorCobrar(FilterBuilder.byId(cuentaActual.getId()));
                getTable().getPojoModel().updatePojo(updated);
                getTable().clearSelection();
                // The missing-UUID message is checked before the PUE one, so when both apply only
                // the first is shown. Either way no payment CFDI is offered.
                if (sinTimbrado) {
                    JOptionPane.showMessageDialog(getWindow(),
                            "Alguna CxC no tiene CFDI emitido o éste no ha sido timbrado, no se puede crear el CFDI de Pago",
                            "Información", JOptionPane.INFORMATION_MESSAGE);
                } else if (metodoPue) {
                    JOptionPane.showMessageDialog(getWindow(),
                            "Alguna CxC es de un CFDI con método PUE, no se puede crear el CFDI de Pago", "Información",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    int timbrarPago = JOptionPane.showOptionDialog(getWindow(),
                            "El Cobro ha sido realizado, ¿Desea Timbrarlo?", "Timbrar Pago del Cliente",
                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                            new Object[]{"Solo Timbrar", "Timbrar y Enviar por Correo", "Dejar solo el Cobro"},
                            "Timbrar y Enviar por Correo");
                    boolean timbrarYEnviar = false;
                    boolean timbrar = false;
                    // OK_OPTION (0) is "Solo Timbrar" and NO_OPTION (1) is "Timbrar y Enviar por
                    // Correo". The third button, or closing the dialog, records the collection
                    // without stamping.
                    if (timbrarPago == JOptionPane.OK_OPTION) {
                        timbrar = true;
                    } else if (timbrarPago == JOptionPane.NO_OPTION) {
                        timbrar = true;
                        timbrarYEnviar = true;
                    }
                    if (timbrar) {
                        timbrarPagos(cobroDialog.getCobroId(), timbrarYEnviar);
                    }
                }
            } else {
                break;
            }
        }
    }

    /**
     * Prepares the input for a collection covering the given accounts. It returns, in this fixed
     * order: the draft cobro, one movement per account, and maps by account id of accounts, taxes
     * and lines. These are followed by the date-sorted accounts, the PUE flag and the missing-UUID
     * flag. Callers cast by position, so the order must not change.
     */
    private Object[] buildCobroData(List<CuentaPorCobrarDto> cuentas) {
        int clienteId = cuentas.get(0).getClienteId();
        boolean metodoPue = false;
        boolean sinTimbrado = false;
        IngresoDto pueIngreso = null;
        for (CuentaPorCobrarDto cuenta : cuentas) {
            // Every account must belong to the first account's client, or the method throws before
            // anything is built.
            if (cuenta.getClienteId() != clienteId) {
                throw new RuntimeException("Todas las cuentas deben pertenecer al mismo cliente");
            }
            if (!metodoPue) {
                if (!"CFD".equals(cuenta.getIngresoModalidad()) && !"CFDI".equals(cuenta.getIngresoModalidad())) {
                    pueIngreso = getQueryService().getIngreso(FilterBuilder.byId(cuenta.getIngresoId()));
                    if (pueIngreso.getMetodoPago().startsWith(MetodoPago.PUE.getName())) {
                        metodoPue = true;
                    }
                }
            }
            // An account with no CFDI UUID marks the whole collection as not stampable.
            if (!sinTimbrado && cuenta.getIngresoUuid() == null) {
                sinTimbrado = true;
            }
        }
        // Loads aplicaciones here, so callers that only call this method still have the list ready
        // for their dialogs.
        loadAplicaciones();
        // Sorts the caller's list in place, so the movements are built in date order and the
        // caller receives the same list back.
        cuentas.sort((o1, o2) -> o1.getFecha().compareTo(o2.getFecha()));
        Map<Integer, CuentaPorCobrarDto> mapaCuentas = new HashedMap();
        Map<Integer, List<CfdiImpuestoDto>> mapaImpuestos = new HashedMap();
        Map<Integer, List<PartidaIngresoDto>> mapaArticulos = new HashedMap();
        List<CuentaPorCobrarMovimientoDto> movimientos = new ArrayList<>();
        StringBuilder ingreso = new StringBuilder();
        StringBuilder venta = new StringBuilder();
        BigDecimal totalMxn = NumericUtils.ZERO;
        for (CuentaPorCobrarDto cuenta : cuentas) {
            mapaCuentas.put(cuenta.getId(), cuenta);
            BigDecimal docSubtotal = cuenta.getDocSubtotal();
            BigDecimal docDescuento = cuenta.getDocDescuento();
            List<CfdiImpuestoDto> impuestos;
            List<PartidaIngresoDto> articulos;
            if (cuenta.getVentaId() > 0) {
                VentaDto regVenta = getQueryService()
                        .getVenta(FilterBuilder.byId(cuenta.getVentaId()));
                List<ProductoVentaDto> articuloVentas = getQueryService()
                        .findProductosVenta(FilterBuilder.byField("e.venta_id", Integer.valueOf(cuenta.getVentaId())), null, -1, -1);
                impuestos = CfdiTaxUtils.impuestosVenta(regVenta);
                articulos = CofacUtils.toPartidas(articuloVentas);
                if (venta.length() > 0) {
                    venta.append(", ");
                }
                venta.append(regVenta.getFolio());
            } else {
                impuestos = CfdiTaxUtils.parseImpuestos(getQueryService().getIngreso(FilterBuilder.byId(cuenta.getIngresoId())).getImpuestos());
                articulos = getQueryService()
                        .findPartidasIngreso(FilterBuilder.byField("e.ingreso_id", Integer.valueOf(cuenta.getIngresoId())),
                        Order.toList(new Order[]{Order.asc("e.id")}), -1, -1);
                if (ingreso.length() > 0) {
                    ingreso.append(", ");
                }
                ingreso.append(CofacUtils.serieFolioUuid(cuenta.getIngresoSerieFolio(), cuenta.getIngresoUuid()));
            }
            mapaImpuestos.put(cuenta.getId(), impuestos);
            mapaArticulos.put(cuenta.getId(), articulos);
            // Previous payments are ordered by parcialidad, descending, so the first entry is the
            // latest one. With none, the movement is parcialidad 1 and pays the whole account
            // balance. Example: latest parcialidad 2 with 300 outstanding gives parcialidad 3,
            // previous balance 300, paid 300, remaining 0.
            List<CuentaPorCobrarMovimientoDto> parcialidades
                    = getQueryService().findCuentaPorCobrarMovimientos(FilterBuilder.byField("e.cuenta_id", Integer.valueOf(cuenta.getId())),
                    Order.toList(new Order[]{Order.desc("e.parcialidad")}), -1, -1);

            boolean enMxn = "MXN".equals(cuenta.getMoneda());
            CuentaPorCobrarMovimientoDto movimiento = new CuentaPorCobrarMovimientoDto();
            movimiento.setCuentaId(cuenta.getId());
            movimiento.setCuentaConcepto(cuenta.getConcepto());
            movimiento.setMoneda(cuenta.getMoneda());
            // Foreign accounts store the inverse of the account rate, rounded to six places.
            // Example: a rate of 17.5 is stored as 0.057143. Pesos accounts store null.
            movimiento.setTipoCambio(enMxn ? null : NumericUtils.bgRound(NumericUtils.bgDivide(NumericUtils.ONE, cuenta.getTipoCambio()), 6));
            movimiento.setParcialidad(1);
            movimiento.setSaldoAnterior(cuenta.getSaldo());
            movimiento.setImportePagado(cuenta.getSaldo());
            movimiento.setSaldoInsoluto(NumericUtils.ZERO);
            movimiento.setImpuestosJson(new JSONObject());
            if (parcialidades.size() > 0) {
                movimiento.setParcialidad(parcialidades.get(0).getParcialidad() + 1);
                movimiento.setSaldoAnterior(parcialidades.get(0).getSaldoInsoluto());
                movimiento.setImportePagado(parcialidades.get(0).getSaldoInsoluto());
                movimiento.setSaldoInsoluto(NumericUtils.ZERO);
            }
            // The pesos amount multiplies the paid amount by the account's own rate, not the
            // stored inverse. Example: 300 USD at 17.5 is 5250. The amounts are added up into the
            // collection total.
            movimiento.setImportePagadoMxn(enMxn ? movimiento.getImportePagado()
                    : CofacUtils.round(NumericUtils.bgMuliply(movimiento.getImportePagado(), cuenta.getTipoCambio())));
            totalMxn = NumericUtils.bgAdd(totalMxn, movimiento.getImportePagadoMxn());
            movimientos.add(movimiento);
            String monedaDoc = cuenta.getMoneda();
            BigDecimal tcDoc = movimiento.getTipoCambio();
            // Fills the movement's tax JSON for a payment made in MXN with no rate, applied to a
            // document in its own currency at the inverse rate, using the paid amount.
            CfdiTaxUtils.calculaImpuestosPago(movimiento.getImpuestosJson(),
                    docSubtotal, docDescuento, "MXN", null,
                    monedaDoc, tcDoc,
                    impuestos, articulos, movimiento.getImportePagado());
        }
        // Concept text lists the CFDI first and the tickets after. Example: "CFDI A-1, B-2,Tickets
        // 55", with no space after the joining comma.
        StringBuilder concepto = new StringBuilder();
        if (ingreso.length() > 0) {
            concepto.append("CFDI ");
            concepto.append(ingreso);
        }
        if (venta.length() > 0) {
            if (concepto.length() > 0) {
                concepto.append(",");
            }
            concepto.append("Tickets ");
            concepto.append(venta);
        }
        CobroRealizadoDto cobro = new CobroRealizadoDto();
        cobro.setConcepto(concepto.toString());
        // aplicaPara and "Acumulable" are prefilled only when there is exactly one aplicación;
        // otherwise both stay null for the dialog.
        cobro.setAplicaPara(aplicaciones.size() == 1 ? aplicaciones.get(0) : null);
        cobro.setAcumulable(aplicaciones.size() == 1 ? "Acumulable" : null);
        // Defaults are the current date, the preset payment form and pesos, for the total in pesos
        // of all movements.
        cobro.setFechaPago(new Date());
        cobro.setFormaPago(PaymentFormCatalog.clave(FormaPago.PREDETERMINADA));
        cobro.setMoneda("MXN");
        cobro.setTipoCambio(null);
        cobro.setNumeroOperacion(null);
        cobro.setMonto(totalMxn);
        // A single PUE account copies the CFDI's issue date (time trimmed), payment form and
        // currency into the draft. The rate is copied only when that currency isn't MXN.
        if (metodoPue && cuentas.size() == 1) {
            cobro.setFechaPago(DateUtils.trimDate(pueIngreso.getFechaExpedicion()));
            cobro.setFormaPago(pueIngreso.getFormaPago());
            cobro.setMoneda(pueIngreso.getMoneda());
            if (!"MXN".equals(cobro.getMoneda())) {
                cobro.setTipoCambio(pueIngreso.getTipoCambio());
            }
        }
        return new Object[]{cobro, movimientos, mapaCuentas, mapaImpuestos, mapaArticulos, cuentas, metodoPue, sinTimbrado};
    }

    /**
     * Saves one collection for each selected pesos account, with no per-account dialog and no
     * stamping. Every account must be in MXN, or the method throws before the bulk dialog opens.
     * The options chosen once in the bulk dialog apply to every account.
     */
    final void cobrarMasivo() {
        List<CuentaPorCobrarDto> cuentas = getSelectedRows();
        for (CuentaPorCobrarDto cuenta : cuentas) {
            if (!"MXN".equals(cuenta.getMoneda())) {
                throw new RuntimeException("Solo las cuentas en pesos pueden ser cobradas masivamente");
            }
        }
        loadAplicaciones();
        UpdateService service = getUpdateService();
        QueryService service2 = getQueryService();
        BulkCollectionDialog bulkCollectionDialog = new BulkCollectionDialog(getWindow(), getConfigService(), getQueryService(),
                service, aplicaciones, cuentas);
        if (bulkCollectionDialog.showDialog(aplicaciones.size() == 1 ? aplicaciones.get(0) : null)) {
            boolean unificarConceptos = bulkCollectionDialog.isConceptoDeCuenta();
            String concepto = bulkCollectionDialog.getConcepto();
            String aplicaPara = bulkCollectionDialog.getAplicaPara();
            String acumulable = bulkCollectionDialog.getAcumulable();
            boolean fechaDeSaldos = bulkCollectionDialog.isFechaDeCuenta();
            Date fechaSeleccionada = bulkCollectionDialog.getFechaPago();
            boolean formaDeSaldos = bulkCollectionDialog.isFormaDeCuenta();
            String formaSeleccionada = bulkCollectionDialog.getFormaPago();
            int cuentaSeleccionada = bulkCollectionDialog.getCuentaReceptorId();
            String comentarios = bulkCollectionDialog.getComentarios();
            for (CuentaPorCobrarDto cuenta : cuentas) {
                List<CfdiImpuestoDto> impuestos;
                List<PartidaIngresoDto> articulos;
                // Starts from the form chosen in the dialog. A CFDI whose payment method is
                // exactly PUE offers its own form instead, and that form is used only when the
                // dialog asks for each account's own form.
                String forma = formaSeleccionada;
                if (cuenta.getVentaId() > 0) {
                    VentaDto venta = service2
                            .getVenta(FilterBuilder.byId(cuenta.getVentaId()));
                    List<ProductoVentaDto> articuloVentas = service2
                            .findProductosVenta(FilterBuilder.byField("e.venta_id", Integer.valueOf(cuenta.getVentaId())), null, -1, -1);
                    impuestos = CfdiTaxUtils.impuestosVenta(venta);
                    articulos = CofacUtils.toPartidas(articuloVentas);
                } else {
                    IngresoDto ingreso = service2.getIngreso(FilterBuilder.byId(cuenta.getIngresoId()));
                    impuestos = CfdiTaxUtils.parseImpuestos(ingreso.getImpuestos());
                    articulos = service2
                            .findPartidasIngreso(FilterBuilder.byField("e.ingreso_id", Integer.valueOf(cuenta.getIngresoId())),
                            Order.toList(new Order[]{Order.asc("e.id")}), -1, -1);
                    if (MetodoPago.PUE.getName().equals(ingreso.getMetodoPago())) {
                        forma = ingreso.getFormaPago();
                    }
                }
                List<CuentaPorCobrarMovimientoDto> parcialidades
                        = service2.findCuentaPorCobrarMovimientos(FilterBuilder.byField("e.cuenta_id", Integer.valueOf(cuenta.getId())),
                        Order.toList(new Order[]{Order.desc("e.parcialidad")}), -1, -1);
                CuentaPorCobrarMovimientoDto movimiento = new CuentaPorCobrarMovimientoDto();
                movimiento.setCuentaId(cuenta.getId());
                movimiento.setCuentaConcepto(cuenta.getConcepto());
                movimiento.setMoneda(cuenta.getMoneda());
                // Only pesos accounts reach here, so there is no rate and the pesos amount equals
                // the amount paid.
                movimiento.setTipoCambio(null);
                movimiento.setParcialidad(1);
                movimiento.setSaldoAnterior(cuenta.getSaldo());
                movimiento.setImportePagado(cuenta.getSaldo());
                movimiento.setSaldoInsoluto(NumericUtils.ZERO);
                movimiento.setImpuestosJson(new JSONObject());
                if (parcialidades.size() > 0) {
                    movimiento.setParcialidad(parcialidades.get(0).getParcialidad() + 1);
                    movimiento.setSaldoAnterior(parcialidades.get(0).getSaldoInsoluto());
                    movimiento.setImportePagado(parcialidades.get(0).getSaldoInsoluto());
                    movimiento.setSaldoInsoluto(NumericUtils.ZERO);
                }
                movimiento.setImportePagadoMxn(movimiento.getImportePagado());

                BigDecimal docSubtotal = cuenta.getDocSubtotal();
                BigDecimal docDescuento = cuenta.getDocDescuento();
                String moneda = cuenta.getMoneda();
                BigDecimal tipoCambio = movimiento.getTipoCambio();
                CfdiTaxUtils.calculaImpuestosPago(movimiento.getImpuestosJson(),
                        docSubtotal, docDescuento, "MXN", null,
                        moneda, tipoCambio,
                        impuestos, articulos, movimiento.getImportePagado());

                CobroRealizadoDto cobro = new CobroRealizadoDto();
                cobro.setClienteId(cuenta.getClienteId());
                // When the dialog's isConceptoDeCuenta option is set, each collection uses its
                // account's concept. Otherwise the dialog's shared concept is used.
                cobro.setConcepto(unificarConceptos ? cuenta.getConcepto() : concepto);
                cobro.setAplicaPara(aplicaPara);
                cobro.setAcumulable(acumulable);
                // Payment date is either the account's own date or the single date chosen in the
                // dialog.
                cobro.setFechaPago(fechaDeSaldos ? cuenta.getFecha() : fechaSeleccionada);
                cobro.setFormaPago(formaDeSaldos ? forma : formaSeleccionada);
                cobro.setMoneda("MXN");
                cobro.setTipoCambio(null);
                cobro.setNumeroOperacion(null);
                cobro.setMonto(movimiento.getImportePagado());
                cobro.setMontoMxn(movimiento.getImportePagadoMxn());
                cobro.setNumeroOperacion(null);
                // Issuer account 0 and the receiving bank account chosen in the dialog.
                cobro.setCuentaEmisorId(0);
                cobro.setCuentaReceptorId(cuentaSeleccionada);
                cobro.setComentarios(comentarios);
                // Each collection is saved and its row refreshed before the next account. If a
                // save fails partway, the earlier collections stay saved.
                service.saveCobro(cobro, Arrays.asList(new CuentaPorCobrarMovimientoDto[]{movimiento}));
                CuentaPorCobrarDto updated = service2.getCuentaPorCobrar(FilterBuilder.byId(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updated);
            }
        }
    }

    /**
     * Registers a single collection covering all selected accounts, which must share a client,
     * through one CobroDialog. When it is saved, every covered row is refreshed and stamping is
     * offered under the same rules as cobrarIndividual.
     */
    final void cobrarYTimbrar() {
        Object[] cobroData = buildCobroData(getSelectedRows());
        CobroRealizadoDto cobro = (CobroRealizadoDto) cobroData[0];
        List<CuentaPorCobrarMovimientoDto> movimientos = (List<CuentaPorCobrarMovimientoDto>) cobroData[1];
        Map<Integer, CuentaPorCobrarDto> cuentasMap = (Map<Integer, CuentaPorCobrarDto>) cobroData[2];
        Map<Integer, List<CfdiImpuestoDto>> impuestosMap = (Map<Integer, List<CfdiImpuestoDto>>) cobroData[3];
        Map<Integer, List<PartidaIngresoDto>> articulosMap = (Map<Integer, List<PartidaIngresoDto>>) cobroData[4];
        List<CuentaPorCobrarDto> cuentas = (List<CuentaPorCobrarDto>) cobroData[5];
        boolean metodoPue = (Boolean) cobroData[6];
        boolean sinTimbrado = (Boolean) cobroData[7];
        CobroDialog cobroDialog = new CobroDialog(getWindow(), getConfigService(), getQueryService(),
                getUpdateService(), aplicaciones, cuentasMap, reportContext.getCatalogos(), impuestosMap, articulosMap);
        if (cobroDialog.registrarCobro(cobro, movimientos)) {
            for (CuentaPorCobrarDto cuenta : cuentas) {
                CuentaPorCobrarDto updated = getQueryService().getCuentaPorCobrar(FilterBuilder.byId(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updated);
            }
            getTable().clearSelection();
            if (sinTimbrado) {
                JOptionPane.showMessageDialog(getWindow(),
                        "Alguna CxC no tiene CFDI emitido o éste no ha sido timbrado, no se puede crear el CFDI de Pago",
                        "Información", JOptionPane.INFORMATION_MESSAGE);
            } else if (metodoPue) {
                JOptionPane.showMessageDialog(getWindow(),
                        "Alguna CxC es de un CFDI con método PUE, no se puede crear el CFDI de Pago", "Información",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                int timbrarPago = JOptionPane.showOptionDialog(getWindow(),
                        "El Cobro ha sido realizado, ¿Desea Timbrarlo?", "Timbrar Pago del Cliente",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                        new Object[]{"Solo Timbrar", "Timbrar y Enviar por Correo", "Cancelar"},
                        "Timbrar y Enviar por Correo");
                boolean timbrarYEnviar = false;
                boolean timbrar = false;
                if (timbrarPago == JOptionPane.OK_OPTION) {
                    timbrar = true;
                } else if (timbrarPago == JOptionPane.NO_OPTION) {
                    timbrar = true;
                    timbrarYEnviar = true;
                }
                if (timbrar) {
                    timbrarPagos(cobroDialog.getCobroId(), timbrarYEnviar);
                }
            }
        }
    }

    /**
     * Registers a single factoring collection for the selected accounts through
     * CobroFactorajeDialog, passing null as its third argument. It refreshes the covered rows on
     * success and offers no stamping.
     */
    final void cobrarFactoraje() {
        Object[] cobroData = buildCobroData(getSelectedRows());
        CobroRealizadoDto cobro = (CobroRealizadoDto) cobroData[0];
        List<CuentaPorCobrarMovimientoDto> movimientos = (List<CuentaPorCobrarMovimientoDto>) cobroData[1];
        Map<Integer, CuentaPorCobrarDto> cuentasMap = (Map<Integer, CuentaPorCobrarDto>) cobroData[2];
        Map<Integer, List<CfdiImpuestoDto>> impuestosMap = (Map<Integer, List<CfdiImpuestoDto>>) cobroData[3];
        Map<Integer, List<PartidaIngresoDto>> articulosMap = (Map<Integer, List<PartidaIngresoDto>>) cobroData[4];
        List<CuentaPorCobrarDto> cuentas = (List<CuentaPorCobrarDto>) cobroData[5];
        // aplicaciones is already loaded by buildCobroData, which runs first.
        CobroFactorajeDialog cobroFactorajeDialog = new CobroFactorajeDialog(getWindow(), getConfigService(), getQueryService(),
                getUpdateService(), aplicaciones, cuentasMap, reportContext.getCatalogos(), impuestosMap, articulosMap);
        if (cobroFactorajeDialog.registrarCobro(cobro, movimientos, null)) {
            for (CuentaPorCobrarDto cuenta : cuentas) {
                CuentaPorCobrarDto updated = getQueryService().getCuentaPorCobrar(FilterBuilder.byId(cuenta.getId()));
                getTable().getPojoModel().updatePojo(updated);
            }
            getTable().clearSelection();
        }
    }

    /**
     * Builds and stamps a payment CFDI for a saved collection. The collection is read again and
     * turned into CFDI parts, which the user reviews in PaymentComplementPanel. The saved CFDI is
     * then read again by id and stamping starts on a background thread. Cancelling the panel or
     * the stamper choice ends the method before any thread starts.
     */
    private void timbrarPagos(int cobroId, boolean timbrarYEnviar) {
        CobroRealizadoDto cobro = getQueryService().getCobroRealizado(FilterBuilder.byId(cobroId));
        Map<String, Object> comprobantes = PagoCfdiBuilder.buildPago(this.reportContext, getEmpresaInfo(), Arrays.asList(new CobroRealizadoDto[]{cobro}));
        // The builder's map is read by the keys "ingreso", "partidas", "otros", "series" and
        // "clientes". The "otros" entry is passed to the panel as its tax map.
        IngresoDto ingreso = (IngresoDto) comprobantes.get("ingreso");
        List partidas = (List) comprobantes.get("partidas");
        Map impuestos = (Map) comprobantes.get("otros");
        List series = (List) comprobantes.get("series");
        List clientes = (List) comprobantes.get("clientes");
        PaymentComplementPanel pagoPanel = new PaymentComplementPanel(getWindow(), this.reportContext,
                ingreso, partidas, impuestos, clientes, series);
        pagoPanel.setTitle("Comprobante Emitido");
        pagoPanel.setHeaderTitle("Agregar Pago 4.0");
        pagoPanel.setHeaderDescription("Rellene la información requerida");
        if (!pagoPanel.showDialog()) {
            return;
        }
        IngresoDto ingresoTimbrar = getQueryService().getIngreso(FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", ingreso.getId())}));
        boolean timbradoPorAmbos = getQueryService().getBooleanConfig("__830__");
        // Stamper type 0 means none chosen. When the setting read just above is false, the PAC
        // configured for "Pago" is used. If that is also 0 the user picks one, and cancelling that
        // choice ends the method without stamping. When the setting is true, 0 is passed on.
        int stamperType = 0;
        if (!timbradoPorAmbos) {
            stamperType = getQueryService().getTimbradoPac(CofacUtils.pacConfigKey("Pago"));
            if (stamperType == 0) {
                StamperSelectionDialog stamperDialog = new StamperSelectionDialog(getWindow());
                if (!stamperDialog.showDialog()) {
                    return;
                }
                stamperType = stamperDialog.getStamperType();
            }
        }
        final int timbrarStamperType = stamperType;
        final IngresoDto timbrarIngreso = ingresoTimbrar;
        TextDialog dialog = new TextDialog(getWindow());
        dialog.setTitle("Timbrado");
        dialog.setHeaderTitle("Timbrado");
        dialog.setHeaderDescription("Timbrado de comprobantes");
        // Stamping runs in a thread named TimbrarThread, which gets the progress dialog, the CFDI,
        // the stamper type and the send-by-email flag.
        Thread oThread = new Thread(new TimbrarTask(this, dialog, timbrarIngreso, timbrarStamperType, timbrarYEnviar));
        oThread.setName("TimbrarThread");
        oThread.start();
        dialog.clear();
    }

    /**
     * Shows every collection and discount applied to the selected account in one table. Each
     * discount becomes a pseudo-movement with form "Descuento", its concept in the
     * operation-number column and its amount negated, so a 200 discount shows as -200. Discounts
     * come after all collections, not mixed in by date.
     */
    final void showCobrosDescuentos() {
        CuentaPorCobrarDto cuenta = getSelectedRow();
        List<CuentaPorCobrarMovimientoDto> cobros = getQueryService().findCuentaPorCobrarMovimientos(FilterBuilder.byField("e.cuenta_id", Integer.valueOf(cuenta.getId())), Order.toList(new Order[]{Order.asc("cob.fechapago")}), -1, -1);
        List<CuentaPorCobrarCreditoDto> descuentos = getQueryService().findCuentaPorCobrarCreditos(FilterBuilder.byField("e.cuentadebito_id", Integer.valueOf(cuenta.getId())), Order.toList(new Order[]{Order.asc("cud.fecha")}), -1, -1);
        for (CuentaPorCobrarCreditoDto desc : descuentos) {
            CuentaPorCobrarMovimientoDto item = new CuentaPorCobrarMovimientoDto();
            item.setCobroRealizadoFecha(desc.getCuentaCreditoFecha());
            item.setCobroRealizadoForma("Descuento");
            item.setCobroRealizadoNumeroOperacion(desc.getCuentaCreditoConcepto());
            item.setCobroRealizadoMonto(desc.getImporte().negate());
            item.setCobroRealizadoMoneda(desc.getCuentaCreditoMoneda());
            cobros.add(item);
        }
        PojoTable pojoTable = new PojoTable(CuentaPorCobrarMovimientoDto.class,
                new PojoColumn[]{
            new DefaultPojoColumn("cobroRealizadoConcepto", "Concepto"),
            new DefaultPojoColumn("cobroRealizadoFecha", "Fecha", "Fecha del cobro", FormatUtils.SimpleDateFormat),
            new DefaultPojoColumn("cobroRealizadoForma", "Forma", "Forma de pago"),
            new DefaultPojoColumn("cobroRealizadoNumeroOperacion", "No. Operación", "Indica el número de operacion en el cobro o el concepto de cuenta de descuento"),
            new DefaultPojoColumn("cobroRealizadoMonto", "Monto", "Monto del cobro", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("cobroRealizadoMoneda", "Moneda", "Moneda"),
            new DefaultPojoColumn("cobroRealizadoTipoCambio", "T.C.", "Tipo de cambio cuando la moneda no es pesos mexicanos"),
            new DefaultPojoColumn("cobroRealizadoPoliza", "Póliza", "Indica la póliza de ingreso para este cobro"),
            new DefaultPojoColumn("parcialidad", "Parcialidad", "No. de cobro o parcialidad"),
            new DefaultPojoColumn("saldoAnterior", "SaldoAnt", "Saldo de la cuenta anterior al pago en su moneda", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("importePagado", "ImpPag", "Importe pagado de la cuenta en su moneda", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("saldoInsoluto", "SaldoIns", "Saldo insoluto de la cuenta en su moneda", FormatUtils.MillionFormatSixDigits),
            new DefaultPojoColumn("cobroRealizadoEmitidoSerieFolio", "REP Serie/Folio", "Serie y folio del CFDI de Pago generado por este cobro"),
            new DefaultPojoColumn("cobroRealizadoEmitidoUuid", "REP UUID", "UUID del CFDI de Pago generado por este cobro")},
                false, true);
        EmpresaTableDialog dialog = new EmpresaTableDialog(getWindow(), pojoTable);
        dialog.setTitle("Cobros y Descuentos");
        dialog.setHeaderTitle("Cuenta: " + cuenta.getConcepto());
        dialog.setHeaderDescription("Listado de cobros y descuentos aplicados");
        // The table is initialized before the rows are shown, and the rows are the combined list
        // of collections and discounts.
        dialog.initTable();
        dialog.setSize(900, 400);
        dialog.showRows(cobros);
    }

    final void openPartidasDialog() {
        // Loads the lines of every selected document and passes the count of selected accounts
        // with them to the lines report.
        List<CuentaPorCobrarDto> cuentas = getSelectedRows();
        List<PartidaIngresoDto> partidas = loadPartidas(cuentas);
        IngresoPartidasReport report = new IngresoPartidasReport(getWindow());
        report.show(cuentas.size(), partidas);
    }

    /**
     * Gathers the lines of the given accounts' documents. CFDI lines come from a single query
     * ordered by client name, issue date and description. Sale products come from one query,
     * grouped by sale, converted to lines and given the client name and RFC of their account. Sale
     * lines are added after all CFDI lines.
     */
    private List<PartidaIngresoDto> loadPartidas(List<CuentaPorCobrarDto> cuentas) {
        List<Integer> ingresoIds = new ArrayList<>();
        List<Integer> ventaIds = new ArrayList<>();
        Map<Integer, CuentaPorCobrarDto> mapCuentas = new HashMap<>();
        for (CuentaPorCobrarDto cuenta : cuentas) {
            if (cuenta.getVentaId() > 0) {
                ventaIds.add(Integer.valueOf(cuenta.getVentaId()));
                // Keyed by sale id. If two accounts point at the same sale, the later one supplies
                // the client data.
                mapCuentas.put(cuenta.getVentaId(), cuenta);
            } else {
                ingresoIds.add(Integer.valueOf(cuenta.getIngresoId()));
            }
        }
        List<PartidaIngresoDto> ingresoRows = new ArrayList<>();
        if (ingresoIds.size() > 0) {
            List<Filter> filters = FilterFactory.toList(new Filter[]{FilterFactory.in("e.ingreso_id", ingresoIds)});
            List<Order> orders = Order.toList(new Order[]{Order.asc("p.nombre"), Order.asc("ing.fechaExpedicion"), Order.asc("e.descripcion")});
            ingresoRows.addAll(getQueryService().findPartidasIngresoPorPersona(filters, orders, -1, -1));
        }
        if (ventaIds.size() > 0) {
            // The map comes from groupingBy, which doesn't promise any order of keys, so sale
            // groups may come out in any order.
            Map<Integer, List<ProductoVentaDto>> ventaRowsMap
                    = getQueryService().findProductosVenta(FilterBuilder.byField("e.venta_id", ventaIds), null, -1, -1)
                            .stream().collect(Collectors.groupingBy(ProductoVentaDto::getVentaId, Collectors.toList()));
            for (Integer ventaId : ventaRowsMap.keySet()) {
                List<PartidaIngresoDto> ventaRows = CofacUtils.toPartidas(ventaRowsMap.get(ventaId));
                CuentaPorCobrarDto cuenta = mapCuentas.get(ventaId);
                ventaRows.stream().forEach((row) -> {
                    row.setPersonaNombre(cuenta.getClienteNombre());
                    row.setPersonaRfc(cuenta.getClienteRfc());
                });
                ingresoRows.addAll(ventaRows);
            }
        }

        return ingresoRows;
    }
}
