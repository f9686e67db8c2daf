/*
 * Screen for the company's issued CFDI's: a paged, filterable table of IngresoDto rows and the
 * actions that act on them. These actions stamp, cancel, send, print, export, import and validate
 * comprobantes, and register cobros, cuentas, discounts, returns and payroll payments. onInit
 * builds the catalogue cache. reloadData then reloads the emission configuration while the session
 * is active and clears caches before the base reload. createTable builds its columns from that
 * configuration, and getFilters turns the year, period and bank-status combos into query filters.
 * Long jobs run on named threads behind a ProgressDialog or the shared TextAreaDialog.
 * Dialog-driven actions either reload rows from the DAO or mark them locally. columnsChanged saves
 * column visibility, which the next createTable reads.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.GenericQuerier;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.partidas.table.PojoMapColumn;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.support.extra.CancelacionExtra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte30.CartaPorte30Extra;
import com.belnovio.cofac.dto.empresa.support.extra.cartaporte31.CartaPorte31Extra;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.xdata.EmisionComprobanteXdata;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.discount.AccountReceivableDialog;
import com.belnovio.cofac.Con.discount.RealizarCobroDialog;
import com.belnovio.cofac.Con.discount.CuentaPorPagarDialog;
import com.belnovio.cofac.Con.discount.DiscountApplyDialog;
import com.belnovio.cofac.Con.discount.FilterMode;
import com.belnovio.cofac.Con.discount.CompletionLevel;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog3;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog4;
import com.belnovio.cofac.Con.discount.PayrollPaymentDialog;
import com.belnovio.cofac.dialogs.AddendaDialog;
import com.belnovio.cofac.dialogs.CancelReasonDialog;
import com.belnovio.cofac.dialogs.CancelReasonDialog2;
import com.belnovio.cofac.dialogs.DownloadTypeDialog3;
import com.belnovio.cofac.dialogs.EmittedLinesDialog;
import com.belnovio.cofac.dialogs.CapturaCobrosDialog;
import com.belnovio.cofac.dialogs.RegimeSelectorDialog;
import com.belnovio.cofac.dialogs.RegimenSelectorDialog;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.ventas.dialogs.WarehouseSelectorDialog;
import com.belnovio.cofac.Con.dialogs2.PermissionDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.dialogs.ContactDialog;
import com.belnovio.cofac.Con.dialogs.ListSelectorDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.Con.dialogs.TextCaptureDialog;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.RangeDateFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.event.ColumnsChangedListener;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

import java.awt.Color;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.Sides;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Paged list of emitted comprobantes (IngresoDto) with the toolbar actions that act on the
 * selection. As a column listener it saves the visible-column set that createTable reads back.
 */
public class IngresosEmitidosPanel extends PojoPagedPanel<IngresoDto> implements ColumnsChangedListener {
    Object lock = new Object();
    boolean conciliado;
    /**
     * Built in createButtonPanel from method references to this panel. It receives the emission
     * configuration on active reloads and handles the clone and edit flows.
     */
    CfdiActionFactory cobranzaPanel;
    /**
     * The year and period combos together become an e.fechaexpedicion filter in getFilters.
     */
    JComboBox anioCombo;
    JComboBox periodoCombo;
    /**
     * Holds NamedObject entries whose ids 0 to 4 select the bank-status branch in getFilters.
     */
    private JComboBox statusBancoCombo;
    private TextAreaDialog dialogoProgreso;
    /**
     * Source of column visibility, tax-code history and the agents flag read by createTable and
     * isHabilitarAgentes.
     */
    private EmisionComprobanteXdata configuracion;
    /**
     * Holds the company service, catalogue DAO, record service, querier and object mapper. Its
     * currency list is passed to PaymentCaptureDialog4.
     */
    private CatalogCache cobrosManager;
    /**
     * Tax lists per regimen; cleared on every reloadData.
     */
    private Map<String, List<ImpuestoDto>> impuestosCache = new HashMap<>();

    public IngresosEmitidosPanel() {
        super(true, true);
    }

    // The comprobantes are read through the query facade, written through the business facade,
    // and their payroll parts read through the generic querier.

    RecordService invoiceRepository() {
        return getRecordService();
    }

    GenericQuerier dataService() {
        return getGenericQuerier();
    }

    // The tasks and actions of this screen reach the same facades under these names.

    RecordService getService() {
        return getRecordService();
    }

    @Override
    public String getTitle() {
        return "Comprobantes » Comprobantes Emitidos";
    }

    @Override
    public String getDescription() {
        return "Administración de los comprobantes emitidos (CBB, CFD y CFDI)";
    }

    @Override
    protected Class<IngresoDto> getPojoClass() {
        return IngresoDto.class;
    }

    /**
     * Passed to CfdiActionFactory as its tax-list callback, so the factory reads taxes through
     * this per-regimen cache.
     */
    private List<ImpuestoDto> loadImpuestos(String regimenId) {
        // Cached per regimenId. "Global" reuses the "Factura" tax list but is stored under its own
        // key. A null result is stored as well, but the next call treats null as a miss and
        // queries again.
        List<ImpuestoDto> lista = impuestosCache.get(regimenId);
        if (lista == null) {
            if ("Global".equals(regimenId))
                lista = getCatalogoDao().listImpuestosPorClave("Factura");
            else
                lista = getCatalogoDao().listImpuestosPorClave(regimenId);
            impuestosCache.put(regimenId, lista);
        }
        return lista;
    }

    /**
     * Returns the CatalogCache built in initialize(); it is null before that.
     */
    private CatalogCache getCobrosManager() {
        return cobrosManager;
    }

    /**
     * Reads the loaded configuration. It is only valid after reloadData has loaded it, and that
     * happens only while the extra-service flag is true.
     */
    private boolean isHabilitarAgentes() {
        return configuracion.isHabilitarAgentes();
    }

    /**
     * Factory callback that reads the company id from the session context on every call instead of
     * keeping a copy.
     */
    private int getEmpresaId() {
        return getSessionContext().getEmpresaId();
    }

    @Override
    protected JPanel createButtonPanel(JPanel searchPanel) {
        // The callbacks are positional and must follow CfdiActionFactory's constructor order.
        // reloadData calls fillXdata on this field, so it must exist before the first reload with
        // the extra-service flag on.
        cobranzaPanel = new CfdiActionFactory(
                getParentWindow(),
                this::getCobrosManager,
                this::loadImpuestos,
                this::isHabilitarAgentes,
                this::copySelectedAsDraft,
                this::getEmpresaId,
                this::getRfcEmpresa,
                this::refreshRow,
                this::actualizarPojo
        );

        // Toolbar order: reset, the three combos, the factory action, clone, edit, delete, then
        // the bank actions, a filler and the filter toggle at the right edge.
        JPanel searchBar = new JPanel(new MigLayout("insets 0"));

        JPanel searchComboPanel = new JPanel(new MigLayout("insets 0"));
        searchComboPanel.add(GuiUtils.createBoldLabel("Año"));
        searchComboPanel.add(GuiUtils.createBoldLabel("Periodo"));
        searchComboPanel.add(GuiUtils.createBoldLabel("Status Banco"), "wrap");
        // The combos are created in createFilterComponent, which must have run before this.
        searchComboPanel.add(anioCombo, "growx");
        searchComboPanel.add(periodoCombo, "growx");
        searchComboPanel.add(statusBancoCombo, "growx");

        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        searchBar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        searchBar.add(searchComboPanel);
        searchBar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        // The factory action gets registerObserver and a supplier that re-reads the session's
        // active flag each time it is called.
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(cobranzaPanel.createAction(this::registerObserver, ()-> getSessionContext().isActive()))));
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CloneAction(this))));
        searchBar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditInvoiceAction(this))));
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteCfdiAction(this))));
        searchBar.add(new JSeparator(JSeparator.VERTICAL), "growy");
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CreateReceivableAction(this))));
        // The collect and pay menus receive the license read when the toolbar is built, not when
        // they are used.
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CollectMenuAction(this, licenseService().getLicense()))));
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new DiscountAction(this))));
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReturnInvoiceAction(this))));
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new CreatePayableAction(this))));
        searchBar.add(GuiUtils.reporteForm(GuiUtils.createButton(new PagarDropDownAction(this, licenseService().getLicense()))));
        // An empty label at 100% width pushes the filter toggle to the right edge.
        searchBar.add(new JLabel(), "width 100%");

        // getContentComponent must return a JSplitPane here, or the cast throws.
        JToggleButton btnOcultarBusqueda = new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()));

        searchBar.add(GuiUtils.reporteForm(btnOcultarBusqueda), "align right");

        return searchBar;
    }

    @Override
    protected PojoTable createTable() {
        // Visibility comes from the saved column map in the configuration, so configuracion must
        // be loaded before the table is built.
        Map<String, Boolean> showColumnMap = configuracion.getColumnasMap();
        // Columns are added in display order. Each one's visibility comes from showColumnMap under
        // its property name.
        List<PojoColumn> tableColumns = new ArrayList<>();
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"modalidad"), "modalidad", "Versión", "Versión del CFDI"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"categoria"), "categoria", "Categoria", "Categoria"));
        // Uses the same e.extra->>'rf' expression as the RF Emisor filter.
        tableColumns.add(new ColumnBuilder(isColumnEnabled(showColumnMap,"rfEmisor"), "rfEmisor", "RF Emisor", "Régimen fiscal del emisor").setExportFields("e.extra->>'rf'"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"status"), "status", "Status", "Estado de la Factura"));
        // Timestamp columns render with TimestampSatFormat, money columns with MillionFormat, and
        // the payroll date columns use LocalDateUtils.SimpleDateFormat.
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"fechaExpedicion"), "fechaExpedicion", "Expedición", "Fecha de Expedición", CellRendererFactory.of(FormatUtils.TimestampSatFormat)));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"fechaCancelacion"), "fechaCancelacion", "Cancelación", "Fecha de Cancelación", CellRendererFactory.of(FormatUtils.TimestampSatFormat)));
        // ColumnBuilder columns add an export expression through setExportFields, here p.nombre
        // and p.rfc for the client columns.
        tableColumns.add(new ColumnBuilder(isColumnEnabled(showColumnMap,"personaNombre"), "personaNombre", "Cliente", "Nombre del cliente").setExportFields("p.nombre"));
        tableColumns.add(new ColumnBuilder(isColumnEnabled(showColumnMap,"personaRfc"), "personaRfc", "RFC", "RFC del cliente").setExportFields("p.rfc"));
        // Present only with agents enabled; this shifts the position of every later column.
        if (configuracion.isHabilitarAgentes())
            tableColumns.add(new ColumnBuilder(isColumnEnabled(showColumnMap,"agenteVentas"), "agenteVentas", "Agente", "Agente de Ventas").setExportFields("av.nombre"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"uso"), "uso", "Uso", "Uso del CFDI para el cliente"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"serie"), "serie", "Serie", "Serie"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"folio"), "folio", "Folio", "Folio de la Factura"));
        tableColumns.add(new ColumnBuilder(isColumnEnabled(showColumnMap,"nominaFechaPago"), "nominaFechaPago", "NFP", "Fecha de Pago de Nómina", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setExportFields("n.fechapago"));
        tableColumns.add(new ColumnBuilder(isColumnEnabled(showColumnMap,"nominaFechaInicialPago"), "nominaFechaInicialPago", "NFIP", "Fecha Inicial del Periodo de Pago de Nómina", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setExportFields("n.fechainicialpago"));
        tableColumns.add(new ColumnBuilder(isColumnEnabled(showColumnMap,"nominaFechaFinalPago"), "nominaFechaFinalPago", "NFFP", "Fecha Final del Periodo de Pago de Nómina", CellRendererFactory.of(LocalDateUtils.SimpleDateFormat)).setExportFields("n.fechafinalpago"));
        tableColumns.add(new ColumnBuilder(isColumnEnabled(showColumnMap,"nominaDiasPagados"), "nominaDiasPagados", "NDP", "Dias Pagados de Nómina").setExportFields("n.diaspagados"));
        tableColumns.add(new ColumnBuilder(isColumnEnabled(showColumnMap,"nominaRegistroPatronal"), "nominaRegistroPatronal", "R.P.", "Registro Patronal de Nómina").setExportFields("n.registropatronal"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"formaPago"), "formaPago", "Forma", "Forma de Pago"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"condicionesPago"), "condicionesPago", "Condiciones", "Condiciones de Pago"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"tipoComprobante"), "tipoComprobante", "Comprobante", "Tipo de Comprobante"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"exportacion"), "exportacion", "Exportación", "Exportación"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"metodoPago"), "metodoPago", "Método", "Método de Pago"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"cuentaPago"), "cuentaPago", "Cuenta", "Cuenta de Pago"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"lugarExpedicion"), "lugarExpedicion", "L. Expedición", "Lugar de Expedición"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"motivoDescuento"), "motivoDescuento", "Motivo", "Motivo del Descuento"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"moneda"), "moneda", "Moneda", "Tipo de Moneda Utilizada"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"tipoCambio"), "tipoCambio", "Cambio", "Tipo de Cambio para la Moneda Utilizada", CellRendererFactory.of(FormatUtils.MillionFormat)));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"subtotal"), "subtotal", "Subtotal", "Subtotal con el Descuento Aplicado en Caso de que Exista", CellRendererFactory.of(FormatUtils.MillionFormat)));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"descuento"), "descuento", "Descuento", "Cantidad a Descontar", CellRendererFactory.of(FormatUtils.MillionFormat)));

        //Impuestos
        for (String code : configuracion.getHistorialImpuestos()) {
            // One column per tax code in the history list. Its visibility key is "impuestosMap" +
            // code, the same form columnsChanged stores for a PojoMapColumn, so the saved setting
            // is found again. For code "ABC" the key is "impuestosMapABC" and the SQL reads the
            // "v" field of that code's entry in the e.impuestos JSON, cast to decimal.
            tableColumns.add(new PojoMapColumn(isColumnEnabled(showColumnMap,"impuestosMap" + code), "impuestosMap", BigDecimal.class, code, code, CellRendererFactory.of(FormatUtils.MillionFormat), code).setExportFields(String.format("#(e.impuestos->'%s'->>'v')::decimal", code)));
        }

        // total comes after the per-tax columns, so with two history codes it sits two places
        // further right than with none.
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"total"), "total", "Total", "Total", CellRendererFactory.of(FormatUtils.MillionFormat)));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"statusBanco"), "statusBanco", "Bancos", "Status del CFDI en Bancos"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"origen"), "origen", "Origen", "CFDI origen en parcialidades"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"enviado"), "enviado", "Enviado", "Dirección de correo a la que fué enviada la factura"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"uuid"), "enviadoCancelacion", "Env. Can.", "Dirección de correo a la que fué enviado el acuse de cancelación"));
        tableColumns.add(new DefaultPojoColumn(isColumnEnabled(showColumnMap,"uuid"), "uuid", "UUID", "Identificador Único Universal (Universally Unique IDentifier)"));

        // The two true flags go to PojoTable. This panel then listens for column changes so it can
        // save them.
        PojoTable table = new PojoTable(IngresoDto.class, tableColumns.toArray(new PojoColumn[tableColumns.size()]), true, true);
        table.addColumnsChangedListener(this);

        //set default sort order
        int columnaFechaExpedicion = -1;
        // The sort index counts only enabled columns, not positions in tableColumns, since hidden
        // and optional columns shift it. With every column enabled fechaExpedicion is at 4; with
        // modalidad and status disabled it becomes 2. If fechaExpedicion itself is disabled the
        // loop ends without a match and no default sort is added.
        int index = -1;
        for (int i = 0; i < tableColumns.size(); i++) {
            PojoColumn column = tableColumns.get(i);
            if(column.isEnabled()) {
                index ++;
                if ("fechaExpedicion".equals(column.getProperty())) {
                    columnaFechaExpedicion = index;
                    break;
                }
            }
        }
        if (columnaFechaExpedicion >= 0)
            table.getPojoModel().addSort(columnaFechaExpedicion, PojoTableModel.SORT_DIR.DESC);

        //Set Header for sums
        LabelWithValueHeaderLabel totales = new LabelWithValueHeaderLabel("Sumas:", "Subtotal=0.00, Descuento=0.00, Total=0.00");
        // The header label starts at zero sums for subtotal, discount and total.
        table.addHeaderLabel(totales);

        //add selection listener to autosum totals
        ListSelectionListener todotlsTableSelection = new SelectionTotalsListener2(this, totales);
        // The listener receives the header label so it can write the sums of the selected rows
        // into it.
        table.getSelectionModel().addListSelectionListener(todotlsTableSelection);

        Color yellow = new Color(0xFFFF99);
        Color lavender = new Color(0x9999FF);
        Color pink = new Color(0xFF9999);
        Color lightBlue = new Color(0x99D6FF);
        Color lightGreen = new Color(0xCCFFCC);
        Color green = new Color(0x66FF66);

        // The colors are passed positionally in this order (yellow, pink, lavender, ...), not in
        // declaration order. Swapping arguments changes which rows get which color.
        table.setCellColorer(new InvoiceRowColorer(this, table, yellow, pink, lavender, lightBlue, lightGreen, green));

        return table;
    }

    @Override
    public void onInit() {
        // Built before super.initialize(). reloadData calls clearCache on it, which needs a
        // non-null instance.
        this.cobrosManager = new CatalogCache(getCompanyService(), getCatalogoDao(), invoiceRepository(), dataService(), getObjectMapper());
        // The base onInit runs only after cobrosManager exists.
        super.onInit();
    }

    @Override
    protected void reloadData() {
        // The three combos are editable only while getSessionContext().isActive() is true.
        anioCombo.setEnabled(getSessionContext().isActive());
        periodoCombo.setEnabled(getSessionContext().isActive());
        statusBancoCombo.setEnabled(getSessionContext().isActive());
        // configuracion is cleared first and reloaded only under the same flag. With the flag off
        // it stays null, and createTable and isHabilitarAgentes read it.
        configuracion = null;
        // The caches are emptied before super.reloadData(), so reloaded rows don't reuse tax lists
        // from the previous load.
        cobrosManager.clearCache();
        impuestosCache.clear();
        if (getSessionContext().isActive()) {
            configuracion = getXdataFactory().buildEmisionComprobante();
            // The factory receives the new configuration on every active reload. While inactive it
            // keeps whatever it was last given.
            cobranzaPanel.fillXdata(configuracion);
        }
        // The base reload runs last, after the configuration and caches are ready for the rows it
        // loads.
        super.reloadData();
    }

    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        // Each wrapper pairs a visible label with a filter property on a query column expression,
        // and the panel is passed to every property.
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        // Combo values must match the stored e.categoria strings exactly, accents included.
        filters.add(new FilterPropertyWrapper("Categoria", new ComboFilterProperty("e.categoria", this, new Object[]{"Factura", "Global", "Honorarios", "Arrendamiento", "Nota de Crédito", "Donativo", "Escuelas", "Traslado", "Carta Porte", "Nómina", "Pago"})));
        filters.add(new FilterPropertyWrapper("Status", new ComboFilterProperty("e.status", this, new Object[]{"Pendiente", "Vigente", "En Proceso", "Cancelado"})));
        filters.add(new FilterPropertyWrapper("Cliente", new TextFilterProperty("p.nombre", this)));
        filters.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("p.rfc", this)));
        filters.add(new FilterPropertyWrapper("RF Emisor", new TextFilterProperty(String.format("e.extra->>'%s'", "rf"), this)));
        filters.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("e.serie", this)));
        filters.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("e.folio", this)));
        filters.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("e.uuid", this)));
        // Tipo de Comprobante values are lower-case, unlike the capitalised categoria values
        // above.
        filters.add(new FilterPropertyWrapper("Tipo de Comprobante", new ComboFilterProperty("e.tipocomprobante", this, new Object[]{"ingreso", "egreso", "traslado", "nomina", "pago"})));
        filters.add(new FilterPropertyWrapper("Forma de Pago", new TextFilterProperty("e.formapago", this)));
        filters.add(new FilterPropertyWrapper("Método de Pago", new TextFilterProperty("e.metodopago", this)));
        // The payroll pay date is filtered as a range on n.fechapago.
        filters.add(new FilterPropertyWrapper("Nómina Fecha Pago", new RangeDateFilterProperty("n.fechapago", this, 1)));
        return filters;
    }

    @Override
    protected List<Filter> getFilters() {
        // super.getFilters() may return null; a fresh list is used then.
        List<Filter> filters = super.getFilters();
        if (filters == null)
            filters = new ArrayList<>();

        //Filtro por fecha de expedición
        CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(anioCombo, periodoCombo, "e.fechaexpedicion"));

        //Filtro por status del banco
        int statusVal = ((NamedObject) statusBancoCombo.getSelectedItem()).getId();
        if(statusVal == 1) {
            //Pendientes
            filters.add(FilterFactory.eq("e.status", "Vigente"));
            // Pendientes includes rows whose statusbanco is null, so vigente CFDIs never sent to
            // banks count as pending.
            filters.add(FilterFactory.or(FilterFactory.isNull("e.statusbanco"), FilterFactory.in("e.statusbanco", new String[]{"Por Cobrar", "Por Descontar", "Abonada"})));
        } else if (statusVal == 2) {
            //Cobrados
            filters.add(FilterFactory.eq("e.status", "Vigente"));
            filters.add(FilterFactory.eq("e.statusbanco", "Cobrada"));
        } else if (statusVal == 3) {
            //Devueltos
            filters.add(FilterFactory.eq("e.status", "Vigente"));
            filters.add(FilterFactory.eq("e.statusbanco", "Devuelta"));
        } else if (statusVal == 4) {
            //Descontados
            filters.add(FilterFactory.eq("e.status", "Vigente"));
            filters.add(FilterFactory.eq("e.statusbanco", "Descontada"));
        }
        // The returned list combines the base filters, the optional date filter and the bank
        // filters, all applied together.
        return filters;
    }

    @Override
    protected List<IngresoDto> filterDtos(List<IngresoDto> result) {
        // Fills the tax maps that the impuestosMap columns read. refreshRow and actualizarPojo do
        // the same for single rows.
        return CfdiReportUtils.loadIngresoTaxMaps(result);
    }

    @Override
    protected JPanel createHeaderPanel() {
        // Creates the three combos that createButtonPanel places and getFilters reads.
        this.anioCombo = GuiUtils.createAutocompletionComboBox();
        this.periodoCombo = GuiUtils.createAutocompletionComboBox();
        this.statusBancoCombo = GuiUtils.createAutocompletionComboBox();

        // Years and month periods fill the first two combos before any listener exists.
        FormUtils.fillYears(this.anioCombo, true);
        FormUtils.fillMonthPeriods(this.periodoCombo, true);

        // These ids must match the branches in getFilters.
        this.statusBancoCombo.addItem(new NamedObject(0, "Todos"));
        this.statusBancoCombo.addItem(new NamedObject(1, "Pendientes"));
        this.statusBancoCombo.addItem(new NamedObject(2, "Cobrados"));
        this.statusBancoCombo.addItem(new NamedObject(3, "Devueltos"));
        this.statusBancoCombo.addItem(new NamedObject(4, "Descontados"));
        this.statusBancoCombo.setSelectedItem(0);

        // The listeners are added after the combos are filled, so filling them doesn't trigger a
        // reset.
        ResetOnSelectListener listener = new ResetOnSelectListener(this);
        // One ResetOnSelectListener instance is shared by all three combos, so a change in any of
        // them triggers the same reset.
        this.anioCombo.addItemListener(listener);
        this.periodoCombo.addItemListener(listener);
        this.statusBancoCombo.addItemListener(listener);
        return super.createHeaderPanel();
    }

    @Override
    protected JPanel createPagingPanel(JPanel searchPanel) {
        // Bottom bar with the item, stamp, XML, PDF, export, addenda, e-mail, import, validate and
        // cancel actions, handed to the base paging panel.
        JPanel bPanel = new JPanel(new MigLayout("insets 0"));
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowItemsAction(this))));

        bPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new StampAction(this))));
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlViewAction(this))));
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfDropDownAction(this))));
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportMenuAction3(this))));
        bPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddendaMenuAction(this))));
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EmailAction(this))));
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportFilesAction(this))));
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportFromSatAction(this))));
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ValidateMenuAction4(this))));
        bPanel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        bPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CancelMenuAction(this))));
        return super.createPagingPanel(bPanel);
    }

    /**
     * Builds the map CfdiActionFactory uses to start a copy of the selected CFDI; a row must be
     * selected. The copy becomes an unstamped Pendiente draft: id 0, empty folio, and no UUID,
     * XML, certificate or folios record. The consumer reads the map keys ("ingreso", "partidas",
     * "cartaPorte30", "nomina", ...).
     */
    protected Map<String, Object> copySelectedAsDraft() {
        IngresoDto selected = getTable().getSelectedPojo();
        // Partidas are fetched by the original id before the copy's id is zeroed.
        List<PartidaIngresoDto> clones = getCatalogoDao().findPartidasIngreso(selected.getId());
        IngresoDto clon = DtoCopier.copyIngreso(selected);
        // The draft keys reset below are all set on the object DtoCopier returned. The selected
        // row is only read.
        clon.setId(0);
        clon.setStatus("Pendiente");
        clon.setFolio("");
        // The expedition time is set ten minutes before the current time.
        clon.setFechaExpedicion(LocalDateUtils.fromLocalDateTime(LocalDateTime.now().minusMinutes(10)));
        clon.setFechaCancelacion(null);
        clon.setConfirmacion(null);
        clon.setLugarExpedicion(null);
        clon.setUuid(null);
        clon.setEnviado(null);
        clon.setFoliosCfdiId(0);
        clon.setCertificadoEmisor(null);
        clon.setXmlId(0);

        //Assign temporary negative ids to the cloned items
        int id = -1;
        // Three partidas get -1, -2 and -3, so none collides with a stored positive id or with
        // another copy.
        for (PartidaIngresoDto cloned : clones) {
            cloned.setId(id--);
        }

        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("ingreso", clon);
        objectMap.put("partidas", clones);

        // Only Carta Porte and Nómina comprobantes add extra map keys. Every other category
        // returns just ingreso and partidas.
        if ("Carta Porte".equals(clon.getCategoria())) {
            JSONObject extraJson = VentaJsonUtils.parseJsonOrEmpty(clon.getExtra());
            // When both versions exist, cartaPorte30 wins. A Carta Porte with neither version adds
            // no extra key.
            if (extraJson.has("cartaPorte30")) {
                CartaPorte30Extra cartaPorte30Extra = VentaJsonUtils.readJsonAs(getObjectMapper(), extraJson.getJSONObject("cartaPorte30"), CartaPorte30Extra.class);
                objectMap.put("cartaPorte30", cartaPorte30Extra);
            } else if (extraJson.has("cartaPorte31")) {
                CartaPorte31Extra cartaPorte31Extra = VentaJsonUtils.readJsonAs(getObjectMapper(), extraJson.getJSONObject("cartaPorte31"), CartaPorte31Extra.class);
                objectMap.put("cartaPorte31", cartaPorte31Extra);
            }
        } else if ("Nómina".equals(clon.getCategoria())) {
            // The nómina record comes from the querier by nominaId. Its percepciones, deducciones,
            // incapacidades, horas extra, metadata and compensación come from the catalogue DAO.
            NominaDto nomina = dataService().findById(NominaDto.class, clon.getNominaId());
            List<PercepcionDto> percepciones = getCatalogoDao().listPercepciones(nomina.getId());
            List<DeduccionDto> deducciones = getCatalogoDao().listDeducciones(nomina.getId());
            List<IncapacidadDto> incapacidades = getCatalogoDao().listIncapacidades(nomina.getId());
            List<HoraExtraDto> horasExtras = getCatalogoDao().listHorasExtra(nomina.getId());
            Map<String, String> metadata = getCatalogoDao().mapaClaveValorNomina(nomina.getId());
            CompensacionNominaDto compensacion = getCatalogoDao().findCompensacionNomina(nomina.getId());
            // Ids are zeroed only after the children were fetched by the original nómina id, so
            // the copies are saved as new records. compensacion may be null and is stored as null.
            nomina.setId(0);
            percepciones.stream().forEach(p -> p.setId(0));
            deducciones.stream().forEach(p -> p.setId(0));
            incapacidades.stream().forEach(p -> p.setId(0));
            horasExtras.stream().forEach(p -> p.setId(0));
            if (compensacion != null)
                compensacion.setId(0);

            objectMap.put("nomina", nomina);
            objectMap.put("percepciones", percepciones);
            objectMap.put("deducciones", deducciones);
            objectMap.put("incapacidades", incapacidades);
            objectMap.put("horasExtras", horasExtras);
            objectMap.put("metadatos", metadata);
            objectMap.put("compensacion", compensacion);
        }
        return objectMap;
    }

    /**
     * Callback handed to CfdiActionFactory. It loads the comprobante by id, fills its tax maps and
     * adds it as a new top row, then calls refresh.
     */
    private void refreshRow(int ingresoId) {
        // The selected index is read before the refreshed row is inserted at the top.
        int indexToSelect = getTable().getSelectedRow();
        // Expects a match for the id; no match throws at get(0).
        IngresoDto updateDto = CollectionUtils.toList(getCatalogoDao().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", ingresoId)))).get(0);
        updateDto = CfdiReportUtils.loadIngresoTaxMaps(CollectionUtils.toList(updateDto)).get(0);
        // insertPojo adds a row at index 0 rather than replacing the existing one.
        getTable().getPojoModel().insertPojo(updateDto, 0);
        refresh();
        // getSelectedRow returns -1 with nothing selected, and then no row is reselected.
        if (indexToSelect >= 0) {
            getTable().clearSelection();
            //the new row is inserted at the top, so the selection moves down one row
            getTable().setRowSelectionInterval(indexToSelect + 1, indexToSelect + 1);
        }
    }

    final void cloneSelected() {
        // Clone works on the single selected pojo, the same row getSelectedPojo returns.
        IngresoDto selected = getTable().getSelectedPojo();
        // Only CFDI 4.0 comprobantes are accepted.
        if (!"CFDI 4.0".equals(selected.getModalidad())) {
            throw new RuntimeException("La versión del comprobante debe ser 4.0");
        }
        // The 4.0 row is handed to the factory's fillIngreso.
        cobranzaPanel.fillIngreso(selected);
    }

    @Override
    protected void onDoubleClick() {
        // Editing works on one CFDI only; the exception aborts the action.
        if (getTable().getSelectedRowCount() > 1) {
            throw new RuntimeException("Para modificar debe seleccionar un solo CFDI");
        }
        IngresoDto selected = getTable().getSelectedPojo();
        System.out.println(selected.getExtra());
        if (!"CFDI 4.0".equals(selected.getModalidad())) {
            throw new RuntimeException("La versión del comprobante debe ser 4.0");
        }
        // The single selected 4.0 row is handed to the factory's refreshIngreso.
        cobranzaPanel.refreshIngreso(selected);
    }

    private void actualizarPojo(int ingresoId) {
        IngresoDto updateDto = CollectionUtils.toList(getCatalogoDao().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", ingresoId)))).get(0);
        updateDto = CfdiReportUtils.loadIngresoTaxMaps(CollectionUtils.toList(updateDto)).get(0);
        // Replaces the matching row in place, unlike refreshRow, which inserts at the top.
        getTable().getPojoModel().updatePojo(updateDto);
    }

    final void correctSelected() {
        // AlmacenProductoDto is used only to carry menu options. The id selects the action and the
        // clave is the id as text.
        BiFunction<Integer, String, AlmacenProductoDto> createWarehouse = (id, desc) -> {
            AlmacenProductoDto warehouse = new AlmacenProductoDto();
            warehouse.setId(id);
            warehouse.setClave(Integer.toString(id));
            warehouse.setDescripcion(desc);
            return warehouse;
        };

        // Menu order as shown: the three corrections, then Cancelar with id 0.
        List<AlmacenProductoDto> warehouseList = CollectionUtils.toList(
                createWarehouse.apply(1, "Modificar Folio"),
                createWarehouse.apply(2, "Modificar Registro Patronal"),
                createWarehouse.apply(3, "Corregir Prefijo TFD"),
                createWarehouse.apply(0, "Cancelar")
                );

        // A false showDialog returns without change, and nothing is read from the selection.
        WarehouseSelectorDialog warehouseDlg = new WarehouseSelectorDialog(getParentWindow(), warehouseList);
        if (warehouseDlg.showDialog()) {
            AlmacenProductoDto selectedWarehouse = warehouseDlg.getSelectedWarehouse();
            // Id 0 (Cancelar) exits and 1 and 2 pick their branches. Any other id falls into the
            // TFD-prefix branch.
            if (selectedWarehouse.getId() == 0) {
                return;
            }
            // Options 1 and 3 need a single row. Option 2 accepts several, as long as every one is
            // a nómina CFDI.
            List<IngresoDto> selectedDtos = getSelectedDtos();
            if (selectedWarehouse.getId() == 1) {
                if (selectedDtos.size() > 1) {
                    throw new RuntimeException("Para modificar el folio debe seleccionar solo un CFDI");
                }
                IngresoDto ingresoDto = selectedDtos.get(0);
                // The folio can change only before stamping (xmlId 0).
                if (ingresoDto.getXmlId() > 0)
                    throw new RuntimeException("No puede editar el comprobante por que ya fue timbrado, lo más que puede hacer es cancelarlo");

                TextCaptureDialog dialog = new TextCaptureDialog(getParentWindow(), 0, 16);
                dialog.setTitle("Cambiar Folio");
                dialog.setFormTitle("Cambiar Folio");
                dialog.setFormDescription("Escriba el nuevo Folio");
                // The capture dialog starts with the current folio. The new text is stored with
                // setIngresoNota, copied onto the row object and updated in place.
                if (dialog.showWithText(ingresoDto.getFolio())) {
                    String changedFolio = dialog.getText();
                    invoiceRepository().setIngresoNota(ingresoDto.getId(), changedFolio);
                    ingresoDto.setFolio(changedFolio);
                    getTable().getPojoModel().updatePojo(ingresoDto);
                }
            } else if (selectedWarehouse.getId() == 2) {
                // Keeps nómina ids greater than 0. If any selected CFDI has none, the counts
                // differ and the whole batch is rejected. Otherwise all are updated in one call.
                List<Integer> NominaIds = selectedDtos.stream().filter(p -> p.getNominaId() > 0).map(IngresoDto::getNominaId).collect(Collectors.toList());
                if (NominaIds.size() != selectedDtos.size()) {
                    throw new RuntimeException("Para modificar el registro patronal debe seleccionar solo CFDI's de nómina");
                }

                // The options are the keys of a configuration map, sorted alphabetically.
                List<String> regPatronal = getCatalogoDao().jsonObjetoPorClave("__070__").keySet().stream().sorted().collect(Collectors.toList());
                // Options come from the sorted keys of the "__070__" map, and the chosen one goes
                // out with every nómina id.
                ListSelectorDialog<String> dialog = new ListSelectorDialog<>(getParentWindow(), regPatronal);
                dialog.setTitle("Registro Patronal");
                dialog.setFormTitle("Registro Patronal");
                dialog.setFormDescription("Seleccione un R.P.");
                if (!dialog.showSelector())
                    return;

                String registro = dialog.getSelected();
                // No table row is refreshed after this call.
                invoiceRepository().timbrarIds(NominaIds, registro);
            } else {
                if (selectedDtos.size() > 1)
                    throw new RuntimeException("Para corregir el prefijo TFD en el archivo xml debe seleccionar solo un CFDI");

                // The single row must be stamped, be CFDI 4.0 and meet the expedition cutoff
                // before its xmlId goes to printVenta.
                IngresoDto ingresoDto = selectedDtos.get(0);
                if (ingresoDto.getXmlId() == 0)
                    throw new RuntimeException("Para corregir el prefijo TFD el comprobante debe estar timbrado");

                // Requires a CFDI 4.0 expedited at or after the fixed cutoff. Because isBefore is
                // used, a CFDI expedited exactly at the cutoff time passes.
                if (LocalDateUtils.toLocalDateTime(ingresoDto.getFechaExpedicion()).isBefore(LocalDateTime.of(2023, 8, 25, 0, 0, 0)) || !"CFDI 4.0".equals(ingresoDto.getModalidad()))
                    throw new RuntimeException("Solo se pueden corregir comprobantes emitidos despúes del 25 de agosto del 2023 y version 4.0");

                // As with option 2, the table row isn't reloaded afterwards.
                invoiceRepository().printVenta(ingresoDto.getXmlId());

            }
        }
    }

    @Override
    protected void deleteSelected() {
        // Rows come straight from the table's selection, in table order, for both the check and
        // the delete loop.
        List<IngresoDto> list = getTable().getSelectedPojos();
        // The confirmation comes before the stamped check, so an accepted prompt can still end in
        // a rejection.
        if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar los comprobantes seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        // All rows are checked before any delete. Stamped CFDIs can be deleted only if they were
        // imported.
        for (IngresoDto ingresoDto : list) {
            //Cfdi stamped and not imported
            if (ingresoDto.getXmlId() > 0 && !ingresoDto.isImportado()) {
                throw new RuntimeException("No puede eliminar el comprobante " + StringUtils.trimToEmpty(ingresoDto.getSerie()) + StringUtils.trimToEmpty(ingresoDto.getFolio()) + " por que ya fue timbrado, lo más que puede hacer es cancelarlo");
            }
        }

        // Each delete hits the service and the table one at a time, so a failure partway leaves
        // earlier rows deleted.
        for (IngresoDto ingresoDto : list) {
            invoiceRepository().cancelIngreso(ingresoDto.getId());
            getTable().getPojoModel().deletePojo(ingresoDto);
            // refreshData runs once per row, right after that row leaves the model.
            refreshData();
        }
    }

    final void createReceivable() {
        // A single selection opens the prefilled dialog; two or more are registered directly after
        // one confirmation.
        if (getTable().getSelectedRowCount() == 1) {
            IngresoDto selected = getSelectedDto();
            // The cuenta is prefilled from the CFDI: id, currency, rate, total, a "CFDI " plus
            // label concept, the expedition date, and the peso total below.
            CuentaPorCobrarDto cuenta = new CuentaPorCobrarDto();
            cuenta.setIngresoId(selected.getId());
            cuenta.setMoneda(selected.getMoneda());
            cuenta.setTipoCambio(selected.getTipoCambio());
            cuenta.setTotal(selected.getTotal());
            cuenta.setConcepto("CFDI " + CfdiReportUtils.ingresoLabel(selected));
            cuenta.setFecha(selected.getFechaExpedicion());
            // Peso amounts keep the total; others convert as total × tipoCambio, e.g. 100 at 17.50
            // gives 1,750.
            cuenta.setTotalMxn(CfdiReportUtils.isPesoAmount(selected.getMoneda(), selected.getTipoCambio()) ? selected.getTotal() : NumericUtils.bgMuliply(selected.getTotal(), selected.getTipoCambio()));

            AccountReceivableDialog dlg = new AccountReceivableDialog(getParentWindow(), invoiceRepository());
            dlg.setFormTitle("Crear Cuenta por Cobrar");
            // Only a true result from load reloads the row with its tax maps. A false result
            // leaves the table unchanged.
            if (dlg.load(cuenta)) {
                IngresoDto selectedUpdated = CfdiReportUtils.loadIngresoTaxMaps(CollectionUtils.toList(getCatalogoDao().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", selected.getId()))))).get(0);
                getTable().getPojoModel().updatePojo(selectedUpdated);
            }
        } else {
            // Oldest first. Each CFDI gets its own cuenta with the concept "CFDI " plus
            // serie-folio, and its row is reloaded right after.
            List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
            if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea enviar a cuentas por cobrar todos los CFDI's seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
            for (IngresoDto ingreso : list) {
                // saveMovimientoFecha receives the id, expedition date, concept and an empty last
                // argument. No dialog opens per row.
                invoiceRepository().saveMovimientoFecha(ingreso.getId(), ingreso.getFechaExpedicion(), "CFDI " + CfdiReportUtils.ingresoLabel(ingreso), "");
                IngresoDto selectedUpdated = CfdiReportUtils.loadIngresoTaxMaps(CollectionUtils.toList(getCatalogoDao().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getId()))))).get(0);
                getTable().getPojoModel().updatePojo(selectedUpdated);
            }
        }
    }

    final void chargeSelected() {
        // Oldest first. This order drives the dialog sequence, and it decides which row's
        // tipoComprobante picks the path below, because only the first item is checked. An empty
        // selection throws at list.get(0).
        List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        // Every row is checked before any dialog opens. One row with a bank status, or whose
        // metodoPago starts with the DEFERRED_PAYMENT name, blocks the whole batch.
        for (IngresoDto ingreso : list) {
            if (ingreso.getStatusBanco() != null)
                throw new RuntimeException("Algún ingreso ya fué cobrado");

            if (ingreso.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
                throw new RuntimeException("El cobro directo no aplica para CFDIs en parcialidades o diferido: " + CfdiReportUtils.ingresoLabel(ingreso));
            }
        }

        //Por Parcialidades
        if ("pago".equals(list.get(0).getTipoComprobante())) {
            // Each sorted ingreso is handled in turn. Only its pagos whose cobrorealizado_id is
            // still null are fetched, ordered by ingreso id.
            for (IngresoDto ingreso : list) {
                //Pagos del ingreso que aún no tienen cobro realizado
                List<PagoIngresoDto> pagos = getCatalogoDao().findPagosIngreso(CollectionUtils.toList(
                        FilterFactory.eq("e.ingreso_id", ingreso.getId()),
                        FilterFactory.isNull("e.cobrorealizado_id")),
                        CollectionUtils.toList(Order.asc("e.ingreso_id")), -1, -1);

                //Crear un cobro por cada pago
                boolean newIngresoCreado = false;
                boolean cancelar = false;

                // newIngresoCreado and cancelar are per ingreso: the first records that a cobro
                // was saved, the second that the user declined, which skips every later ingreso.
                for (PagoIngresoDto pago : pagos) {
                    //Obtener movimientos para el pago
                    List<MovimientoPagoIngresoDto> movimientos = getCatalogoDao().findMovimientosPagoIngreso(FilterBuilders.eq("e.pagoingreso_id", pago.getId()), null, -1, -1);
                    // A pago with no movements aborts the whole action, including later pagos and
                    // later ingresos.
                    if (movimientos.size() == 0) {
                        throw new RuntimeException("Algún pago del CFDI " + CfdiReportUtils.ingresoLabel(ingreso) + " no posee información de los CFDI's pagados, debe generar el cobro manualmente y asociarlo");
                    }
                    // Movements are sorted with PaymentKeyResolver before the cobro comparison and
                    // the capture dialog use them.
                    Collections.sort(movimientos, new PaymentKeyResolver(this));

                    //Buscar si ya existe el cobro que generó este pago previamente
                    List<Filter> xFilter = FilterBuilders.eq("e.cliente_id", ingreso.getPersonaId());
                    // The range spans the whole calendar day of the pago, from its trimmed start
                    // to the end of that day, so a cobro recorded at another hour of the same day
                    // still matches.
                    xFilter.add(FilterFactory.bw("e.fechapago", DateUtils.trimDate(pago.getFechaPago()), DateUtils.dateEndDay(pago.getFechaPago())));
                    xFilter.add(FilterFactory.eq("e.monto", pago.getMonto()));
                    xFilter.add(FilterFactory.eq("e.moneda", pago.getMoneda()));
                    List<CobroRealizadoDto> cobros = getCatalogoDao().findCobrosRealizados(xFilter, null, -1, -1);
                    //Si existe el cobro previo preguntar si se asocia o se crea un nuevo cobro
                    CobroRealizadoDto resulPreviousCobro = null;
                    // An earlier cobro is reused only when exactly one candidate matches client,
                    // day, amount and currency. It must also have as many movements as this pago,
                    // and every one of its movements must point to an ingreso found among the
                    // pago's movements. Zero or several candidates always lead to a new cobro.
                    if (cobros.size() == 1) {
                        List<CuentaPorCobrarMovimientoDto> cobroMovimientos = getCatalogoDao().findCuentasPorCobrarMovimiento(FilterBuilders.eq("e.cobrorealizado_id", cobros.get(0).getId()), null, -1, -1);
                        if (cobroMovimientos.size() == movimientos.size()) {
                            boolean equals = true;
                            for (CuentaPorCobrarMovimientoDto cobroMovimiento : cobroMovimientos) {
                                MovimientoPagoIngresoDto pagoMovimiento = movimientos.stream().filter(p -> p.getIngresoId() == cobroMovimiento.getCuentaIngresoId()).findFirst().orElse(null);
                                if (pagoMovimiento == null) {
                                    equals = false;
                                    break;
                                }
                            }
                            if (equals) {
                                resulPreviousCobro = cobros.get(0);
                            }
                        }
                    }

                    // Without a reusable earlier cobro, no question is asked and the capture
                    // dialog opens directly.
                    if (resulPreviousCobro != null) {
                        Object[] possibilities = {"Agregar Nuevo Pago", "Asociar el Egreso Existente al CFDI de Pago", "Cancelar"};
                        // Option indexes follow the possibilities array: 0 adds a new cobro, 1
                        // links the existing one, and 2 aborts everything still pending. Closing
                        // the window returns -1, which matches neither branch and falls through to
                        // capturing a new cobro.
                        int resp = JOptionPane.showOptionDialog(getParentWindow(), "Existe un Ingreso Realizado para '" + ingreso.getPersonaNombre() + "' con fecha " + FormatUtils.FullDateTimeFormat.format(pago.getFechaPago()) + " y monto de " + FormUtils.formatAmount(pago.getMonto()) + " " + pago.getMoneda() + ", ¿Qué desea hacer?", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, possibilities, possibilities[1]);
                        //Cancelar y suspender el resto
                        if (resp == 2) {
                            return;
                        } else if (resp == 1) {
                            // Linking attaches the existing cobro to this pago and moves on to the
                            // next pago. The row is reloaded without loadIngresoTaxMaps.
                            invoiceRepository().setCobroEstatus(resulPreviousCobro.getId(), pago.getId());
                            // The relinked row comes from findIngreso by id without tax maps,
                            // unlike the reloads after a new cobro.
                            ingreso = getCatalogoDao().findIngreso(FilterBuilders.byId(ingreso.getId()));
                            getTable().getPojoModel().updatePojo(ingreso);
                            getTable().clearSelection();
                            continue;
                        }
                    }

                    //Modal para capturar cobro
                    String defaultConcept = "CFDI ";
                    // Cuentas, taxes and partidas are collected per cuenta id and handed together
                    // to PaymentCaptureDialog4.
                    Map<Integer, CuentaPorCobrarDto> mapCuentas = new HashedMap();
                    Map<Integer, List<CfdiImpuestoDto>> mapImpuestos = new HashedMap();
                    Map<Integer, List<PartidaIngresoDto>> mapPartidas = new HashedMap();
                    //cargar toda la información necesaria para cada cuenta por cobrar asociada al movimiento de pago
                    List<CuentaPorCobrarMovimientoDto> cobroMovimientos = new ArrayList<>();
                    // Every movement must already have a cuenta por cobrar. One missing account
                    // aborts before the dialog opens for this pago. All three maps are keyed by
                    // cuenta id.
                    for (MovimientoPagoIngresoDto movimiento : movimientos) {
                        CuentaPorCobrarDto cuenta = getCatalogoDao().findCuentaPorCobrar(FilterBuilders.eq("e.ingreso_id", movimiento.getIngresoId()));
                        if (cuenta == null) {
                            throw new RuntimeException("El CFDI de Pago hace referencia a un pago/abono del CFDI " + CfdiReportUtils.buildDocumentLabel(movimiento.getIngresoSerie(), movimiento.getIngresoSerie(), movimiento.getIngresoSerie()) + " que no ha sido registrado como cuenta por cobrar");
                        }

                        //Obtener impuestos y partidas
                        List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(getCatalogoDao().findIngreso(FilterBuilders.byId(cuenta.getIngresoId())).getImpuestos());
                        // Taxes come from the stored impuestos JSON of the cuenta's ingreso,
                        // re-read by id. Partidas come from the same ingreso id.
                        List<PartidaIngresoDto> partidas = getCatalogoDao().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", cuenta.getIngresoId()), null, -1, -1);

                        // A second movement for the same cuenta overwrites the same key in the
                        // three maps but adds its own cobroMovimiento.
                        mapCuentas.put(cuenta.getId(), cuenta);
                        mapImpuestos.put(cuenta.getId(), impuestos);
                        mapPartidas.put(cuenta.getId(), partidas);

                        // defaultConcept starts as "CFDI " (5 characters), so a longer value means
                        // an entry was already added and a separator goes in first. Two accounts
                        // give "CFDI A1, B2".
                        if (defaultConcept.length() > 5) {
                            defaultConcept += ", ";
                        }

                        // The serie-folio label is preferred; accounts without one are listed by
                        // UUID.
                        if (StringUtils.trimToNull(cuenta.getIngresoSerieFolio()) != null) {
                            defaultConcept += cuenta.getIngresoSerieFolio();
                        } else {
                            defaultConcept += cuenta.getIngresoUuid();
                        }

                        // Only the literal "MXN" counts as pesos here, not the isPesoAmount check
                        // used elsewhere.
                        boolean isPesos = "MXN".equals(cuenta.getMoneda());

                        CuentaPorCobrarMovimientoDto cobroMovimiento = new CuentaPorCobrarMovimientoDto();
                        cobroMovimiento.setCuentaId(cuenta.getId());
                        cobroMovimiento.setCuentaConcepto(cuenta.getConcepto());
                        // The place of issue is the pago CFDI's, not the paid document's.
                        cobroMovimiento.setCuentaIngresoLugarExpedicion(ingreso.getLugarExpedicion());
                        cobroMovimiento.setMoneda(cuenta.getMoneda());
                        // Each movement's tipoCambio is left null, and the conversion just below
                        // uses the cuenta's rate.
                        cobroMovimiento.setTipoCambio(null);
                        cobroMovimiento.setParcialidad(movimiento.getParcialidad());
                        cobroMovimiento.setSaldoAnterior(movimiento.getSaldoAnterior());
                        cobroMovimiento.setImportePagado(movimiento.getImportePagado());
                        cobroMovimiento.setSaldoInsoluto(movimiento.getSaldoInsoluto());
                        cobroMovimiento.setImpuestosJson(new JSONObject());
                        // Non-peso amounts convert with the account's tipoCambio: 1,000 paid at
                        // 17.50 gives an importePagadoMxn of 17,500.
                        cobroMovimiento.setImportePagadoMxn(isPesos ? cobroMovimiento.getImportePagado() : NumericUtils.bgMuliply(cobroMovimiento.getImportePagado(), cuenta.getTipoCambio()));
                        cobroMovimientos.add(cobroMovimiento);

                        // Subtotal and discount come from the cuenta, while the document rate
                        // comes from the pago movement.
                        BigDecimal docSubtotal = cuenta.getDocSubtotal();
                        BigDecimal docDescuento = cuenta.getDocDescuento();
                        String docMoneda = cuenta.getMoneda();
                        BigDecimal docTC = movimiento.getTipoCambio();
                        // The pago CFDI's place of issue is turned into the int that
                        // fillTaxesJsonProrated and the capture dialog take.
                        int docLugarExpedicion = getEstimuloLugarExpedicion(ingreso.getLugarExpedicion());
                        
                        // Taxes are prorated to the amount paid on this document. The pago's
                        // currency and rate are combined with the document's own currency and the
                        // movement's rate.
                        TaxUtils.fillTaxesJsonProrated(
                                cobroMovimiento.getImpuestosJson(),
                                docSubtotal, docDescuento, pago.getMoneda(), pago.getTipoCambio(), docMoneda, docTC,
                                impuestos, partidas, cobroMovimiento.getImportePagado(),
                                docLugarExpedicion, isRedondearImportes()
                        );
                    }

                    //Construir cobro realizado
                    CobroRealizadoDto cobro = new CobroRealizadoDto();
                    // ingresoId stays 0 for a cobro built from a pago CFDI. The link is kept
                    // through emitidoId, which is the pago CFDI row, and emitidoXmlId, which holds
                    // the pago id.
                    cobro.setIngresoId(0);
                    // The client is the pago CFDI's persona, and it is the same for every pago of
                    // this ingreso.
                    cobro.setClienteId(ingreso.getPersonaId());
                    cobro.setConcepto(defaultConcept);
                    // aplicaPara and acumulable are prefilled only when exactly one option exists;
                    // otherwise they stay null for the user to choose.
                    cobro.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
                    cobro.setAcumulable(getAccountingItems().size() == 1 ? "Acumulable" : null);
                    cobro.setFechaPago(pago.getFechaPago());
                    cobro.setFormaPago(pago.getFormaPago());
                    // The cobro takes the pago's currency as currencyOrMxn gives it, together with
                    // the pago's own rate.
                    cobro.setMoneda(CfdiReportUtils.currencyOrMxn(pago.getMoneda(), pago.getTipoCambio()));
                    cobro.setTipoCambio(pago.getTipoCambio());
                    cobro.setMonto(pago.getMonto());
                    // montoMxn is the amount itself when isPesoAmount holds, otherwise monto ×
                    // tipoCambio. For example, 500 at 20.00 gives 10,000.
                    cobro.setMontoMxn(CfdiReportUtils.isPesoAmount(pago.getMoneda(), pago.getTipoCambio()) ? pago.getMonto() : NumericUtils.bgMuliply(pago.getMonto(), pago.getTipoCambio()));
                    cobro.setNumeroOperacion(pago.getNumeroOperacion());
                    cobro.setCuentaEmisorId(pago.getCuentaEmisorId());
                    cobro.setCuentaEmisorCuenta(pago.getCuentaEmisorCuenta());
                    cobro.setCuentaReceptorId(pago.getCuentaReceptorId());
                    cobro.setCuentaReceptorCuenta(pago.getCuentaReceptorCuenta());
                    cobro.setEmitidoId(ingreso.getId());
                    cobro.setEmitidoXmlId(pago.getId());
                    // The payment chain data is copied into extra only when tipoCadena is not
                    // blank.
                    if (StringUtils.trimToNull(pago.getTipoCadena()) != null) {
                        JSONObject paymentextra = new JSONObject();
                        paymentextra.put("tipocadena", pago.getTipoCadena());
                        paymentextra.put("certificadopago", pago.getCertificadoPago());
                        paymentextra.put("cadenapago", pago.getCadenaPago());
                        paymentextra.put("sellopago", pago.getSelloPago());
                        cobro.setExtra(paymentextra.toString());
                    }

                    // The dialog receives the cuentas, the cached currency list, the per-cuenta
                    // taxes and partidas, the place-of-issue lookup and the rounding flag.
                    PaymentCaptureDialog4 paymentCaptureDialog = new PaymentCaptureDialog4(getParentWindow(), getCompanyService(), getCatalogoDao(), invoiceRepository(), getRfcEmpresa(), getAccountingItems(), mapCuentas, cobrosManager.getMonedas(), mapImpuestos, mapPartidas, this::getEstimuloLugarExpedicion, isRedondearImportes());
                    paymentCaptureDialog.setFormTitle("Nuevo cobro para: " + ingreso.getPersonaNombre());
                    // Declining this dialog stops the remaining pagos of this ingreso. Through the
                    // cancelar flag it also stops every later ingreso. Cobros already accepted
                    // stay saved.
                    if (paymentCaptureDialog.loadCobro(cobro, cobroMovimientos)) {
                        newIngresoCreado = true;
                    } else {
                        cancelar = true;
                        break;
                    }
                }

                // The row is reloaded when at least one cobro was created, even if a later pago
                // was cancelled.
                if (newIngresoCreado) {
                    // The row reload includes the tax maps, and the selection is cleared after it.
                    IngresoDto selectedUpdated = CfdiReportUtils.loadIngresoTaxMaps(CollectionUtils.toList(getCatalogoDao().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getId()))))).get(0);
                    getTable().getPojoModel().updatePojo(selectedUpdated);
                    getTable().clearSelection();
                }

                if (cancelar) {
                    break;
                }

            }

            // The pago path ends here; the direct cobro loop below never runs for it.
            return;
        }

        // One dialog per CFDI in date order, titled "n de total". The first decline stops the
        // rest. Accepted rows are marked Cobrada locally without reloading from the service.
        for (int index = 0; index < list.size(); index++) {
            IngresoDto ingreso = list.get(index);
            CobroRealizadoDto cobro = new CobroRealizadoDto();
            // Direct cobros link to their CFDI through ingresoId, which the pago path leaves at 0.
            cobro.setIngresoId(ingreso.getId());

            //Set aplicar para and acumulable when there is a single option
            cobro.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
            cobro.setAcumulable(getAccountingItems().size() == 1 ? "Acumulable" : null);

            cobro.setClienteId(ingreso.getPersonaId());
            cobro.setClienteNombre(ingreso.getPersonaNombre());
            cobro.setClienteRfc(ingreso.getPersonaRfc());
            cobro.setConcepto("CFDI " + CfdiReportUtils.ingresoLabel(ingreso));
            cobro.setFechaPago(ingreso.getFechaExpedicion());
            // CFDI-modality rows take metodoPago as the payment form; every other modality uses
            // formaPago. cobroUnico and devolverPagos follow the same rule.
            cobro.setFormaPago("CFDI".equals(ingreso.getModalidad()) ? ingreso.getMetodoPago() : ingreso.getFormaPago());
            // The currency comes through currencyOrMxn, and the isPesoAmount test just below uses
            // that result rather than the raw value.
            cobro.setMoneda(CfdiReportUtils.currencyOrMxn(ingreso.getMoneda(), ingreso.getTipoCambio()));
            cobro.setTipoCambio(ingreso.getTipoCambio());
            cobro.setMonto(ingreso.getTotal());
            // isPesoAmount checks the currency after currencyOrMxn has normalized it. A non-peso
            // total converts as total × tipoCambio, e.g. 200 × 18.00 = 3,600.
            cobro.setMontoMxn(CfdiReportUtils.isPesoAmount(cobro.getMoneda(), cobro.getTipoCambio()) ? ingreso.getTotal() : NumericUtils.bgMuliply(ingreso.getTotal(), ingreso.getTipoCambio()));

            // Partidas are fetched in id order. Both lists feed fillTaxesJson and the capture
            // dialog.
            List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
            List<PartidaIngresoDto> partidas = getCatalogoDao().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", ingreso.getId()), CollectionUtils.toList(Order.asc("e.id")), -1, -1);


            //Crear impuestos en mxn
            int lugarExpedicion = getEstimuloLugarExpedicion(ingreso.getLugarExpedicion());
            // The rounding flag and the place-of-issue code are read once per CFDI and passed to
            // both the tax JSON and the dialog.
            boolean fp99 = isRedondearImportes();
            JSONObject taxesJson = new JSONObject();
            // fillTaxesJson gets the CFDI's own subtotal, discount, currency and rate, with the
            // full total as the collected amount.
            TaxUtils.fillTaxesJson(taxesJson, ingreso.getSubtotal(), ingreso.getDescuento(), ingreso.getMoneda(), ingreso.getTipoCambio(), impuestos, partidas, cobro.getMonto(), lugarExpedicion, fp99);
            JSONObject taxesExternal = new JSONObject();
            // Taxes are wrapped under the ingreso id as text, e.g. {"123": {...}}. cobroUnico
            // and devolverPagos build the same shape.
            taxesExternal.put(Integer.toString(ingreso.getId()), taxesJson);
            cobro.setImpuestosMxn(taxesExternal.toString());

            // The subtotal, discount and total passed to the dialog are the CFDI's raw amounts,
            // not peso conversions.
            BigDecimal subTotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();

            BigDecimal subtotalMxn = NumericUtils.ZERO;
            FilterMode lpt = FilterMode.COMPLETO;
            // The dialog starts with a zero peso subtotal and FilterMode.COMPLETO. The title
            // counts rows, e.g. "2 de 5" for the second of five.
            PaymentCaptureDialog3 CobroDlg = new PaymentCaptureDialog3(getParentWindow(), getCompanyService(), getCatalogoDao(), invoiceRepository(), getRfcEmpresa(), getAccountingItems(), lugarExpedicion, fp99, subTotal, descuento, total, subtotalMxn, cobro, impuestos, partidas, lpt);
            CobroDlg.setFormTitle(Integer.toString(index + 1) + " de " + Integer.toString(list.size()) + ". Nuevo cobro para: " + cobro.getClienteNombre());
            if (CobroDlg.loadCobro()) {
                ingreso.setStatusBanco("Cobrada");
                ingreso.setTipoDocumento("Cobro");
                getTable().getPojoModel().updatePojo(ingreso);
                getTable().clearSelection();
            } else {
                break;
            }
        }
    }

    /**
     * Builds one combined cobro for several peso CFDIs. All rows are checked first, so a single
     * banked, deferred or non-peso CFDI rejects the whole selection.
     */
    final void cobroUnico() {
        List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        // The bank status is checked first, then the payment method, then the currency, so the
        // first failing rule decides the message.
        for (IngresoDto ingreso : list) {
            if (ingreso.getStatusBanco() != null)
                throw new RuntimeException("Algún cfdi emitido ya fué pagado");
            if (ingreso.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
                throw new RuntimeException("El cobro directo no aplica para CFDIs en parcialidades o diferido: " + CfdiReportUtils.ingresoLabel(ingreso));
            }
            //solo se permite cobrar cfdi's en MXN
            if (!CfdiReportUtils.isPesoAmount(ingreso.getMoneda(), ingreso.getTipoCambio()))
                throw new RuntimeException("El cobro único solo se permite para CFDIs emitidos en pesos mexicanos");
        }

        //Consolidar impuestos
        Map<Integer, List<CfdiImpuestoDto>> mapImpuestos = TaxUtils.taxesByIngresoId(list);
        // Client ids are collected without repeats, in the order they first appear, for the
        // persona lookup.
        List<Integer> clientes = new ArrayList<>();
        String defaultConcept = "CFDI ";
        BigDecimal defaultAmount = NumericUtils.ZERO;
        JSONObject taxesExternal = new JSONObject();
        // One pass builds the concept, the summed amount, the tax map entries and the per-CFDI tax
        // JSON.
        for (IngresoDto ingreso : list) {
            if (!clientes.contains(ingreso.getPersonaId()))
                clientes.add(ingreso.getPersonaId());

            // CFDIs without parsed taxes get an empty list, so the dialog finds a key for every
            // selected id.
            if (!mapImpuestos.containsKey(ingreso.getId())) {
                mapImpuestos.put(ingreso.getId(), Collections.emptyList());
            }

            // The separator rule is the same as in the other concepts: three CFDI's give "CFDI "
            // followed by their three labels joined by ", ".
            if (defaultConcept.length() > 5) {
                defaultConcept += ", ";
            }

            defaultConcept += CfdiReportUtils.ingresoLabel(ingreso);

            // defaultAmount sums every total, e.g. 100 + 250.50 = 350.50, and becomes both monto
            // and montoMxn.
            defaultAmount = NumericUtils.bgAdd(defaultAmount, ingreso.getTotal());

            // The taxes used here are the same list stored in mapImpuestos, including the empty
            // list added above.
            List<CfdiImpuestoDto> impuestos = mapImpuestos.get(ingreso.getId());
            List<PartidaIngresoDto> partidas = getCatalogoDao().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", ingreso.getId()), CollectionUtils.toList(Order.asc("e.id")), -1, -1);

            //Crear impuestos en mxn
            int lugarExpedicion = getEstimuloLugarExpedicion(ingreso.getLugarExpedicion());
            JSONObject taxesJson = new JSONObject();
            // Currency is forced to "MXN" with no rate, which the peso check above allows.
            TaxUtils.fillTaxesJson(taxesJson, ingreso.getSubtotal(), ingreso.getDescuento(), "MXN", null, impuestos, partidas, ingreso.getTotal(), lugarExpedicion, isRedondearImportes());
            taxesExternal.put(Integer.toString(ingreso.getId()), taxesJson);
        }

        // The candidates are the selected clients plus any persona with rfc XAXX010101000. The
        // cliente is preset only when this returns exactly one row. Two different clients, or one
        // client plus that rfc's persona, leave it at 0.
        List<PersonaDto> personas = getCatalogoDao().findPersonas(CollectionUtils.toList(FilterFactory.or(FilterFactory.in("e.id", clientes), FilterFactory.eq("e.rfc", "XAXX010101000"))), CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
        CobroRealizadoDto cobro = new CobroRealizadoDto();
        cobro.setIngresoId(0);
        cobro.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
        cobro.setAcumulable(getAccountingItems().size() == 1 ? "Acumulable" : null);
        cobro.setClienteId(personas.size() == 1 ? personas.get(0).getId() : 0); //Solo se asigna el cliente si se encontró una sola persona
        cobro.setConcepto(defaultConcept);
        // The date and payment form come from the oldest CFDI.
        cobro.setFechaPago(list.get(0).getFechaExpedicion());
        // The payment form follows the modality rule of the direct cobro loop, applied to the
        // oldest CFDI only.
        cobro.setFormaPago("CFDI".equals(list.get(0).getModalidad()) ? list.get(0).getMetodoPago() : list.get(0).getFormaPago());
        // The currency is fixed to MXN with no rate, matching the peso-only check at the start.
        cobro.setMoneda("MXN");
        cobro.setTipoCambio(null);
        cobro.setMonto(defaultAmount);
        cobro.setMontoMxn(defaultAmount);
        cobro.setImpuestosMxn(taxesExternal.toString());

        // The dialog gets the candidate personas, the sorted selection and a tax map with a key
        // for every selected id.
        RealizarCobroDialog dlg = new RealizarCobroDialog(getParentWindow(), getCompanyService(), getCatalogoDao(), invoiceRepository(), getRfcEmpresa(), getAccountingItems(), cobro, personas, list, mapImpuestos);
        boolean accepted = dlg.loadCobro();

        // Rows are marked Cobrada locally only after acceptance; a cancel leaves them untouched.
        if (accepted) {
            // The rows are changed only in the table model. Nothing is reloaded from the DAO.
            for (IngresoDto ingreso : list) {
                ingreso.setStatusBanco("Cobrada");
                ingreso.setTipoDocumento("Cobro");
                getTable().getPojoModel().updatePojo(ingreso);
            }
            getTable().clearSelection();
        }
    }

    final void cobrarPorCFDI() {
        // Works on the single selected row.
        IngresoDto ingreso = getSelectedDto();

        // Previous cobros for this CFDI, in payment-date order.
        List<CobroRealizadoDto> history = getCatalogoDao().findCobrosRealizados(FilterBuilders.eq("e.ingreso_id", ingreso.getId()), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        // Partidas are fetched with no explicit order, unlike the other cobro paths, which ask for
        // e.id order.
        List<PartidaIngresoDto> partidas = getCatalogoDao().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", ingreso.getId()), null, -1, -1);

        // The dialog gets the CFDI, its partidas, the place-of-issue lookup and the rounding flag.
        // The cobro history is given in cargarCobros.
        CapturaCobrosDialog paymentsDlg = new CapturaCobrosDialog(getParentWindow(), getCompanyService(), getCatalogoDao(), invoiceRepository(), getRfcEmpresa(), getAccountingItems(), ingreso, partidas, this::getEstimuloLugarExpedicion, isRedondearImportes());
        boolean accepted = paymentsDlg.cargarCobros(history);

        // Only an accepted dialog reloads the row. A cancel leaves it as it was.
        if (accepted) {
            IngresoDto selectedUpdated = CfdiReportUtils.loadIngresoTaxMaps(CollectionUtils.toList(getCatalogoDao().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getId()))))).get(0);
            getTable().getPojoModel().updatePojo(selectedUpdated);
        }
    }

    final void cobrosMasivos() {
        // Rows are sorted oldest first before the selector appears, and this order is passed to
        // CobrarTask.
        List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());

        // The selector runs before any data is loaded; cancelling it ends the action.
        RegimeSelectorDialog selector = new RegimeSelectorDialog(getParentWindow(), getRfcEmpresa(), getAccountingItems(), true);
        if (!selector.showDialog()) {
            return;
        }

        // The ids of the sorted rows drive the single partidas query.
        List<Integer> ids = CollectionUtils.getIds(list);

        // Partidas for every selected id come from one query and are grouped by ingresoId. An
        // ingreso with no partidas has no entry in payLines.
        List<PartidaIngresoDto> partidas = getCatalogoDao().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", ids), CollectionUtils.toList(Order.asc("e.id")), -1, -1);

        // Taxes are parsed for all selected rows into a map by ingreso id.
        Map<Integer, List<CfdiImpuestoDto>> impuestos = TaxUtils.taxesByIngresoId(list);

        Map<Integer, List<PartidaIngresoDto>> payLines = partidas.stream().collect(Collectors.groupingBy(partidaDto -> partidaDto.getIngresoId(), Collectors.toList()));

        // The selector's regime and apply-to choices go to CobrarTask together with the grouped
        // taxes and lines.
        String cuentaPagoId = selector.getSelectedRegime();
        String aplicarA = selector.getSelectedApplyTo();

        // ProgressDialog is created with the parent window only, unlike the two-argument form used
        // for the acuse download.
        ProgressDialog progreso = new ProgressDialog(getParentWindow());
        // The task runs off the event thread, and showProgress is called after start.
        Thread progressThread = new Thread(new CobrarTask(this, progreso, list, cuentaPagoId, aplicarA, impuestos, payLines));
        progressThread.setName("CobrosMasivosThread");
        progressThread.start();
        progreso.showProgress("Creación de Cobros", "Creación de Cobros Masivamente");
    }

    final void descontar() {
        // Works on the single selected row.
        IngresoDto ingreso = getSelectedDto();
        // Only a discounted CFDI is rejected; other bank statuses may still get a cuenta.
        if(ingreso.getStatusBanco() != null && "Descontada".equals(ingreso.getStatusBanco())) {
            throw new RuntimeException("Algún cfdi emitido ya fué descontado");
        }

        // The cuenta is looked up by ingreso id, and null means none exists yet.
        CuentaPorCobrarDto cuentaPorCobrar = getCatalogoDao().findCuentaPorCobrar(FilterBuilders.eq("e.ingreso_id", ingreso.getId()));
        boolean foundListSelection = false;

        // A missing cuenta por cobrar is created first. The row is then refreshed even if the
        // discount dialog is cancelled, since a record was already written.
        if (cuentaPorCobrar == null){
            int cuentaId = invoiceRepository().saveMovimientoFecha(ingreso.getId(), ingreso.getFechaExpedicion(), "CFDI " + CfdiReportUtils.ingresoLabel(ingreso), "");
            cuentaPorCobrar = getCatalogoDao().findCuentaPorCobrar(FilterBuilders.byId(cuentaId));
            foundListSelection = true;
        }

        // The dialog works on the existing cuenta or the one just created.
        DiscountApplyDialog dlg = new DiscountApplyDialog(getParentWindow(), getCatalogoDao(), invoiceRepository(), cuentaPorCobrar);

        // A true canApply result also marks the row for reload.
        if (dlg.canApply()) {
            foundListSelection = true;
        }

        // The reload brings back the tax maps along with the new bank status.
        if (foundListSelection) {
            IngresoDto selectedUpdated = CfdiReportUtils.loadIngresoTaxMaps(CollectionUtils.toList(getCatalogoDao().findIngreso(CollectionUtils.toList(FilterFactory.eq("e.id", ingreso.getId()))))).get(0);
            getTable().getPojoModel().updatePojo(selectedUpdated);
        }
    }

    final void devolverPagos() {
        // Rows are sorted oldest first, which sets both the dialog order and the "n de total"
        // numbering.
        List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        // Any bank status blocks the return, not only Devuelta.
        for(IngresoDto dto : list) {
            if(dto.getStatusBanco() != null) {
                throw new RuntimeException("Algún cfdi emitido ya fué devuelto");
            }
        }

        //Consolidar impuestos
        List<PagoRealizadoDto> pagos = new ArrayList<>(list.size());
        // The first pass builds one PagoRealizadoDto per CFDI and keeps the CFDI, its taxes and
        // its partidas in maps by ingreso id for the dialog loop.
        Map<Integer, IngresoDto> PagosMap = new HashMap<>();
        Map<Integer, List<CfdiImpuestoDto>> RealIMPMap = new HashMap<>();
        Map<Integer, List<PartidaIngresoDto>> RealPMap = new HashMap<>();

        for (IngresoDto dto : list) {
            PagosMap.put(dto.getId(), dto);

            // The beneficiary is the CFDI's client, and the concept uses the same "CFDI " plus
            // label form as the cobros.
            PagoRealizadoDto pago = new PagoRealizadoDto();
            pago.setIngresoId(dto.getId());
            pago.setBeneficiarioId(dto.getPersonaId());
            pago.setBeneficiarioNombre(dto.getPersonaNombre());
            pago.setBeneficiarioRfc(dto.getPersonaRfc());
            pago.setConcepto("CFDI " + CfdiReportUtils.ingresoLabel(dto));
            pago.setFechaPago(dto.getFechaExpedicion());
            pago.setFormaPago("CFDI".equals(dto.getModalidad()) ? dto.getMetodoPago() : dto.getFormaPago());
            // The currency comes through currencyOrMxn, and the tax JSON below also uses this
            // result.
            pago.setMoneda(CfdiReportUtils.currencyOrMxn(dto.getMoneda(), dto.getTipoCambio()));
            pago.setTipoCambio(dto.getTipoCambio());
            pago.setMonto(dto.getTotal());
            // montoMxn follows the cobro rule: the total for peso amounts, otherwise total ×
            // tipoCambio. For example, 50 at 19.00 gives 950.
            pago.setMontoMxn(CfdiReportUtils.isPesoAmount(dto.getMoneda(), dto.getTipoCambio()) ? dto.getTotal() : NumericUtils.bgMuliply(dto.getTotal(), dto.getTipoCambio()));

            List<CfdiImpuestoDto> impuestos = TaxUtils.parseTaxListJson(dto.getImpuestos());
            List<PartidaIngresoDto> partidas = getCatalogoDao().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", dto.getId()), CollectionUtils.toList(Order.asc("e.id")), -1, -1);

            //Crear impuestos en mxn
            int lugarExpedicion = getEstimuloLugarExpedicion(dto.getLugarExpedicion());
            JSONObject taxesJson = new JSONObject();
            // Unlike chargeSelected, fillTaxesJson here gets the currency and rate already set on
            // the pago rather than the CFDI's raw ones.
            TaxUtils.fillTaxesJson(taxesJson, dto.getSubtotal(), dto.getDescuento(), pago.getMoneda(), pago.getTipoCambio(), impuestos, partidas, dto.getTotal(), lugarExpedicion, isRedondearImportes());
            JSONObject taxesExternal = new JSONObject();
            taxesExternal.put(Integer.toString(dto.getId()), taxesJson);

            pago.setImpuestosMxn(taxesExternal.toString());

            pagos.add(pago);
            RealIMPMap.put(dto.getId(), impuestos);
            RealPMap.put(dto.getId(), partidas);
        }

        // Counts accepted returns, so the selection is cleared only if at least one was saved.
        int devueltoCount = 0;
        // Unlike the cobro loops, declining one return doesn't stop the loop. Selection is cleared
        // only if at least one was accepted.
        for (int index = 0; index < pagos.size(); index++) {
            PagoRealizadoDto pago = pagos.get(index);
            // aplicaPara is preset only when there is a single accounting item. deducible starts
            // null for the dialog.
            pago.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
            pago.setDeducible(null);

            List<CfdiImpuestoDto> impuestos = RealIMPMap.get(pago.getIngresoId());
            List<PartidaIngresoDto> payLines = RealPMap.get(pago.getIngresoId());
            IngresoDto ingreso = PagosMap.get(pago.getIngresoId());

            // The dialog amounts are the CFDI's raw subtotal, discount and total, with a zero peso
            // subtotal and CompletionLevel.COMPLETO.
            BigDecimal subTotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();

            BigDecimal subtotalMxn = NumericUtils.ZERO;
            CompletionLevel lpt = CompletionLevel.COMPLETO;

            int lugarExpedicion = getEstimuloLugarExpedicion(ingreso.getLugarExpedicion());
            boolean fp99 = isRedondearImportes();
            // The same rounding flag and place-of-issue code used for the tax JSON are read again
            // for the dialog.
            PaymentCaptureDialog dlg = new PaymentCaptureDialog(getParentWindow(), getCompanyService(), getCatalogoDao(), invoiceRepository(), getRfcEmpresa(), getAccountingItems(), lugarExpedicion, fp99, subTotal, descuento, total, subtotalMxn, pago, impuestos, payLines, lpt);
            // The dialog is set as acumulable and retitled as a return to the client.
            dlg.setAcumulable(true);
            dlg.setTitle("Capturar Devolución al Cliente");
            dlg.setFormTitle(Integer.toString(index + 1) + " de " + Integer.toString(pagos.size()) + ". Devolución para: " + pago.getBeneficiarioNombre());
            if (dlg.loadPago()) {
                // An accepted return marks the row Devuelta with document type Pago, only in the
                // table model.
                ingreso.setStatusBanco("Devuelta");
                ingreso.setTipoDocumento("Pago");
                getTable().getPojoModel().updatePojo(ingreso);
                devueltoCount++;
            }
        }

        if(devueltoCount > 0)
            getTable().clearSelection();
    }

    final void crearCuentaPorPagarNomina() {
        // Rows are sorted oldest first, so the concept lists labels from the oldest CFDI to the
        // newest.
        List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        // Both accumulators are built in the same loop that checks the bank status, so a rejected
        // row stops them partway. Nothing is used in that case.
        BigDecimal defaultAmount = NumericUtils.ZERO;
        String defaultConcept = "CFDI ";
        // Any bank status rejects the whole selection before the dialog opens.
        for (IngresoDto ingreso : list) {
            if(ingreso.getStatusBanco() != null)
                throw new RuntimeException("Algún cfdi de nómina ya fué enviado a bancos");

            // For example, totals of 1,000 and 1,500 give 2,500, which is used as both total and
            // totalMxn.
            defaultAmount = NumericUtils.bgAdd(defaultAmount, ingreso.getTotal());

            if(defaultConcept.length() > 5)
                defaultConcept += ", ";

            defaultConcept += CfdiReportUtils.ingresoLabel(ingreso);
        }

        // Payroll amounts go into total and totalMxn unchanged, with no currency conversion.
        CuentaPorPagarDto cuenta = new CuentaPorPagarDto();
        cuenta.setTotal(defaultAmount);
        cuenta.setConcepto(defaultConcept);
        // The date is the nómina pay date of the oldest selected CFDI.
        cuenta.setFecha(LocalDateUtils.fromLocalDate(list.get(0).getNominaFechaPago()));
        cuenta.setTotalMxn(defaultAmount);

        // The dialog receives all selected ids so one cuenta covers every CFDI. Rows are marked
        // Por Pagar only after it loads successfully.
        CuentaPorPagarDialog dlg = new CuentaPorPagarDialog(getParentWindow(), invoiceRepository(), CollectionUtils.getIds(list));
        dlg.setFormTitle("Crear Cuenta por Pagar para Nómina");
        // A false loadCuenta leaves every row untouched.
        if(dlg.loadCuenta(cuenta)) {
            // The rows are changed only in the table model, to Por Pagar with document type CxP.
            for (IngresoDto ingreso : list) {
                ingreso.setStatusBanco("Por Pagar");
                ingreso.setTipoDocumento("CxP");
                getTable().getPojoModel().updatePojo(ingreso);
            }
            getTable().clearSelection();
        }
    }

    void pagarNomina(boolean individual) {
        // Rows are sorted oldest first, which sets both the dialog order and the pay date of the
        // combined payment.
        List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        // Any bank status rejects the whole selection before a dialog opens.
        for(IngresoDto ingreso : list) {
            if(ingreso.getStatusBanco() != null)
                throw new RuntimeException("Algún cfdi de nómina ya fué enviado a bancos");
        }

        // Individual mode opens one dialog per CFDI. A decline returns at once, leaving earlier
        // rows marked Pagada and the selection in place.
        if(individual) {
            // Each row gets its own payment, taxes and dialog, titled with its position, e.g. "2
            // de 3".
            for(int counter = 0; counter < list.size(); counter++) {
                IngresoDto ingreso = list.get(counter);
                // xids holds only this CFDI's id, and it is passed to both the tax summary and the
                // dialog.
                List<Integer> xids = CollectionUtils.toList(ingreso.getId());
                // The tax summary is built from this one id, so each payment carries only its own
                // CFDI's payroll taxes.
                JSONObject payrollTaxesJson = PayrollReport.buildTaxSummary(xids, getCatalogoDao());
                // The egreso, bank account and recibido ids all start at 0.
                PagoRealizadoDto pago = new PagoRealizadoDto();
                pago.setEgresoId(0);
                // A beneficiary is preset only when exactly one CFDI is selected.
                pago.setBeneficiarioId(list.size() == 1 ? list.get(0).getPersonaId() : 0);
                pago.setConcepto("CFDI " + CfdiReportUtils.ingresoLabel(ingreso));
                pago.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
                // Individual payments preset the deducible text; the combined payment below leaves
                // it null.
                pago.setDeducible("Sueldos/Asimilables a Otros Trabajadores");
                // The payment date is this CFDI's nómina pay date.
                pago.setFechaPago(LocalDateUtils.fromLocalDate(ingreso.getNominaFechaPago()));
                // The payment form starts as the catalogue's to-be-defined key, and the currency
                // as MXN with no rate.
                pago.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
                pago.setMoneda("MXN");
                pago.setTipoCambio(null);
                pago.setMonto(ingreso.getTotal());
                pago.setMontoMxn(ingreso.getTotal());
                pago.setImpuestosMxn(payrollTaxesJson.toString());
                pago.setNumeroOperacion("");
                pago.setCuentaEmisorId(0);
                pago.setCuentaReceptorId(0);
                pago.setRecibidoId(0);
                pago.setRecibidoXmlId(0);

                // The dialog gets this CFDI's id list and total as the amount. The argument after
                // the pago is null.
                PayrollPaymentDialog dlg = new PayrollPaymentDialog(getParentWindow(), getCompanyService(), getCatalogoDao(), invoiceRepository(), getRfcEmpresa(), getAccountingItems(), pago, null, xids, ingreso.getTotal());
                dlg.setFormTitle(Integer.toString(counter + 1) + " de " + Integer.toString(list.size()) + ". Nuevo Pago de Nómina para " + ingreso.getPersonaNombre());

                if(!dlg.loadPayment()) {
                    return;
                }
                // An accepted payment marks the row Pagada with document type Pago, only in the
                // table model.
                ingreso.setStatusBanco("Pagada");
                ingreso.setTipoDocumento("Pago");
                getTable().getPojoModel().updatePojo(ingreso);
            }
            // The selection is cleared only when every dialog was accepted.
            getTable().clearSelection();
        } else {
            // Combined mode sums the totals into one payment whose concept lists every
            // serie-folio.
            BigDecimal defaultAmount = NumericUtils.ZERO;
            // The concept and amount follow the same pattern as the cuenta por pagar: summed
            // totals and labels joined by ", ".
            String defaultConcept = "CFDI ";
            for (IngresoDto ingreso : list) {
                defaultAmount = NumericUtils.bgAdd(defaultAmount, ingreso.getTotal());

                if(defaultConcept.length() > 5)
                    defaultConcept += ", ";

                defaultConcept += CfdiReportUtils.ingresoLabel(ingreso);
            }

            // All selected ids go to both the tax summary and the dialog, so one payment covers
            // every CFDI.
            List<Integer> xids = CollectionUtils.getIds(list);
            // The summary is built over every selected id in one call.
            JSONObject payrollTaxesJson = PayrollReport.buildTaxSummary(xids, getCatalogoDao());
            PagoRealizadoDto pago = new PagoRealizadoDto();
            pago.setEgresoId(0);
            // With several rows the beneficiary stays 0.
            pago.setBeneficiarioId(list.size() == 1 ? list.get(0).getPersonaId() : 0);
            pago.setConcepto(defaultConcept);
            pago.setAplicaPara(getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null);
            pago.setDeducible(null);
            // The payment date is the oldest CFDI's nómina pay date.
            pago.setFechaPago(LocalDateUtils.fromLocalDate(list.get(0).getNominaFechaPago()));
            pago.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.toBeDefined));
            pago.setMoneda("MXN");
            pago.setTipoCambio(null);
            pago.setMonto(defaultAmount);
            pago.setMontoMxn(defaultAmount);
            pago.setImpuestosMxn(payrollTaxesJson.toString());
            pago.setNumeroOperacion("");
            pago.setCuentaEmisorId(0);
            pago.setCuentaReceptorId(0);
            pago.setRecibidoId(0);
            pago.setRecibidoXmlId(0);

            // The dialog amount is the summed defaultAmount.
            PayrollPaymentDialog dlg = new PayrollPaymentDialog(getParentWindow(), getCompanyService(), getCatalogoDao(), invoiceRepository(), getRfcEmpresa(), getAccountingItems(), pago, null, xids, defaultAmount);
            // Only an accepted payment marks the rows. A cancel leaves them all unchanged.
            boolean accepted = dlg.loadPayment();
            if(accepted) {
                for (IngresoDto ingreso : list) {
                    ingreso.setStatusBanco("Pagada");
                    ingreso.setTipoDocumento("Pago");
                    getTable().getPojoModel().updatePojo(ingreso);
                }
                getTable().clearSelection();
            }
        }
    }

    final void pagosMasivos() {
        // Rows are sorted oldest first before the selector appears, and this order is passed to
        // the task.
        List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        // This selector gets the catalogue DAO and false as its last flag, where cobrosMasivos
        // passes true.
        RegimenSelectorDialog selector = new RegimenSelectorDialog(getParentWindow(), getCatalogoDao(), getRfcEmpresa(), getAccountingItems(), false);
        if(!selector.showDialog())
            return;

        // The ids of the sorted rows drive the two grouped queries.
        List<Integer> ingresoIds = CollectionUtils.getIds(list);
        // Pagos and cobros are grouped by ingresoId; an ingreso with none has no key in its map.
        Map<Integer, List> payments = (Map) getCatalogoDao().findPagosIngreso(FilterBuilders.in("e.ingreso_id", ingresoIds), null, -1, -1).stream().collect(Collectors.groupingBy(a -> a.getIngresoId()));
        Map<Integer, List> proportionalPayments = (Map) getCatalogoDao().findCobrosRealizados(FilterBuilders.in("e.ingreso_id", ingresoIds), null, -1, -1).stream().collect(Collectors.groupingBy(a -> a.getIngresoId()));
        // leakAmount is read by key from the catalogue. The task receives it with the selector's
        // account, apply-to, payment form and bank account id.
        BigDecimal leakAmount = getCatalogoDao().montoPorClave("__431__");
        String cuentaPagoId = selector.getLinkedAccount();
        String aplicarA = selector.getAppliesTo();
        String modoPago = selector.getPaymentForm();
        // comisionAmount holds the selector's bank account id.
        int comisionAmount = selector.getBankAccountId();

        // The task starts before showProgress opens the dialog.
        ProgressDialog progreso = new ProgressDialog(getParentWindow());
        Thread progressThread = new Thread(new PaymentRegistrationTask(this, progreso, list, payments, proportionalPayments, leakAmount, cuentaPagoId, aplicarA, modoPago, comisionAmount));
        progressThread.setName("CobrosMasivosThread");
        progressThread.start();
        progreso.showProgress("Creación de Cobros", "Creación de Cobros Masivamente");
    }

    final void cancelarCfdis() {
        // The permission check runs first; nothing is read or asked before it passes.
        PermissionDialog permission = new PermissionDialog(getParentWindow(), getCompanyService(), "ROL_COMPROBANTES_ESPECIAL_CANCELAR_CFDIS_EMITIDOS");
        // The license check runs before any row is read or any question is asked.
        permission.setFormTitle("Permiso para Cancelar CFDIs Emitidos");
        if(!permission.checkLicense())
            return;

        // Rows are sorted oldest first and passed to the task in that order.
        List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        //UUIDs starting with "AAAAAAAA" are fake stamps
        boolean found1 = list.stream().filter(p -> StringUtils.startsWith(p.getUuid(), "AAAAAAAA")).count() > 0;
        // Each flag is true when at least one row has, or lacks, the prefix, so both being true
        // means a mixed selection.
        boolean found2 = list.stream().filter(p -> !StringUtils.startsWith(p.getUuid(), "AAAAAAAA")).count() > 0;
        // An empty selection makes both flags false and passes this check.
        if(found1 && found2)
            throw new RuntimeException("No puede cancelar masivamente CFDI's falsos y reales al mismo tiempo");

        // Stays empty for batches, because only the single-row dialog supplies a substitute UUID.
        String substitutedId = "";
        String tipoCancelacion;
        // A single CFDI uses the dialog that also captures a substitute UUID. A batch only chooses
        // the reason, and substitutedId stays empty.
        if (list.size() == 1) {
            // The single-row dialog receives the row and returns both the reason code and the
            // substitute UUID.
            CancelReasonDialog2 dialog = new CancelReasonDialog2(getParentWindow(), getCatalogoDao(), list.get(0));
            if (!dialog.isAccepted()) {
                return;
            }
            tipoCancelacion = dialog.getReasonCode();
            substitutedId = dialog.getSubstituteUuid();
        } else {
            // The batch dialog returns only a reason, which applies to every selected row.
            CancelReasonDialog dlg = new CancelReasonDialog(getParentWindow());
            if(!dlg.open()) {
                return;
            }

            tipoCancelacion = dlg.getSelectedReason();
        }

        int resp = 0;
        // existePorIds is asked once for all selected ids, and the three-way question appears only
        // when it returns true.
        boolean hasInvMovement = getCatalogoDao().existePorIds(list.stream().map(p -> p.getId()).collect(Collectors.toList()));
        if (hasInvMovement) {
            Object[] possibilities = {"Eliminar Movimientos", "Mantener Movimientos", "Cancelar"};
            resp = JOptionPane.showOptionDialog(getParentWindow(), "Los CFDIs cuentan con Movimientos de Inventario, ¿Desea eliminarlos o mantenerlos?", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, possibilities, possibilities[0]);
            // Only 0 and 1 continue; Cancelar (2) and closing the window (-1) abort.
            if (resp != 0 && resp != 1)
                return;
        }
        // Without inventory movements resp stays 0, so the flag is true but there is nothing to
        // delete.
        boolean deleteRelatedInventory = resp == 0;

        // Reason, replacement and the delete flag are fixed here and passed unchanged to
        // CancelarTimbradoTask.
        String reason = tipoCancelacion;
        String replacement = substitutedId;
        // One TextAreaDialog is shared by cancel, stamp, send and import. It is created lazily and
        // its titles are reset on each use.
        if(dialogoProgreso == null)
            dialogoProgreso = new TextAreaDialog(getParentWindow());

        // The shared dialog's titles are overwritten on every use, so whatever the last action set
        // never carries over.
        dialogoProgreso.setTitle("Cancelación");
        dialogoProgreso.setFormTitle("Cancelación");
        dialogoProgreso.setFormDescription("Cancelación de timbrado");

        // The task and resetAndShow both use this same dialog instance.
        TextAreaDialog prDlg = dialogoProgreso;

        // The task starts before resetAndShow opens the dialog.
        Thread progressThread = new Thread(new CancelarTimbradoTask(this, prDlg, list, reason, replacement, deleteRelatedInventory));
        progressThread.setName("CancelTimbresThread");
        progressThread.start();

        // The dialog opens only after the task has been started.
        prDlg.resetAndShow();
    }

    final void mostrarMotivoCancelacion() {
        // Works on the single selected row.
        IngresoDto ingreso = getSelectedDto();
        JSONObject json = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        if (!json.has("cancelacion"))
            throw new RuntimeException("Este Comprobante no cuenta con motivo de cancelación");

        // The stored cancelacion block is read into CancelacionExtra through the panel's object
        // mapper.
        CancelacionExtra cancelacion = VentaJsonUtils.readJsonAs(getObjectMapper(), json.getJSONObject("cancelacion"), CancelacionExtra.class);
        // The reason code is looked up in CancelReasonCatalog, and its toString goes into the
        // message.
        NamedDescription motivo = CancelReasonCatalog.catalog.find(cancelacion.getMotivo());
        // HTML puts the reason and the substitute UUID on separate lines. A missing substitute
        // prints as empty.
        StringBuilder html = new StringBuilder();
        html.append("<html><body>");
        html.append("Motivo: " + motivo.toString());
        html.append("<br/>");
        html.append("Folio Sustitución: " + StringUtils.trimToEmpty(cancelacion.getUuidSustitucion()));
        html.append("</body></html>");

        JOptionPane.showMessageDialog(getParentWindow(), html.toString(), "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    final void mostrarAcuse() {
        IngresoDto dto = getSelectedDto();
        if(StringUtils.trimToEmpty(dto.getUuid()).startsWith("AAAAAAAA"))
            throw new RuntimeException("Los timbres falsos no generan acuse de cancelación del SAT");

        // A missing cancelacion is created on demand. The license must be current only when the
        // company service doesn't recognize the stamp.
        if(dto.getCancelacionId() == 0) {
            if (!getCompanyService().isValidCertificate(dto.getUuid())) {
                if (!licenseService().getLicense().estaVigente()) {
                    throw new RuntimeException("Su licencia ha expirado");
                }
            }

            // cancelTimbre returns the new cancelacion id. It is set on the row object only, and
            // the table model isn't updated.
            int id = invoiceRepository().cancelTimbre(dto.getId());
            dto.setCancelacionId(id);
        }

        // A non-positive id from createCancelacion leads to the offer to download the acuse from
        // the SAT in the background.
        if (dto.getCancelacionId() > 0) {
            // A positive id opens the acuse PDF from ReportCache for this company, row and UUID.
            File xPdf = ReportCache.cachedAcusePdf(getCatalogoDao(), getSessionContext().getEmpresaId(), dto.getId(), dto.getUuid());
            GuiUtils.openFile(xPdf);
        } else  {
            if (JOptionPane.showConfirmDialog(getParentWindow(), "El CFDI no fue cancelado en el PAC, ¿Desea intentar descargarlo del SAT?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
                return;

            // This ProgressDialog is built with false as its second argument, unlike the other
            // progress dialogs on this screen.
            ProgressDialog progreso = new ProgressDialog(getParentWindow(), false);
            Thread progressThread = new Thread(new CancelAcuseTask(this, progreso, dto));
            progressThread.setName("DownloadAcuseCancelacionSat");
            progressThread.start();
            progreso.showProgress("Mostrar Acuse de Cancelación", "Descargando acuse de cancelación del SAT");
        }
    }

    final void enviarAcuse() {
        // Works on the single selected row.
        IngresoDto dto = getSelectedDto();
        if(StringUtils.trimToEmpty(dto.getUuid()).startsWith("AAAAAAAA"))
            throw new RuntimeException("Los timbres falsos no generan acuse de cancelación del SAT");

        // Sending needs a cancelacion id, which only mostrarAcuse creates.
        if(dto.getCancelacionId() == 0)
            throw new RuntimeException("El acuse no ha sido descargado, primero ejecute 'Mostrar Acuse' para descargarlo");

        // -1 means the account selection was cancelled.
        int selectedAccountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getParentWindow());
        if(selectedAccountId == -1)
            return;

        // Placeholders in the configured body and subject are filled from this CFDI's parameters.
        Map<String, Object> dbData = CfdiReportUtils.ingresoParams(dto, true);
        // Both templates are read by key from the catalogue and filled with the CFDI's parameters.
        String msgConfig = getCatalogoDao().nombrePorClave("__063__");
        String titleConfig = getCatalogoDao().nombrePorClave("__380__");
        String msg = FormUtils.replacePlaceholders(msgConfig, dbData);
        String title = FormUtils.replacePlaceholders(titleConfig, dbData);

        // The contact dialog is built with both flags true, laid out and sized before it is
        // loaded.
        ContactDialog dlg = new ContactDialog(getParentWindow(), true, true);
        dlg.setTitle("Envío de Acuse de Cancelación CFDI");
        dlg.setFormTitle("Cliente: " + dto.getPersonaNombre());
        dlg.setFormDescription("Rellene la información requerida");
        dlg.buildLayout();
        dlg.setSize(900, 650);
        // The dialog starts with the row's enviado address and the filled body and subject. A
        // false load ends the action.
        if (!dlg.load(dto.getEnviado(),
                msg,
                title))
            return;

        // Only the shared dialog's titles are set here. The send itself runs on this thread
        // through buildCfdiCadena.
        if(dialogoProgreso == null)
            dialogoProgreso = new TextAreaDialog(getParentWindow());

        dialogoProgreso.setTitle("Envio de Correo");
        dialogoProgreso.setFormTitle("Envio de Correo");
        dialogoProgreso.setFormDescription("Envio de comprobantes al correo electrónico");

        // Recipient, subject and body are taken as the user left them in the contact dialog.
        String recipient = dlg.getEmail();
        String mailTitle = dlg.getSubject();
        String mailBody = dlg.getContactData();
        // The value buildCfdiCadena returns is what gets stored as enviadoCancelacion.
        String accepted = invoiceRepository().buildCfdiCadena(selectedAccountId, dto.getId(), recipient, mailTitle, mailBody);

        //Refresh local variable
        if(dto.getEnviadoCancelacion() == null) {
            // Only the first send is stored on the row; later sends leave the shown address
            // unchanged.
            dto.setEnviadoCancelacion(accepted);
            getTable().getPojoModel().updatePojo(dto);
        }

        JOptionPane.showMessageDialog(getParentWindow(), "Acuse de Cancelación Enviado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    final void eliminarAcusePdf() {
        IngresoDto dto = getSelectedDto();
        // Only the cached PDF file is removed. The row's cancelacion id stays, so enviarAcuse
        // still accepts the row.
        ReportCache.deleteAcusePdfCache(getSessionContext().getEmpresaId(), dto.getUuid());
        JOptionPane.showMessageDialog(getParentWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    final void mostrarPartidas() {
        // The ids of every selected row go into a single e.ingreso_id filter.
        List<IngresoDto> selections = getTable().getSelectedPojos();
        List<Integer> xids = new ArrayList<>();
        for (IngresoDto dto : selections) {
            xids.add(dto.getId());
        }

        List<Filter> filters = CollectionUtils.toList(FilterFactory.in("e.ingreso_id", xids));

        // Lines are ordered by client, then expedition date, then description.
        List orders = CollectionUtils.toList(Order.asc("p.nombre"), Order.asc("ing.fechaExpedicion"), Order.asc("e.descripcion"));
        // All matching lines come back in one query.
        List<PartidaIngresoDto> records = getCatalogoDao().findPartidasIngresoPaginadas(filters, orders, -1, -1);

        // loadLines receives the number of selected CFDI's and their combined lines.
        EmittedLinesDialog dlg = new EmittedLinesDialog(getParentWindow());
        dlg.loadLines(selections.size(), records);
    }

    final void timbrar() {
        // Rows are sorted oldest first and passed to StampingTask in that order.
        List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());

        if(dialogoProgreso == null)
            dialogoProgreso = new TextAreaDialog(getParentWindow());

        dialogoProgreso.setTitle("Timbrado");
        dialogoProgreso.setFormTitle("Timbrado");
        dialogoProgreso.setFormDescription("Timbrado de comprobantes");

        TextAreaDialog prDlg = dialogoProgreso;

        // StampingTask runs on the named thread while the shared dialog shows its progress.
        Thread progressThread = new Thread(new StampingTask(this, prDlg, list));
        progressThread.setName("TimbrarThread");
        progressThread.start();

        prDlg.resetAndShow();
    }

    void exportarXmlDebug(boolean categoryWasModified, boolean mostrarEnviarCorreo) {
        // Works on the single selected pojo.
        IngresoDto selected = getTable().getSelectedPojo();

        // The debug choices appear only when both flags are true. Otherwise the stamped XML opens,
        // which needs xmlId > 0.
        if (categoryWasModified && mostrarEnviarCorreo) {
            Object[] possibilities = {"Mostrarlo", "Enviarlo por Correo", "Cancelar"};
            // Mostrarlo is the preselected option. Cancelar and closing the window do nothing.
            int resp2 = JOptionPane.showOptionDialog(getParentWindow(), "Generar XML para Depuración, ¿Qué desea realizar?", "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, possibilities, possibilities[0]);
            if (resp2 == 0) {
                // Account 0 is passed with the row id, and the returned text is written to the
                // temp file.
                String xml = getCatalogoDao().formatearCadenaPorIndices(0, selected.getId());
                try {
                    // The temp file is removed when the JVM exits.
                    File file = File.createTempFile("debug", ".xml");
                    file.deleteOnExit();
                    FileUtils.write(file, xml, "UTF-8");
                    GuiUtils.openFile(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            } else if (resp2 == 1) {
                // The same account selector as the e-mail actions is used, and -1 ends the action.
                int selectedAccountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getParentWindow());
                if (selectedAccountId == -1) return;
                // With a real account id the same call is made, its result is not used, and
                // success is reported.
                getCatalogoDao().formatearCadenaPorIndices(selectedAccountId, selected.getId());
                JOptionPane.showMessageDialog(getParentWindow(), "XML de depuración enviado exitosamente", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            // Outside the debug menu only stamped rows can be opened.
            if (selected.getXmlId() == 0) {
                throw new RuntimeException("El comprobante no ha sido timbrado");
            }
            // The stamped XML is read through ReportCache by xmlId and UUID and opened.
            File file = ReportCache.cachedXmlFile(getCatalogoDao(), selected.getXmlId(), selected.getUuid());
            GuiUtils.openFile(file);
        }
    }

    final void abrirPdf() {
        IngresoDto selected = getTable().getSelectedPojo();
        File xPdf;
        // Unstamped CFDIs are rendered into a fresh temp PDF each time; stamped ones come from the
        // report cache.
        if (selected.getXmlId() == 0) {
            // The bytes stored for the row id are written to the temp file before it is opened.
            byte[] img = getCatalogoDao().findBytesPorIndice(selected.getId());
            try {
                xPdf = File.createTempFile("cfdi_sin_timbrar", ".pdf");
                xPdf.deleteOnExit();
                FileUtils.writeByteArrayToFile(xPdf, img);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Stamped rows open the cached PDF for this company, row and UUID.
            xPdf = ReportCache.cachedPdf(getCatalogoDao(), getSessionContext().getEmpresaId(), selected.getId(), selected.getUuid());
        }
        GuiUtils.openFile(xPdf);
    }

    final void imprimirComprobantes() {
        // The same attribute set is passed to the dialog, which can change its values.
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        attrs.add(MediaSizeName.ISO_A4);
        attrs.add(new Copies(1));
        attrs.add(Sides.ONE_SIDED);
        attrs.add(Finishings.STAPLE);
        // Printers are listed for the AUTOSENSE input-stream flavor, and the attribute set
        // preselects A4, one copy, one side and stapling. A null service means the dialog was
        // cancelled.
        PrintService printService = ServiceUI.printDialog(null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null), PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, attrs);
        if (printService == null) {
            return;
        }

        try {
            // Rows are printed oldest first, one job per document.
            List<IngresoDto> list = getSelectedDtos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
            for (IngresoDto dto : list) {
                // Checked per document inside the loop, so CFDIs before the first unstamped one
                // are already printed when it throws.
                Assert.isTrue(dto.getXmlId() > 0, "Algún CFDI no ha sido timbrado");
                PDDocument document = null;
                try {
                    document = PDDocument.load(ReportCache.cachedPdf(getCatalogoDao(), getSessionContext().getEmpresaId(), dto.getId(), dto.getUuid()));
                    // Each document gets its own PrinterJob bound to the chosen service, and
                    // silentPrint prints it without another dialog.
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPrintService(printService);
                    document.silentPrint(job);
                } finally {
                    // Each document is closed even when printing throws. A close failure is
                    // ignored so it cannot replace the original error.
                    if (document != null) {
                        try {
                            document.close();
                        } catch (IOException e) {
                            // Don't Handle.
                        }
                    }
                }
            }
        } catch (Exception pe) {
            // PDFBox and printing exceptions, and the Assert failure, are rethrown unchecked.
            throw new RuntimeException(pe);
        }
    }

    final void eliminarPdfRegistro() {
        IngresoDto selected = getSelectedDto();
        // Only the cached PDF for this company and UUID is removed, and the row itself is
        // unchanged.
        ReportCache.deleteCachedPdf(getSessionContext().getEmpresaId(), selected.getUuid());
        JOptionPane.showMessageDialog(getParentWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    void exportarXml(boolean categoryWasModified) {
        // Rows come from the table selection in table order, not sorted by date.
        List<IngresoDto> list = getTable().getSelectedPojos();
        // All rows are checked before the directory dialog opens, so nothing is written if one is
        // unstamped.
        for (IngresoDto ingreso : list) {
            if(ingreso.getXmlId() == 0)
                throw new RuntimeException("El comprobante con folio '" + ingreso.getFolio() + "' no ha sido timbrado");
        }

        // A null directory means the chooser was cancelled, which happens after the stamped check
        // has passed.
        File path = FileChooserHelper.chooseDirectory(getParentWindow(), "EmisionComprobanteView-Exportar");
        if (path == null)
            return;

        // The prefix may be empty; the name format must be non-blank.
        String prefixName = StringUtils.trimToEmpty(getCompanyService().findNameToken("__1112__"));
        String formatName = StringUtils.trimToNull(getCompanyService().findNameToken("__1113__"));
        if(formatName == null)
            throw new RuntimeException("El formato para el nombre no ha sido definido");

        //La configuración de la empresa tiene prioridad sobre la global
        boolean exportOverrideFormat = getCatalogoDao().existePorClave("__065__");
        // When the override key exists, both values are replaced. The company's prefix may again
        // be empty, while its name format must not be blank.
        if(exportOverrideFormat) {
            prefixName = StringUtils.trimToEmpty(getCatalogoDao().nombrePorClave("__066__"));
            formatName = StringUtils.trimToNull(getCatalogoDao().nombrePorClave("__067__"));
            if(formatName == null)
                throw new RuntimeException("La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
        }

        // The company is read once, and every row is exported to the chosen directory with the
        // same prefix, format and category flag.
        EmpresaDto empresa = getCompanyService().findEmpresa(getSessionContext().getEmpresaId());
        for (IngresoDto ingreso : list) {
            CfdiReportUtils.exportIngreso(empresa, ingreso, getSessionContext(), getCatalogoDao(), path, prefixName, formatName, categoryWasModified);
        }
        JOptionPane.showMessageDialog(getParentWindow(), "Los CFDI's emitidos han sido exportados", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    final void asignarAddenda() {
        // Works on the single selected row.
        IngresoDto ingreso = getSelectedDto();

        // The addenda dialog gets the company service, record service, catalogue DAO and the row.
        AddendaDialog addendaDlg = new AddendaDialog(getParentWindow(), getCompanyService(), invoiceRepository(), getCatalogoDao(), ingreso);
        if (addendaDlg.showDialog()) {
            // The dialog's addenda JSON is stored first. The row is then reloaded by id without
            // tax maps.
            invoiceRepository().updateIngresoJson(ingreso.getId(), addendaDlg.getAddendaJson());

            //Obtener datos actualizados
            IngresoDto selectedUpdated = getCatalogoDao().findIngreso(FilterBuilders.byId(ingreso.getId()));
            getTable().getPojoModel().updatePojo(selectedUpdated);
        }
    }

    final void eliminarAddenda() {
        IngresoDto ingreso = getSelectedDto();
        // parseJsonOrEmpty returns a JSONObject, and the addenda key is checked on it.
        JSONObject json = VentaJsonUtils.parseJsonOrEmpty(ingreso.getExtra());
        if(!json.has("addenda"))
            throw new RuntimeException("El CFDI no tiene asignada una addenda");

        // The prompt names the CFDI by its label. Any answer but OK keeps the addenda.
        if(JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar la Addenda del CFDI " + CfdiReportUtils.ingresoLabel(ingreso) + "?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
            return;

        // Sending null clears the addenda; the row is then reloaded from the service.
        invoiceRepository().updateIngresoJson(ingreso.getId(), (JSONObject) null);

        //Obtener datos actualizados
        IngresoDto selectedUpdated = getCatalogoDao().findIngreso(FilterBuilders.byId(ingreso.getId()));
        getTable().getPojoModel().updatePojo(selectedUpdated);
    }

    final void enviarPorCorreo() {
        // Rows are sorted oldest first, which is the order passed to the mass send.
        List<IngresoDto> list = getTable().getSelectedPojos().stream().sorted((a, b) -> a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());

        // Only a single stamped CFDI takes the individual path with address lookup. Several rows,
        // or one unstamped row, go to the mass send.
        if(list.size() == 1 && list.get(0).getXmlId() > 0) {
            //Envío individual de un CFDI timbrado
            IngresoDto dto = list.get(0);
            // -1 from the account selector ends the action before any address lookup.
            int accountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getParentWindow());
            if (accountId == -1)
                return;

            // Starts null, so each lookup below runs only while no address has been found.
            String defaultCorreo = null;
            if (dto.getDomicilioId() > 0) {
                //orden: 1. domicilio, 2. correo de ventas del cliente, 3. correo predeterminado (solo nómina)
                defaultCorreo = StringUtils.trimToNull(getCatalogoDao().findDomicilioFiscal(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getDomicilioId()))).getCorreoElectronico());
            }
            if (defaultCorreo == null) {
                // The client's sales address is tried next. trimToNull makes a blank value count
                // as missing.
                defaultCorreo = StringUtils.trimToNull(getCatalogoDao().findPersona(FilterBuilders.byId(dto.getPersonaId())).getClienteCorreoVentas());
            }
            // Only nómina CFDI's fall back to the persona's default fiscal address.
            if (defaultCorreo == null && "Nómina".equals(dto.getCategoria())) {
                defaultCorreo = StringUtils.trimToNull(getCatalogoDao().findDomicilioFiscal(CollectionUtils.toList(
                        FilterFactory.eq("e.persona_id", dto.getPersonaId()),
                        FilterFactory.eq("e.predeterminado", Boolean.TRUE)
                )).getCorreoElectronico());
            }

            //Asignar valores
            final Map<String, Object> dbData = CfdiReportUtils.ingresoParams(dto, false);
            // Both templates are read by key and filled with the CFDI's parameters.
            String msgConfig = getCatalogoDao().nombrePorClave("__061__");
            String titleConfig = getCatalogoDao().nombrePorClave("__278__");
            String msg = FormUtils.replacePlaceholders(msgConfig, dbData);
            String title = FormUtils.replacePlaceholders(titleConfig, dbData);

            // The contact dialog is built with both flags true, laid out and sized before it is
            // loaded.
            ContactDialog dlg = new ContactDialog(getParentWindow(), true, true);
            // The title reads Envío for a row with no enviado value and Reenvío once one is
            // stored.
            dlg.setTitle((dto.getEnviado() == null ? "Envío" : "Reenvío") + " de CFDI por Correo Electrónico");
            dlg.setFormTitle("Cliente: " + dto.getPersonaNombre());
            dlg.setFormDescription("Rellene la información requerida");
            dlg.buildLayout();
            dlg.setSize(900, 650);
            if (!dlg.load(defaultCorreo,
                    msg,
                    title))
                return;

            if(dialogoProgreso == null)
                dialogoProgreso = new TextAreaDialog(getParentWindow());

            dialogoProgreso.setTitle("Envio de Correo");
            dialogoProgreso.setFormTitle("Envio de Correo");
            dialogoProgreso.setFormDescription("Envio de comprobantes al correo electrónico");

            String recipient = dlg.getEmail();
            String mailTitle = dlg.getSubject();
            String mailBody = dlg.getContactData();
            TextAreaDialog prDlg = dialogoProgreso;

            // TimbrarEnviarTask gets the single row with the recipient, account, subject and body
            // from the contact dialog.
            Thread progressThread = new Thread(new TimbrarEnviarTask(this, prDlg, dto, recipient, accountId, mailTitle, mailBody));
            progressThread.setName("SendFilesThread");
            progressThread.start();
            prDlg.resetAndShow();
        } else {
            // Counts rows that have any enviado value. The count appears in the resend prompt.
            int alreadySended = 0;
            for (IngresoDto dto : list) {
                if(dto.getEnviado() != null) {
                    alreadySended++;
                }
            }

            // Confirmation is asked only when some rows already have an enviado address.
            if(alreadySended > 0) {
                if(JOptionPane.showConfirmDialog(getParentWindow(), "Existen " + alreadySended + " comprobantes que ya fueron enviados', ¿Desea reenviarlos?", "Reenviar Comprobantes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                    return;
                }
            }

            //Envío masivo de comprobantes
            int accountId = CfdiReportUtils.selectCorreoAccountId(getCompanyService(), getSessionContext(), getParentWindow());
            // The account is chosen after the resend prompt, and -1 ends the action.
            if (accountId == -1)
                return;

            if(dialogoProgreso == null)
                dialogoProgreso = new TextAreaDialog(getParentWindow());

            dialogoProgreso.setTitle("Envio de Correo");
            dialogoProgreso.setFormTitle("Envio de Correo");
            dialogoProgreso.setFormDescription("Envio de comprobantes al correo electrónico");

            TextAreaDialog prDlg = dialogoProgreso;
            // The mass task gets the sorted list and the account. No address or message is chosen
            // per row here.
            Thread progressThread = new Thread(new SendInvoicesTask(this, list, prDlg, accountId));
            progressThread.setName("SendFilesThread");
            progressThread.start();

            prDlg.resetAndShow();
        }
    }

    final void importarCfdi() {
        // null means the file chooser was cancelled.
        File[] files = FileChooserHelper.chooseCfdiFiles(getParentWindow());
        if (files == null)
            return;
        // The chosen files are wrapped in a list for CfdiImportTask.
        List<File> list = CollectionUtils.toList(files);
        // The import runs on a named thread, and the progress dialog opens after the thread
        // starts.
        ProgressDialog progreso = new ProgressDialog(getParentWindow());
        Thread progressThread = new Thread(new CfdiImportTask(this, progreso, list));
        progressThread.setName("ImportThread");
        progressThread.start();
        progreso.showProgress("Importación de CFDI's", "Importación de CFDI's Emitidos");
    }

    final void importarDesdeEmitidos() {
        // A false showDialog ends the action before the shared dialog is touched.
        DownloadTypeDialog3 dlg = new DownloadTypeDialog3(getParentWindow());
        if(!dlg.showDialog())
            return;

        // The company RFC goes to SatDownloadTask along with the download-type dialog, which holds
        // the user's choices.
        String filterId = getRfcEmpresa();

        if(dialogoProgreso == null)
            dialogoProgreso = new TextAreaDialog(getParentWindow());

        dialogoProgreso.setTitle("Importación");
        dialogoProgreso.setFormTitle("Importación de Comprobantes Emitidos");
        dialogoProgreso.setFormDescription("Proceso de Importación de Comprobantes Emitidos");

        TextAreaDialog prDlg = dialogoProgreso;

        // The task starts before resetAndShow opens the shared dialog.
        Thread progressThread = new Thread(new SatDownloadTask(this, dlg, prDlg, filterId));
        progressThread.setName("ImportDesdeEmitidosThread");
        progressThread.start();

        prDlg.resetAndShow();
    }

    void validarComprobantes(boolean massiveEvent) {
        // Only YES continues; NO and closing the dialog abort.
        int dialogResult = JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea proceder con la validación de comprobantes?", "Validar CFDI's", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        if (dialogResult != JOptionPane.YES_OPTION)
            return;

        ProgressDialog progreso = new ProgressDialog(getParentWindow());
        // massiveEvent is passed unchanged to CfdiValidationTask, and the progress dialog opens
        // after the thread starts.
        Thread progressThread = new Thread(new CfdiValidationTask(this, progreso, massiveEvent));
        progressThread.setName("ValidacionThread");
        progressThread.start();
        progreso.showProgress("Validación de CFDI's", "Validación de CFDI's Emitidos");
    }

    @Override
    public void columnsChanged(List<PojoColumn> columnas) {
        // The full visibility map is rebuilt from the table's current columns on every change.
        Map<String, Boolean> showMap = new HashMap<>();
        for (PojoColumn clm : columnas) {
            if (clm instanceof PojoMapColumn) {
                PojoMapColumn map = (PojoMapColumn) clm;
                // Map columns are stored as property plus key, for example "impuestosMapABC", so
                // each tax column keeps its own setting. createTable looks them up with the same
                // concatenation.
                showMap.put(map.getProperty() + map.getKey(), map.isEnabled());
            } else {
                showMap.put(clm.getProperty(), clm.isEnabled());
            }
        }

        // Saved under "IngresoFacturas" with an entry for every column, enabled or not.
        invoiceRepository().setConfiguracionMapa("IngresoFacturas", showMap);
    }
}
