/*
 * Shows the company's received CFDIs (EgresoDto rows) one page at a time and runs the accounting
 * actions the toolbar buttons invoke on the selected rows. The page query combines the
 * search-panel filters with a year/period date filter and a bank-status filter, and the visibility
 * of each column is read from, and saved back to, the configuration under COLUMNS_KEY. The action
 * classes call the package-private final methods, which open dialogs that build payables,
 * payments, returns and discounts. After a save, the affected rows are either reloaded from the
 * query service or changed in place in the table model. Imports, validation, bulk payments and
 * cancellation checks run on named background threads that report to a progress dialog. The values
 * `rfcEmpresa` and `aplicaPara` are loaded lazily by `loadAplicaPara` and cleared on every reload,
 * while `monedas` is loaded once.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.report.RecordService;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.cfdi.complemento.ComplementoCFDI;
import com.belnovio.aux.auX.AUx.Aux.fuelaccount.FuelAccountStatement;
import com.belnovio.aux.auX.AUx.Aux.fuelaccount.FuelConcept;
import com.belnovio.aux.auX.AUx.Aux.fuelaccount.TaxTransfer;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.auX.AuX.records.CfdiPortalClient;
import com.belnovio.aux.auX.AuX.records.ScrapedInvoice;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.discount.CompletionLevel;
import com.belnovio.cofac.Con.discount.CuentaPorPagarDialog;
import com.belnovio.cofac.Con.discount.ApplyDiscountDialog;
import com.belnovio.cofac.Con.discount.FilterMode;
import com.belnovio.cofac.Con.discount.CapturarPagoDialog;
import com.belnovio.cofac.Con.discount.PagoMultipleDialog;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog3;
import com.belnovio.cofac.dialogs.CfdiEmitidoSelectorDialog;
import com.belnovio.cofac.dialogs.DiotUpdateDialog;
import com.belnovio.cofac.dialogs.DownloadTypeDialog4;
import com.belnovio.cofac.dialogs.PartidasDialog;
import com.belnovio.cofac.dialogs.PaymentsDialog;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog;
import com.belnovio.cofac.dialogs.RegimeSelectorDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.dialogs.FilterableTableDialog;
import com.belnovio.cofac.Con.dialogs.SingleTableDialog;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.report.data.FileBundle;
import com.belnovio.cofac.report.data.FileBundleLoader;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FileChooserHelper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.partidas.table.PojoMapColumn;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.global.Articulo69Dto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.common.dto.AbstractDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.event.ColumnsChangedListener;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Registers itself in `createTable` as the listener for column changes on its own table, so each
 * change to column visibility is saved through `columnsChanged`.
 */
public class ComprobantesRecibidosPanel extends PojoPagedPanel<EgresoDto> implements ColumnsChangedListener {

    Logger logger = Logger.getLogger(ComprobantesRecibidosPanel.class);
    /**
     * Built in `createHeaderPanel`; `getFilters` turns its selection, together with
     * `periodoCombo`, into the date filter, and `mostrarArticulo69` reads the same pair for its
     * period.
     */
    JComboBox anioCombo;
    JComboBox periodoCombo;
    /**
     * Its items are NamedObjects with ids 0 to 5. `getFilters` turns each id into a condition on
     * the bank status, so the ids and that method must change together.
     */
    private JComboBox statusBancoCombo;
    /**
     * Created on the first call to `mostrarPartidas` and reused by every later call.
     */
    PartidasDialog consultaDialog;
    /**
     * Shared by `importFromSat`, `consultarCancelaciones` and `importFile`. Each of them sets its
     * own titles again before showing it, because the previous action's titles are still on it.
     */
    TextAreaDialog progressDialog;
    /**
     * Created on the first `importFile` call and kept for the rest of the panel's life.
     */
    DiotUpdateDialog importer;
    /**
     * Filled once by `loadMonedas` and passed to `CapturarPagoDialog` when a payment CFDI is
     * matched. `reloadData` leaves it as it is.
     */
    List<MonedaDto> monedas;

    /**
     * Read by the payment and return dialogs. It is loaded together with `aplicaPara` and set back
     * to null by `reloadData`.
     */
    String rfcEmpresa;
    /**
     * Items the payment dialogs can apply a payment to. When the list has exactly one item, that
     * item is preselected on each new payment, return or bulk payment. With zero or several items
     * the field is left null for the user.
     */
    List<String> aplicaPara;
    /**
     * Key for one saved map from column ids to booleans. `createTable` reads it and
     * `columnsChanged` writes it.
     */
    static final String COLUMNS_KEY = "EgresoFacturas";

    public ComprobantesRecibidosPanel() {
        super(true, true);
    }

    // The received comprobantes are written through the business facade under this name.

    @Override
    public String getTitle() {
        return "Comprobantes » Comprobantes Recibidos";
    }

    @Override
    public String getDescription() {
        return "Administración de los comprobantes recibidos (CBB, CFD y CFDI)";
    }


    @Override
    public String getDeleteText() {
        return "Eliminar";
    }

    @Override
    public String getDeleteDescription() {
        return "Eliminar los comprobantes seleccionados";
    }

    /**
     * Returning null means `newDto` hands the base panel no blank record for this view.
     */
    protected EgresoDto createEmptyDto() {
        return null;
    }

    /**
     * Identity conversion used by `copyDto`, so a copy is the same instance as the row.
     */
    protected EgresoDto asEgresoDto(EgresoDto egreso) {
        return egreso;
    }

    /**
     * Builds the fixed columns, one extra column for each tax code the query service lists, and
     * then the totals and status columns. Each column starts visible or hidden from the saved map,
     * looked up by `isEnabledFor` under the same id `columnsChanged` later writes. The export
     * fields are SQL expressions over the aliases `p` (supplier) and `e` (egreso), used in place
     * of the bean property when the data is exported.
     */
    @Override
    protected PojoTable createTable() {
        List<String> taxCodes = getQueryService().listClavesEgreso();
        Map<String, Boolean> currentColumnNames = getQueryService().mapaBooleanosPorClave(COLUMNS_KEY);
        List<PojoColumn> columns = new ArrayList<>();
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "modalidad"), "modalidad",
                "Versión", "Versión del Comprobante"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "status"), "status", "Status", "Status"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "fechaExpedicion"), "fechaExpedicion", "F. Expedición", "Fecha de Expedición", CellRendererFactory.of(FormatUtils.TimestampSatFormat)));
        columns.add(new ColumnBuilder(isEnabledFor(currentColumnNames, "personaNombre"), "personaNombre", "Proveedor", "Nombre del proveedor")
                .setExportFields("p.nombre"));
        columns.add(new ColumnBuilder(isEnabledFor(currentColumnNames, "personaRfc"), "personaRfc", "RFC", "RFC del proveedor")
                .setExportFields("p.rfc"));
        columns.add(new ColumnBuilder(isEnabledFor(currentColumnNames, "rfReceptor"), "rfReceptor", "RF Receptor", "Régimen fiscal del receptor")
                .setExportFields("e.extra->>'rf_rec'"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "uso"), "uso", "Uso", "Uso  del CFDI para el receptor"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "serie"), "serie", "Serie", "Serie"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "folio"), "folio", "Folio", "Folio de la Factura"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "formaPago"), "formaPago", "Forma", "Forma de Pago"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "condicionesPago"), "condicionesPago", "Condiciones", "Condiciones de Pago"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "tipoComprobante"), "tipoComprobante", "Comprobante", "Tipo de Comprobante"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "exportacion"), "exportacion", "Exportación", "Exportación"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "metodoPago"), "metodoPago", "Método", "Método de Pago"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "cuentaPago"), "cuentaPago", "Cuenta", "Cuenta de Pago"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "lugarExpedicion"), "lugarExpedicion", "L. Expedición", "Lugar de Expedición"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "motivoDescuento"), "motivoDescuento", "Motivo", "Motivo del Descuento"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "moneda"), "moneda", "Moneda", "Tipo de Moneda Utilizada"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "tipoCambio"), "tipoCambio", "Cambio", "Tipo de Cambio para la Moneda Utilizada", CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "subtotal"), "subtotal", "Subtotal", "Subtotal", CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "descuento"), "descuento", "Descuento", "Cantidad a Descontar", CellRendererFactory.of(FormatUtils.MillionFormat)));
        // One `PojoMapColumn` per tax code, reading the entry for that code from the row's
        // `impuestosMap`. Its visibility id is "impuestosMap" followed by the code, so for a code
        // T1 the saved key is "impuestosMap" + "T1" and the export expression is
        // `#(e.impuestos->'T1'->>'v')::decimal`.
        for (String taxCode : taxCodes) columns
                .add(new PojoMapColumn(isEnabledFor(currentColumnNames, "impuestosMap" + taxCode),
                        "impuestosMap", BigDecimal.class, taxCode, taxCode, CellRendererFactory.of(FormatUtils.MillionFormat), taxCode)
                        .setExportFields(String.format("#(e.impuestos->'%s'->>'v')::decimal", taxCode)));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "total"), "total", "Total", "Total", CellRendererFactory.of(FormatUtils.MillionFormat)));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "statusBanco"), "statusBanco", "Bancos", "Status del CFDI en Bancos"));
        columns.add(new DefaultPojoColumn(isEnabledFor(currentColumnNames, "uuid"), "uuid", "UUID", "Identificador Único Universal (Universally Unique IDentifier)"));
        // The column array keeps the list order, so the index the loop below computes is based on
        // the same order.
        PojoTable table = new PojoTable(EgresoDto.class, columns.toArray(new PojoColumn[columns.size()]), true, true);
        table.addColumnsChangedListener(this);
        // The default sort position counts enabled columns only. With "modalidad" hidden and
        // "status" shown, "fechaExpedicion" ends up at position 1. If "fechaExpedicion" is hidden,
        // the loop runs to the end, `sortColumn` stays -1 and no default sort is added.
        int sortColumn = -1;
        int realIndex = -1;
        for (int index = 0; index < columns.size(); index++) {
            PojoColumn pojoColumn = columns.get(index);
            if (!pojoColumn.isEnabled()) continue;
            realIndex++;
            if ("fechaExpedicion".equals(pojoColumn.getProperty())) {
                sortColumn = realIndex;
                break;
            }
        }
        if (sortColumn >= 0) table.getPojoModel().addSort(sortColumn, PojoTableModel.SORT_DIR.DESC);

        // The initial text shows zeros. `EgresoTotalsListener` replaces it each time the row
        // selection changes.
        final LabelWithValueHeaderLabel headerLabel = new LabelWithValueHeaderLabel("Sumas:", "Subtotal=0.00, Descuento=0.00, Total=0.00");
        table.addHeaderLabel(headerLabel);
        table.getSelectionModel().addListSelectionListener(new EgresoTotalsListener(this, table, headerLabel));
        // Six colors handed to `EgresoStatusColorer` in this order. That class decides which
        // status or bank state gets each color, so changing the order here changes the meaning.
        Color lightRed = new Color(0xff9999);
        Color lightBlue = new Color(0x9999ff);
        Color lightYellow = new Color(0xffff99);
        Color skyBlue = new Color(0x99d6ff);
        Color paleGreen = new Color(0xccffcc);
        Color green = new Color(0x66ff66);
        table.setCellColorer(new EgresoStatusColorer(this, table, paleGreen, green, lightYellow, lightRed, skyBlue, lightBlue));
        return table;
    }

    @Override
    protected void reloadData() {
        // Clearing both cached values makes `loadAplicaPara` load them again on the next action
        // that needs them. `monedas` is not cleared here.
        rfcEmpresa = null;
        aplicaPara = null;
        super.reloadData();
    }

    @Override
    protected boolean hasDoubleClickAction() {
        return false;
    }


    /**
     * Each property is a column expression in the query. The aliases `p` and `e` match the export
     * fields in `createTable`, and "RF Receptor" reads the `rf_rec` key of the JSON column
     * `e.extra`. The combo filters offer only the fixed values listed here.
     */
    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filters = new ArrayList<>();
        filters.add(new FilterPropertyWrapper("Status", new ComboFilterProperty("e.status", this, new Object[]{"Pendiente", "Vigente", "En Proceso", "Cancelado", "Invalido"})));
        filters.add(new FilterPropertyWrapper("Proveedor", new TextFilterProperty("p.nombre", this)));
        filters.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("p.rfc", this)));
        filters.add(new FilterPropertyWrapper("RF Receptor", new TextFilterProperty(String.format("e.extra->>'%s'", "rf_rec"), this)));
        filters.add(new FilterPropertyWrapper("Serie", new TextFilterProperty("e.serie", this)));
        filters.add(new FilterPropertyWrapper("Folio", new TextFilterProperty("e.folio", this)));
        filters.add(new FilterPropertyWrapper("UUID", new TextFilterProperty("e.uuid", this)));
        filters.add(new FilterPropertyWrapper("Tipo de Comprobante", new ComboFilterProperty("e.tipocomprobante", this, new Object[]{"ingreso", "egreso", "traslado", "nomina", "pago"})));
        filters.add(new FilterPropertyWrapper("Forma de Pago", new TextFilterProperty("e.formapago", this)));
        filters.add(new FilterPropertyWrapper("Método de Pago", new TextFilterProperty("e.metodopago", this)));
        return filters;
    }

    protected EgresoDto toEgresoDto(EgresoDto dto) {
        return dto;
    }

    @Override
    protected List<Filter> getFilters() {
        // The base class can return null when no search filter is set, so a fresh list is made
        // before adding to it. `addIfNotNull` skips the date filter when `buildFilter` returns
        // null for the selected year and period.
        List<Filter> filters = super.getFilters();
        if (filters == null) filters = new ArrayList<>();
        CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(anioCombo, periodoCombo, "e.fechaexpedicion"));
        // The ids switched on here are the `NamedObject` ids added in `createHeaderPanel`. Id
        // 0 adds no bank filter. An id outside 1–5 behaves like 0.
        int index = ((NamedObject) statusBancoCombo.getSelectedItem()).getId();
        // "Pendientes" means still valid ("Vigente") and either with no bank status at all or in
        // one of three open bank states. The other ids each match exactly one bank status.
        if (index == 1) {
            filters.add(FilterFactory.eq("e.status", "Vigente"));
            filters.add(FilterFactory.or(FilterFactory.isNull("e.statusbanco"),
                    FilterFactory.in("e.statusbanco", new String[]{"Por Pagar", "Por Descontar", "Abonada"})));
        } else if (index == 2) {
            filters.add(FilterFactory.eq("e.statusbanco", "Pagada"));
        } else if (index == 3) {
            filters.add(FilterFactory.eq("e.statusbanco", "Devuelta"));
        } else if (index == 4) {
            filters.add(FilterFactory.eq("e.statusbanco", "Descontada"));
        } else if (index == 5) {
            filters.add(FilterFactory.eq("e.statusbanco", "Cancelada"));
        }
        return filters;
    }

    /**
     * The row count comes from the same filter list `loadPojos` uses, so the paging totals match
     * the loaded pages.
     */
    @Override
    protected int countPojos(List<Filter> filters) {
        return getQueryService().countEgresos(filters);
    }

    @Override
    protected List loadPojos(List<Filter> filters, List<Order> orders, int offset, int pageSize) {
        // `findEgresos` takes the page size before the offset, which is the reverse of this
        // method's parameter order. The loaded rows then pass through `loadEgresoTaxMaps`, which
        // provides the map the tax-code columns read.
        return CfdiReportUtils.loadEgresoTaxMaps(getQueryService().findEgresos(filters, orders, pageSize, offset));
    }

    /**
     * Loads the currency list only while the field is null, so there is one query per panel.
     */
    protected void loadMonedas() {
        if (monedas == null) monedas = getGlobalService().listMonedas();
    }

    private void loadAplicaPara() {
        // `rfcEmpresa` and `aplicaPara` are loaded together, keyed only on `aplicaPara` being
        // null. Callers read `aplicaPara.size()` right after, so a null from `getAccountingItems`
        // would fail there.
        if (aplicaPara == null) {
            rfcEmpresa = getQueryService().nombrePorClave("__004__");
            aplicaPara = getAccountingItems();
        }
    }

    /**
     * The three combos must exist before `getFilters` or `createButtonPanel` uses them, so they
     * are built and filled here before the base header panel is created.
     */
    @Override
    protected JPanel createHeaderPanel() {
        anioCombo = GuiUtils.createAutocompletionComboBox();
        periodoCombo = GuiUtils.createAutocompletionComboBox();
        statusBancoCombo = GuiUtils.createAutocompletionComboBox();
        FormUtils.fillYears(anioCombo, true);
        FormUtils.fillMonthPeriods(periodoCombo, true);
        // The ids of these items are the values `getFilters` switches on.
        statusBancoCombo.addItem(new NamedObject(0, "Todos"));
        statusBancoCombo.addItem(new NamedObject(1, "Pendientes"));
        statusBancoCombo.addItem(new NamedObject(2, "Pagados"));
        statusBancoCombo.addItem(new NamedObject(3, "Devueltos"));
        statusBancoCombo.addItem(new NamedObject(4, "Descontados"));
        statusBancoCombo.addItem(new NamedObject(5, "Cancelados"));
        statusBancoCombo.setSelectedItem(0);
        // One shared listener is added to all three combos, so a change in year, period or bank
        // status triggers the same reset.
        ResetOnSelectListener2 listener = new ResetOnSelectListener2(this);
        anioCombo.addItemListener(listener);
        periodoCombo.addItemListener(listener);
        statusBancoCombo.addItemListener(listener);
        return super.createHeaderPanel();
    }

    /**
     * Reset, filter combos and Delete are always shown. The payable, payment, discount and return
     * buttons are added only when the license has the accounting option.
     */
    @Override
    protected JPanel createButtonPanel(JPanel buttonPanel) {
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        JPanel panel2 = new JPanel(new MigLayout("insets 0"));
        panel2.add(GuiUtils.createBoldLabel("Año"));
        panel2.add(GuiUtils.createBoldLabel("Periodo"));
        panel2.add(GuiUtils.createBoldLabel("Status Banco"), "wrap");
        panel2.add(anioCombo, "growx");
        panel2.add(periodoCombo, "growx");
        panel2.add(statusBancoCombo, "growx");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(panel2);
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        if (getAppContext().getLicense().isContabilidad()) {
            panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CrearCxpAction(this))));
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PaymentPerCfdiAction(this))));
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new SinglePaymentAction(this))));
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new MultiPaymentSingleCfdiAction(this))));
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new BulkPaymentAction2(this))));
            panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DescontarAction(this))));
            panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DevolverAction(this))));
        }
        // The empty label takes all the free width, which pushes the navigator filter toggle to
        // the right edge.
        panel.add(new JLabel(), "width 100%");
        panel.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))), "align right");
        return panel;
    }

    /**
     * Import, validation, item, XML, PDF and export buttons are placed here. The new panel, not
     * the one passed in, is handed to the base class as the paging panel's button area.
     */
    @Override
    protected JPanel createPagingPanel(JPanel buttonPanel) {
        JPanel panel = new JPanel(new MigLayout("insets 0"));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportCfdiAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportSatAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ImportOtherCompanyAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ValidateMenuAction3(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ConsultarAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new Art69Action(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PartidasAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlAction(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfMenuAction4(this))));
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportMenuAction(this))));
        panel.add(new JSeparator(JSeparator.VERTICAL), "growy");
        return super.createPagingPanel(panel);
    }

    /**
     * The selection is read before the confirmation. The rows are then handled one at a time, each
     * cancelled through the record service by id and then removed from the model. If one call
     * throws, the rows handled before it are already gone from both the table and the store.
     */
    @Override
    protected void deleteSelected() {
        List<EgresoDto> selectedPojos = getSelectedDtos();
        if (javax.swing.JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea eliminar los cfdis seleccionados?", "Confirmación", javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.OK_OPTION)
            return;
        for (EgresoDto selectedPojo : selectedPojos) {
            getRecordService().cancelEgreso(selectedPojo.getId());
            getTable().getPojoModel().deletePojo(selectedPojo);
        }
    }

    /**
     * A null from the chooser means the user cancelled, so nothing is imported.
     */
    final void importFromFiles() {
        File[] files = FileChooserHelper.chooseCfdiFiles(getParentWindow());
        if (files == null) return;
        List<File> fileList = CollectionUtils.toList(files);
        importFile(new FolderListProvider(this, fileList), false);
    }

    /**
     * After the download-type dialog is confirmed, the value stored under "__004__" must be
     * non-blank, or `Assert` throws before any thread starts. The worker is started first and then
     * the shared dialog is reset and shown, and the task writes its progress into that same
     * dialog.
     */
    final void importFromSat() {
        DownloadTypeDialog4 selector = new DownloadTypeDialog4(getParentWindow());
        if (!selector.showDialog()) return;
        Assert.notNull(StringUtils.trimToNull(getQueryService().nombrePorClave("__004__")), "No tiene configurado el RFC");
        if (progressDialog == null) progressDialog = new TextAreaDialog(getParentWindow());
        progressDialog.setTitle("Importación");
        progressDialog.setFormTitle("Importación de Comprobantes Recibidos");
        progressDialog.setHeaderDescription("Proceso de Importación de Comprobantes Recibidos");
        TextAreaDialog textAreaDialog = progressDialog;
        Thread thread = new Thread(new SatConsultaTask(this, selector, textAreaDialog));
        thread.setName("ImportDesdeEmitidosThread");
        thread.start();
        textAreaDialog.resetAndShow();
    }

    /**
     * Called with the invoices found on the portal. The `invoices` list is emptied by the split
     * below, so callers must not reuse it. New invoices are downloaded, parsed, stored and
     * stamped. Existing ones are only checked for a status change. Each failure is written to
     * `textAreaDialog` and the loop goes on to the next invoice.
     */
    final void processImport(TextAreaDialog textAreaDialog, CfdiPortalClient cfdiPortalClient, String issuerRfc, List<ScrapedInvoice> invoices, Map<String, CfdiStatusDto> existingUuid, Map<String, PersonaDto> personaRfc, ObjectMapper objectMapper) {
        int totalSize = invoices.size();
        List<ScrapedInvoice> newInvoices = new ArrayList<>();
        List<ScrapedInvoice> existingInvoices = new ArrayList<>();
        //separar nuevos y existentes
        while (invoices.size() > 0) {
            ScrapedInvoice invoice = invoices.remove(0);
            if (existingUuid.containsKey(invoice.getUuid())) existingInvoices.add(invoice);
            else newInvoices.add(invoice);
        }
        textAreaDialog.onMessage("Se encontraron " + totalSize + " CFDI's, " + newInvoices.size() + " nuevos y " + existingInvoices.size() + " existentes");
        if (newInvoices.size() > 0) {
            textAreaDialog.onMessage("Descargando Comprobantes nuevos ...");
            String sufix = " de " + Integer.toString(newInvoices.size());
            for (int index = 0; index < newInvoices.size(); index++) {
                textAreaDialog.onMessage(Integer.toString(index + 1) + sufix);
                ScrapedInvoice scrapedInvoice = newInvoices.get(index);
                // Without download parameters there is no XML to fetch, so the invoice is skipped
                // with a message instead of an error.
                if (scrapedInvoice.getDownloadParams() == null) {
                    textAreaDialog.onMessage("IGNORADO por que el Comprobante está cancelado y el XML no está disponible");
                    continue;
                }
                // The download runs first. A non-null `getExtra` afterwards is treated as an error
                // text from the portal, and that invoice is skipped.
                byte[] xmlBytes = cfdiPortalClient.downloadXmlBytes(scrapedInvoice);
                if (scrapedInvoice.getExtra() != null) {
                    textAreaDialog.onMessage("ERROR [" + scrapedInvoice.getReceiverName() + "]" + scrapedInvoice.getUuid() + ": " + scrapedInvoice.getExtra());
                    continue;
                }
                NodeAccessors comprobante;
                FacturacionEgresoDto dto = null;
                // The DTO is built before the receiver check. A CFDI whose receiver RFC differs
                // from `issuerRfc` is still rejected: the exception goes to the catch below and
                // nothing is stored for it.
                try {
                    comprobante = CfdiXml.readCfdi(xmlBytes);
                    dto = SatInvoiceSupport.toExpenseDto(comprobante, scrapedInvoice, objectMapper);
                    if (!issuerRfc.equals(comprobante.getReceptor().getRfc())) {
                        throw new RuntimeException("El RFC [" + comprobante.getReceptor().getRfc() + "] del receptor es diferente al RFC [" + issuerRfc + "] del contribuyente");
                    }
                } catch (Exception e) {
                    textAreaDialog.onMessage("ERROR [" + scrapedInvoice.getReceiverName() + "]" + scrapedInvoice.getUuid() + ": " + CatalogConstants.errorMessage(e));
                    continue;
                }
                // The XML is stored first, under the UUID as its file name, so that its content id
                // can be set on the DTO before stamping. If stamping fails, the stored file is
                // removed again. A failure of that removal is only printed, and the loop goes on.
                String xmlName = scrapedInvoice.getUuid() + ".xml";
                int contenidoId = getRecordService().saveArchivoConfiguracion(xmlName, xmlBytes);
                dto.setXmlId(contenidoId);
                try {
                    getRecordService().timbrarEgreso(dto);
                } catch (Exception e) {
                    textAreaDialog.onMessage("ERROR [" + scrapedInvoice.getReceiverName() + "]" + scrapedInvoice.getUuid() + ": " + CatalogConstants.errorMessage(e));
                    try { //eliminar el archivo
                        getRecordService().cancelCotizacionLegacy(contenidoId);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
        //comprobar cancelaciones
        if (existingInvoices.size() > 0) {
            textAreaDialog.onMessage("Verificando si algún Comprobante existente ha sido cancelado ...");
            for (int index = 0; index < existingInvoices.size(); index++) {
                ScrapedInvoice scrapedInvoice = existingInvoices.get(index);
                CfdiStatusDto dto = existingUuid.get(scrapedInvoice.getUuid());
                if (!dto.getStatus().equals(scrapedInvoice.getDisplayStatus())) {
                    Date date = null;
                    if (StringUtils.trimToNull(scrapedInvoice.getCancellationTimestamp()) != null) {
                        date = FormatUtils.parse(FormatUtils.TimestampSatFormat, scrapedInvoice.getCancellationTimestamp());
                    }
                    try {
                        textAreaDialog.onMessage("Cancelando el CFDI " + scrapedInvoice.getUuid() + "...");
                        getRecordService().updateEgresoFecha(dto.getId(), scrapedInvoice.getDisplayStatus(), date);
                    } catch (Exception e) {
                        textAreaDialog.onMessage("ERROR [" + scrapedInvoice.getReceiverName() + "]" + scrapedInvoice.getUuid() + ": " + CatalogConstants.errorMessage(e));
                    }
                }
            }
        }
    }

    /**
     * Lets the user pick another company, then lists the CFDIs that company issued to the current
     * company's RFC. The XML of each one chosen is imported here as a received CFDI.
     */
    final void importFromOtherCompany() {
        int empresaId = getSession().getEmpresaId();
        List<EmpresaDto> todasEmpresas = getGlobalService().listEmpresas();
        List<EmpresaDto> empresas = todasEmpresas.stream().filter(empresa -> empresa.getId() != empresaId).collect(Collectors.toList());
        // `findFirst().get()` expects the session's company to be in the global list and throws
        // `NoSuchElementException` if it is not.
        EmpresaDto empresaActual = todasEmpresas.stream().filter(empresa -> empresa.getId() == empresaId).findFirst().get();
        FilterableTableDialog selector = new FilterableTableDialog<>(getParentWindow(), empresas, EmpresaDto.class, new PojoColumn[]{
                new DefaultPojoColumn("alias", "Alias"),
                new DefaultPojoColumn("rfc", "RFC"),
                new DefaultPojoColumn("nombre", "Razón Social")
        });
        selector.setTitle("Selector de Empresa");
        selector.setFormTitle("Selector de Empresa");
        selector.setHeaderDescription("Indique la empresa para copiar sus CFDI's Recibidos");
        selector.buildLayout();
        selector.setSize(700, 500);
        if (!selector.showDialog()) return;
        EmpresaDto empresa = (EmpresaDto) selector.getSelectedPojo();
        List<File> files = new ArrayList<>();
        try {
            // The session is switched only for the search and the XML caching, so the query
            // service reads the other company's data there. The `finally` brings the original
            // company back even when the dialog or the caching throws, before any import into the
            // current company starts.
            getSession().switchEmpresa(empresa.getId());
            CfdiEmitidoSelectorDialog emitidosDialog = new CfdiEmitidoSelectorDialog(getParentWindow(), getQueryService(), FilterBuilders.eq("p.rfc", empresaActual.getRfc()), true);
            if (emitidosDialog.search()) {
                for (IngresoDto cfdi : emitidosDialog.getSelectedCfdis()) {
                    files.add(ReportCache.cachedXmlFile(getQueryService(), cfdi.getXmlId(), cfdi.getUuid()));
                }
            }
        } finally {
            getSession().restoreEmpresa();
        }
        // Nothing selected or the search cancelled leaves the list empty, and the import is
        // skipped.
        if (files.size() == 0) return;
        FileBundle bundle = new FileBundle();
        bundle.setName("OtraEmpresa");
        bundle.setFiles(files);
        // The `true` flag marks this import as coming from another company for
        // `ImportInvoicesTask`.
        importFile(new SingleItemProvider(this, bundle), true);
    }

    /**
     * Asks for confirmation, then runs `CfdiValidationTask2` on its own thread. The `emitidos`
     * flag is passed through to the task unchanged.
     */
    final void validateCfdis(boolean emitidos) {
        if (javax.swing.JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea proceder con la validación de comprobantes?", "Validar CFDI's", javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.INFORMATION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION)
            return;
        ProgressDialog progressDialog = new ProgressDialog(getParentWindow());
        Thread thread = new Thread(new CfdiValidationTask2(this, progressDialog, emitidos));
        thread.setName("ValidacionThread");
        thread.start();
        progressDialog.updateTitleAndMessages("Validación de CFDI's", "Validación de CFDI's Recibidos");
    }

    /**
     * With exactly one row, the user edits a prefilled payable. A non-peso total is converted, so
     * a total of 100 at a rate of 17.5 gives a total in MXN of 1750. The row is reloaded only if
     * the dialog saved. With several rows, they are taken oldest first after one confirmation, and
     * each one goes through the same record call `descontar` uses to create a missing payable,
     * then is reloaded.
     */
    final void createPayable() {
        if (getTable().getSelectedRowCount() == 1) {
            EgresoDto dto = getSelectedDto();
            CuentaPorPagarDto cuentaPorPagarDto = new CuentaPorPagarDto();
            cuentaPorPagarDto.setEgresoId(dto.getId());
            cuentaPorPagarDto.setMoneda(CfdiReportUtils.currencyOrMxn(dto.getMoneda(), dto.getTipoCambio()));
            cuentaPorPagarDto.setTipoCambio(dto.getTipoCambio());
            cuentaPorPagarDto.setTotal(dto.getTotal());
            cuentaPorPagarDto.setConcepto("CFDI " + CfdiReportUtils.egresoLabel(dto));
            cuentaPorPagarDto.setFecha(dto.getFechaExpedicion());
            cuentaPorPagarDto.setTotalMxn(CfdiReportUtils.isPesoAmount(dto.getMoneda(), dto.getTipoCambio()) ? dto.getTotal() : NumericUtils.bgMuliply(dto.getTotal(), dto.getTipoCambio()));
            CuentaPorPagarDialog dialog = new CuentaPorPagarDialog(getParentWindow(), getRecordService());
            dialog.setFormTitle("Crear Cuenta por Pagar");
            if (dialog.loadCuenta(cuentaPorPagarDto)) {
                dto = getQueryService().findEgreso(FilterBuilders.byId(dto.getId()));
                getTable().getPojoModel().updatePojo(dto);
            }
        } else {
            List<EgresoDto> selected = getSelectedDtos().stream().sorted((a, b) ->
                    a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
            if (JOptionPane.showConfirmDialog(getParentWindow(), "¿Desea enviar a cuentas por pagar todos los CFDI's seleccionados?", "Confirmación",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION)
                return;
            for (EgresoDto cfdi : selected) {
                getRecordService().listMovimientosPorFecha(cfdi.getId(), cfdi.getFechaExpedicion(), "CFDI " + CfdiReportUtils.egresoLabel(cfdi), "");
                EgresoDto egreso = getQueryService().findEgreso(FilterBuilders.byId(cfdi.getId()));
                getTable().getPojoModel().updatePojo(egreso);
            }
        }
    }

    /**
     * Captures one direct payment per selected CFDI, or, for payment-type CFDIs, builds payments
     * from their stored payment records. Any row that already has a bank status, or whose method
     * starts with the deferred-payment name, throws before any dialog opens, so nothing is saved
     * for the selection.
     */
    final void paySelected() {
        List<EgresoDto> selectedPojos = getSelectedDtos().stream().sorted((a, b) ->
                a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        //no debe haber CFDI pagados
        for (EgresoDto dto : selectedPojos) {
            if (dto.getStatusBanco() != null) {
                throw new RuntimeException("Algún cfdi recibido ya fué pagado");
            }
            if (dto.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
                throw new RuntimeException("El cobro directo no aplica para CFDIs en parcialidades o diferido: " + CfdiReportUtils.egresoLabel(dto));
            }
        }
        // Both caches are loaded here because `aplicaPara.size()` and `monedas` are read in both
        // branches below.
        loadMonedas();
        loadAplicaPara();
        final String PAGO = "pago";
        // Only the first CFDI's type, after sorting by issue date, picks the branch. In a mixed
        // selection every row is handled the way that first row is.
        if (!PAGO.equals(selectedPojos.get(0).getTipoComprobante())) {
            for (int index = 0; index < selectedPojos.size(); index++) {
                EgresoDto egreso = selectedPojos.get(index);
                PagoRealizadoDto pago = new PagoRealizadoDto();
                pago.setEgresoId(egreso.getId());
                // A single item is preselected. With zero or several items the choice is left to
                // the user in the dialog.
                pago.setAplicaPara(aplicaPara.size() == 1 ? aplicaPara.get(0) : null);
                pago.setDeducible(null);
                pago.setBeneficiarioId(egreso.getPersonaId());
                pago.setBeneficiarioNombre(egreso.getPersonaNombre());
                pago.setBeneficiarioRfc(egreso.getPersonaRfc());
                pago.setConcepto("CFDI " + CfdiReportUtils.egresoLabel(egreso));
                pago.setFechaPago(egreso.getFechaExpedicion());
                // For CFDI-mode rows the payment form is taken from the method-of-payment field.
                // For other modes it comes from the form-of-payment field.
                pago.setFormaPago("CFDI".equals(egreso.getModalidad())
                        ? egreso.getMetodoPago()
                        : egreso.getFormaPago());
                pago.setMoneda(CfdiReportUtils.currencyOrMxn(egreso.getMoneda(), egreso.getTipoCambio()));
                pago.setTipoCambio(egreso.getTipoCambio());
                pago.setMonto(egreso.getTotal());
                pago.setMontoMxn(CfdiReportUtils.isPesoAmount(egreso.getMoneda(), egreso.getTipoCambio()) ? egreso.getTotal() : NumericUtils.bgMuliply(egreso.getTotal(), egreso.getTipoCambio()));
                List impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
                List retenciones = getQueryService().listPartidasEgreso(egreso.getId());
                int empresaId = getEstimuloLugarExpedicion(egreso.getLugarExpedicion());
                boolean INT_PRECISION = isRedondearImportes();
                // The tax JSON is keyed by the egreso id as a string. For id 42 the stored value
                // is {"42": {…}}, the same shape `pagoUnico` uses with one key per CFDI.
                JSONObject tax = new JSONObject();
                TaxUtils.fillTaxesJson(tax, egreso.getSubtotal(), egreso.getDescuento(), egreso.getMoneda(), egreso.getTipoCambio(),
                        impuestos, retenciones, pago.getMonto(), empresaId, INT_PRECISION);
                JSONObject mxn = new JSONObject();
                mxn.put(Integer.toString(egreso.getId()), tax);
                pago.setImpuestosMxn(mxn.toString());
                BigDecimal subtotal = egreso.getSubtotal();
                BigDecimal descuento = NumericUtils.safeBg(egreso.getDescuento());
                BigDecimal impuestosTrasladados = egreso.getTotal();
                BigDecimal impuestosRetenidos = NumericUtils.ZERO;
                CompletionLevel completionLevel = CompletionLevel.COMPLETO;
                PaymentCaptureDialog dialog = new PaymentCaptureDialog(getParentWindow(), getGlobalService(), getQueryService(), getRecordService(),
                        rfcEmpresa, aplicaPara, empresaId, INT_PRECISION,
                        subtotal, descuento, impuestosTrasladados,
                        impuestosRetenidos, pago, impuestos, retenciones,
                        completionLevel);
                dialog.setFormTitle(Integer.toString(index + 1) + " de " + Integer.toString(selectedPojos.size()) + ". Nuevo pago para: " + pago.getBeneficiarioNombre());
                // Cancelling a dialog stops the remaining CFDIs. Those already saved keep their
                // local "Pagada" update.
                if (!dialog.loadPago()) return;
                //actualizar el CFDI localmente
                egreso.setStatusBanco("Pagada");
                egreso.setTipoDocumento("Pago");
                getTable().getPojoModel().updatePojo(egreso);
                //clear selection
                getTable().clearSelection();
            }
            return;
        }

        //comprobantes de pago...
        for (EgresoDto egreso : selectedPojos) {
            List<PagoEgresoDto> pagos = getQueryService().findPagosEgreso(CollectionUtils.toList(FilterFactory.eq("e.egreso_id", egreso.getId()), FilterFactory.isNull("e.pagorealizado_id")),
                    CollectionUtils.toList(Order.desc("e.fechapago")), -1, -1);
            boolean actualizado = false;
            boolean cancelado = false;
            for (PagoEgresoDto xml : pagos) {
                List<MovimientoPagoEgresoDto> movimientos = getQueryService().findMovimientosPagoEgreso(FilterBuilders.eq("e.pagoegreso_id", xml.getId()), null, -1, -1);
                if (movimientos.size() == 0)
                    throw new RuntimeException("Algún pago del CFDI " + CfdiReportUtils.egresoLabel(egreso) + " no posee información de los documentos relacionados, debe generar el pago manualmente y asociarlo");
                Collections.sort(movimientos, new EgresoKeyFormatter(this));
                //consultar pagos realizados
                List<Filter> filters = FilterBuilders.eq("e.beneficiario_id", egreso.getPersonaId());
                filters.add(FilterFactory.bw("e.fechapago", DateUtils.trimDate(xml.getFechaPago()), DateUtils.dateEndDay(xml.getFechaPago())));
                filters.add(FilterFactory.eq("e.monto", xml.getMonto()));
                filters.add(FilterFactory.eq("e.moneda", xml.getMoneda()));
                List<PagoRealizadoDto> pagosRealizados = getQueryService().findPagosRealizados(filters, null, -1, -1);
                PagoRealizadoDto pagoRealizado = null;
                // It counts as a match only when exactly one payment is found and its payable
                // movements cover the same related CFDIs. For a payment of A and B, moves for A
                // and B match, while moves for A and C fail on C.
                if (pagosRealizados.size() == 1) {
                    List<CuentaPorPagarMovimientoDto> moves = getQueryService().findCuentasPorPagarMovimiento(FilterBuilders.eq("e.pagorealizado_id", pagosRealizados.get(0).getId()), null, -1, -1);
                    if (moves.size() == movimientos.size()) {
                        boolean todosIguales = true;
                        for (CuentaPorPagarMovimientoDto mov : moves) {
                            MovimientoPagoEgresoDto movref = movimientos.stream().filter(e -> e.getEgresoId() == mov.getCuentaEgresoId()).findFirst().orElse(null);
                            if (movref == null) {
                                todosIguales = false;
                                break;
                            }
                        }//for
                        if (todosIguales) {
                            pagoRealizado = pagosRealizados.get(0);
                        }
                    }//move size
                }//pagosRealizados size
                if (pagoRealizado != null) {
                    // Option 0 adds a new payment, 1 links the existing one, and 2 aborts the
                    // whole action. Closing the dialog returns -1, which falls through to adding a
                    // new payment.
                    int opcion = JOptionPane.showOptionDialog(getParentWindow(), "Existe un Egreso Realizado para '" + egreso.getPersonaNombre() + "' con fecha " + FormatUtils.FullDateTimeFormat.format(xml.getFechaPago()) + " y monto de " + FormUtils.formatAmount(xml.getMonto()) + " " + xml.getMoneda() + ", ¿Qué desea hacer?",
                            "Confirmación", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                            null, new Object[]{"Agregar Nuevo Pago", "Asociar el Egreso Existente al CFDI de Pago", "Cancelar"}, "Asociar el Egreso Existente al CFDI de Pago");
                    if (opcion == 2) return;
                    else if (opcion == 1) {
                        // Linking uses the existing payment for this payment record, reloads the
                        // row and goes on to the next record without opening the capture dialog.
                        getRecordService().setPagoEstatus(pagoRealizado.getId(), xml.getId());
                        egreso = getQueryService().findEgreso(FilterBuilders.byId(egreso.getId()));
                        getTable().getPojoModel().updatePojo(egreso);
                        getTable().clearSelection();
                        continue;
                    }
                }
                // The builder starts as "CFDI ", which is 5 characters long, so a comma is added
                // only from the second document on. Two accounts give "CFDI A1, B2". The UUID is
                // used when an account has no series/folio.
                StringBuilder toPay = new StringBuilder("CFDI ");
                // The account, tax and retention maps share the account id as key, because
                // `CapturarPagoDialog` looks up all three by the same id.
                Map<Integer, CuentaPorPagarDto> cuentaMap = new HashedMap();
                Map impuestosMap = new HashedMap();
                Map retencionesMap = new HashedMap();
                List<CuentaPorPagarMovimientoDto> nuevosMovimientos = new ArrayList<>();
                for (MovimientoPagoEgresoDto movmiento : movimientos) {
                    // Every related document must already be a payable, otherwise the action
                    // throws for that document.
                    CuentaPorPagarDto cuenta = getQueryService().findCuentaPorPagar(FilterBuilders.eq("e.egreso_id", movmiento.getEgresoId()));
                    if (cuenta == null) {
                        throw new RuntimeException("El CFDI de Pago hace referencia a un pago/abono del CFDI " + CfdiReportUtils.buildDocumentLabel(movmiento.getEgresoSerie(), movmiento.getEgresoFolio(), movmiento.getEgresoUuid()) + " que no ha sido registrado como cuenta por pagar");
                    }
                    EgresoDto cfdi = getQueryService().findEgreso(FilterBuilders.byId(cuenta.getEgresoId()));
                    List impuestos = TaxUtils.parseTaxListJson(cfdi.getImpuestos());
                    List retenciones = getQueryService().listPartidasEgreso(cuenta.getEgresoId());
                    cuentaMap.put(cuenta.getId(), cuenta);
                    impuestosMap.put(cuenta.getId(), impuestos);
                    retencionesMap.put(cuenta.getId(), retenciones);
                    if (toPay.length() > 5) toPay.append(", ");
                    if (StringUtils.trimToNull(cuenta.getCfdiSerieFolio()) != null) {
                        toPay.append(cuenta.getCfdiSerieFolio());
                    } else {
                        toPay.append(cuenta.getCfdiUuid());
                    }
                    // The paid amount counts as pesos only when the account's currency is exactly
                    // "MXN". Otherwise it is multiplied by the account's exchange rate.
                    boolean pesos = "MXN".equals(cuenta.getMoneda());
                    CuentaPorPagarMovimientoDto dto = new CuentaPorPagarMovimientoDto();
                    dto.setCuentaId(cuenta.getId());
                    dto.setCuentaConcepto(cuenta.getConcepto());
                    dto.setCuentaCfdiLugarExpedicion(cfdi.getLugarExpedicion());
                    dto.setMoneda(cuenta.getMoneda());
                    dto.setTipoCambio(null);
                    dto.setParcialidad(movmiento.getParcialidad());
                    dto.setSaldoAnterior(movmiento.getSaldoAnterior());
                    dto.setImportePagado(movmiento.getImportePagado());
                    dto.setSaldoInsoluto(movmiento.getSaldoInsoluto());
                    dto.setImpuestosJson(new JSONObject());
                    dto.setImportePagadoMxn(pesos ? dto.getImportePagado() : NumericUtils.bgMuliply(dto.getImportePagado(), cuenta.getTipoCambio()));
                    nuevosMovimientos.add(dto);
                    BigDecimal SUBTOTAL = cuenta.getCfdiSubtotal();
                    BigDecimal DESCUENTO = cuenta.getCfdiDescuento();
                    String monedaOriginal = cuenta.getMoneda();
                    BigDecimal tipoCambio = movmiento.getTipoCambio();
                    int empresaId = getEstimuloLugarExpedicion(egreso.getLugarExpedicion());
                    // The movement's taxes are prorated by the amount paid, using both the
                    // payment's currency and rate and the account's original currency.
                    TaxUtils.fillTaxesJsonProrated(dto.getImpuestosJson(), SUBTOTAL, DESCUENTO, xml.getMoneda(), xml.getTipoCambio(), monedaOriginal, tipoCambio, impuestos, retenciones, dto.getImportePagado(), empresaId, isRedondearImportes());
                }
                // The egreso id is 0 because one payment can cover several CFDIs. The payment CFDI
                // and its XML record are linked through the received-CFDI ids instead.
                PagoRealizadoDto pago = new PagoRealizadoDto();
                pago.setEgresoId(0);
                pago.setBeneficiarioId(egreso.getPersonaId());
                pago.setConcepto(toPay.toString());
                pago.setAplicaPara(aplicaPara.size() == 1 ? aplicaPara.get(0) : null);
                pago.setDeducible(null);
                pago.setFechaPago(xml.getFechaPago());
                pago.setFormaPago(xml.getFormaPago());
                pago.setMoneda(CfdiReportUtils.currencyOrMxn(xml.getMoneda(), xml.getTipoCambio()));
                pago.setTipoCambio(xml.getTipoCambio());
                pago.setMonto(xml.getMonto());
                pago.setMontoMxn(CfdiReportUtils.isPesoAmount(xml.getMoneda(), xml.getTipoCambio()) ? xml.getMonto() : NumericUtils.bgMuliply(xml.getMonto(), xml.getTipoCambio()));
                pago.setNumeroOperacion(xml.getNumeroOperacion());
                pago.setCuentaEmisorId(xml.getCuentaEmisorId());
                pago.setCuentaEmisorCuenta(xml.getCuentaEmisorCuenta());
                pago.setCuentaReceptorId(xml.getCuentaReceptorId());
                pago.setCuentaReceptorCuenta(xml.getCuentaReceptorCuenta());
                pago.setRecibidoId(egreso.getId());
                pago.setRecibidoXmlId(xml.getId());
                CapturarPagoDialog dialog = new CapturarPagoDialog(getParentWindow(), getGlobalService(), getQueryService(), getRecordService(), getRfcEmpresa(),
                        aplicaPara, cuentaMap, monedas, impuestosMap, retencionesMap, null, this::getEstimuloLugarExpedicion, isRedondearImportes());
                dialog.setFormTitle("Nuevo pago para: " + egreso.getPersonaNombre());
                // A cancelled dialog ends the remaining records. Rows with at least one saved
                // record are still reloaded before the method returns.
                if (!dialog.loadPago(pago, nuevosMovimientos)) {
                    cancelado = true;
                    break;
                }
                actualizado = true;
            }//for PagoEgreso
            if (actualizado) {
                egreso = getQueryService().findEgreso(FilterBuilders.byId(egreso.getId()));
                getTable().getPojoModel().updatePojo(egreso);
                getTable().clearSelection();
            }
            if (cancelado) return;
        }//for segun tipo de comprobante
    }

    /**
     * Builds a single payment for all selected CFDIs. Each row must have no bank status, must not
     * be deferred and must be in pesos, or the action throws before any dialog opens.
     */
    final void pagoUnico() {
        List<EgresoDto> selectedPojos = getSelectedDtos().stream().sorted((a, b) ->
                a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        for (EgresoDto dto : selectedPojos) {
            if (dto.getStatusBanco() != null) {
                throw new RuntimeException("Algún cfdi recibido ya fué pagado");
            }
            if (dto.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
                throw new RuntimeException("El pago directo no aplica para CFDIs en parcialidades o diferido: " + CfdiReportUtils.egresoLabel(dto));
            }
            if (!CfdiReportUtils.isPesoAmount(dto.getMoneda(), dto.getTipoCambio())) {
                throw new RuntimeException("El pago único solo se permite para CFDIs emitidos en pesos mexicanos");
            }
        }
        loadAplicaPara();
        // Any CFDI missing from the tax map gets an empty list in the loop below, so the dialog
        // finds an entry for every id.
        Map invoiceTaxes = TaxUtils.taxesByEgresoId(selectedPojos);
        List<Integer> invoicePersonas = new ArrayList<>();
        StringBuilder invoiceNumbers = new StringBuilder("CFDI ");
        BigDecimal invoiceTotal = NumericUtils.ZERO;
        JSONObject invoiceTaxesMxn = new JSONObject();
        // Suppliers are collected without duplicates, labels are joined and totals added. Totals
        // of 100 and 250.50 give a payment of 350.50 with concept "CFDI A1, B2". Each CFDI's taxes
        // go under its own id in the JSON.
        for (EgresoDto dto : selectedPojos) {
            if (!invoicePersonas.contains(dto.getPersonaId())) {
                invoicePersonas.add(dto.getPersonaId());
            }
            if (!invoiceTaxes.containsKey(dto.getId())) {
                invoiceTaxes.put(dto.getId(), Collections.emptyList());
            }
            if (invoiceNumbers.length() > 5) {
                invoiceNumbers.append(", ");
            }
            invoiceNumbers.append(CfdiReportUtils.egresoLabel(dto));
            invoiceTotal = NumericUtils.bgAdd(invoiceTotal, dto.getTotal());
            List taxes = (List) invoiceTaxes.get(dto.getId());
            List retByTax = getQueryService().listPartidasEgreso(dto.getId());
            int empresaId = getEstimuloLugarExpedicion(dto.getLugarExpedicion());
            JSONObject tax = new JSONObject();
            TaxUtils.fillTaxesJson(tax, dto.getSubtotal(), dto.getDescuento(), "MXN", null, taxes, retByTax, dto.getTotal(), empresaId, isRedondearImportes());
            invoiceTaxesMxn.put(Integer.toString(dto.getId()), tax);
        }
        List<PersonaDto> personas = getQueryService().findPersonas(FilterBuilders.eq("e.id", invoicePersonas),
                CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
        PagoRealizadoDto dto = new PagoRealizadoDto();
        dto.setEgresoId(0);
        dto.setAplicaPara(aplicaPara.size() == 1 ? aplicaPara.get(0) : null);
        dto.setDeducible(null);
        // The beneficiary is set only when all CFDIs share one supplier, otherwise 0. Date and
        // payment form come from the oldest CFDI.
        dto.setBeneficiarioId(personas.size() == 1 ? personas.get(0).getId() : 0);
        dto.setConcepto(invoiceNumbers.toString());
        dto.setFechaPago(selectedPojos.get(0).getFechaExpedicion());
        dto.setFormaPago("CFDI".equals(selectedPojos.get(0).getModalidad())
                ? selectedPojos.get(0).getMetodoPago()
                : selectedPojos.get(0).getFormaPago());
        dto.setMoneda("MXN");
        dto.setTipoCambio(null);
        dto.setMonto(invoiceTotal);
        dto.setMontoMxn(invoiceTotal);
        dto.setImpuestosMxn(invoiceTaxesMxn.toString());
        PagoMultipleDialog dialog = new PagoMultipleDialog(getParentWindow(), getGlobalService(),
                getQueryService(), getRecordService(), getRfcEmpresa(),
                aplicaPara, dto, personas, selectedPojos, invoiceTaxes);
        // After a save, every selected row is marked "Pagada" in place. Without a save nothing
        // changes.
        if (dialog.loadPago()) {
            for (EgresoDto eDto : selectedPojos) {
                eDto.setStatusBanco("Pagada");
                eDto.setTipoDocumento("Pago");
                getTable().getPojoModel().updatePojo(eDto);
            }
            getTable().clearSelection();
        }
    }

    /**
     * Works on the single selected CFDI. Its payments are loaded in date order, and the row is
     * reloaded only when the dialog reports a change.
     */
    final void consultarPagos() {
        EgresoDto egreso = getSelectedDto();
        loadAplicaPara();
        //consultar pagos realizados
        List pagosRealizados = getQueryService().findPagosRealizados(FilterBuilders.eq("e.egreso_id", egreso.getId()),
                CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        List retenciones = getQueryService().listPartidasEgreso(egreso.getId());
        PaymentsDialog payments = new PaymentsDialog(getParentWindow(), getGlobalService(),
                getQueryService(), getRecordService(), rfcEmpresa, aplicaPara, egreso,
                retenciones, this::getEstimuloLugarExpedicion, isRedondearImportes());
        if (payments.loadPayments(pagosRealizados)) {
            egreso = getQueryService().findEgreso(FilterBuilders.byId(egreso.getId()));
            getTable().getPojoModel().updatePojo(egreso);
        }
    }

    /**
     * The items of all selected CFDIs are loaded in one query. A cancelled regime dialog aborts
     * before any query runs. The payments themselves are made by `PagoCreationTask` on its own
     * thread.
     */
    final void crearPagosMasivos() {
        loadAplicaPara();
        List<EgresoDto> selectedPojos = getSelectedDtos().stream().sorted((a, b) ->
                a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        RegimeSelectorDialog selector = new RegimeSelectorDialog(getParentWindow(), rfcEmpresa, aplicaPara, false);
        if (!selector.showDialog()) return;
        List<Integer> ids = CollectionUtils.getIds(selectedPojos);
        List<PartidaEgresoDto> partidas = getQueryService().findPartidasEgresoLista(FilterBuilders.eq("e.egreso_id", ids),
                CollectionUtils.toList(Order.asc("e.id")), -1, -1);
        Map impuestosMap = TaxUtils.taxesByEgresoId(selectedPojos);
        // The line items are grouped per egreso, keeping ascending id order inside each group; the
        // task reads them as the tax bases of each CFDI.
        Map<Integer, List<PartidaEgresoDto>> abonosMap = partidas.stream()
                .collect(Collectors.groupingBy(PartidaEgresoDto::getEgresoId, Collectors.toList()));
        String aplicarA = selector.getSelectedApplyTo();
        String regimenFiscal = selector.getSelectedRegime();
        ProgressDialog progressDialog = new ProgressDialog(getParentWindow());
        Thread thread = new Thread(new PagoCreationTask(this, progressDialog, selectedPojos, aplicarA, regimenFiscal, impuestosMap, abonosMap));
        thread.setName("PagosMasivosThread");
        thread.start();
        progressDialog.updateTitleAndMessages("Creación de Pagos", "Creación de Pagos Masivamente");
    }

    /**
     * Each selected CFDI must carry a fuel account statement in its complement. This is checked
     * for every row before the first dialog opens, so one bad row stops the whole action.
     */
    final void pagarEstadoCuentaCombustibles() {
        List<EgresoDto> selectedPojos = getSelectedDtos().stream().sorted((a, b) ->
                a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        List<Pair<EgresoDto, FuelAccountStatement>> pairs = new ArrayList<>();
        for (EgresoDto egreso : selectedPojos) {
            NodeAccessors comprobante = CfdiXml.readCfdi(getQueryService().getArchivo(egreso.getXmlId()).getContenido());
            if (!(comprobante.getComplemento() instanceof ComplementoCFDI)) {
                throw new RuntimeException("El Complemento no es CFDI");
            }
            ComplementoCFDI complemento = (ComplementoCFDI) comprobante.getComplemento();
            if (complemento.getEstadoCuentaCombustible() == null) {
                throw new RuntimeException("El CFDI no contiene el estado de cuenta de combustibles version 1.2");
            }
            pairs.add(Pair.of(egreso, complemento.getEstadoCuentaCombustible()));
        }
        // asociar pago para cada CFDI
        for (int index = 0; index < pairs.size(); index++) {
            Pair<EgresoDto, FuelAccountStatement> pair = pairs.get(index);
            EgresoDto egreso = pair.getLeft();
            FuelAccountStatement edoCuenta = pair.getRight();
            BigDecimal ivaPorcentaje = null;
            BigDecimal iepsPorcentaje = null;
            BigDecimal IVA = NumericUtils.ZERO;
            BigDecimal IEPS = NumericUtils.ZERO;
            // iterar desde cada concepto para obtener el impuesto
            for (FuelConcept concepto : edoCuenta.getConcepts()) {
                // iterar los traslados de cada concepto
                for (TaxTransfer traslado : concepto.getTransfers()) {
                    BigDecimal tasaOCuota = ConstantsHolder.parseAmount(traslado.getRateOrFee());
                    BigDecimal porcentajeTasa = NumericUtils.bgMuliply(NumericUtils.ONE_HUNDRED, tasaOCuota);
                    if (TaxTypeCatalog.iva.getDescription().equals(traslado.getTax())) {
                        if (ivaPorcentaje == null) ivaPorcentaje = porcentajeTasa;
                        if (NumericUtils.ne(ivaPorcentaje, porcentajeTasa)) {
                            throw new RuntimeException("El complemento trae conceptos con diferente tasa de IVA");
                        }
                        IVA = NumericUtils.bgAdd(IVA, ConstantsHolder.parseAmount(traslado.getAmount()));
                    } else {
                        if (iepsPorcentaje == null) iepsPorcentaje = porcentajeTasa;
                        if (NumericUtils.ne(iepsPorcentaje, porcentajeTasa)) {
                            throw new RuntimeException("El complemento trae conceptos con diferente tasa de IEPS");
                        }
                        IEPS = NumericUtils.bgAdd(IEPS, ConstantsHolder.parseAmount(traslado.getAmount()));
                    }//ieps
                }//for traslados
            }//for conceptos
            // The payment is then prefilled the same way as in `paySelected`, one dialog per CFDI,
            // and a cancelled dialog stops the rest.
            PagoRealizadoDto pago = new PagoRealizadoDto();
            pago.setEgresoId(egreso.getId());
            // The cached regime data is loaded before `aplicaPara` is read.
            loadAplicaPara();
            pago.setAplicaPara(aplicaPara.size() == 1 ? aplicaPara.get(0) : null);
            pago.setDeducible(null);
            pago.setBeneficiarioId(egreso.getPersonaId());
            pago.setBeneficiarioNombre(egreso.getPersonaNombre());
            pago.setBeneficiarioRfc(egreso.getPersonaRfc());
            pago.setConcepto("CFDI " + CfdiReportUtils.egresoLabel(egreso));
            pago.setFechaPago(egreso.getFechaExpedicion());
            pago.setFormaPago("CFDI".equals(egreso.getModalidad())
                    ? egreso.getMetodoPago()
                    : egreso.getFormaPago());
            pago.setMoneda(CfdiReportUtils.currencyOrMxn(egreso.getMoneda(), egreso.getTipoCambio()));
            pago.setTipoCambio(egreso.getTipoCambio());
            pago.setMonto(egreso.getTotal());
            pago.setMontoMxn(CfdiReportUtils.isPesoAmount(egreso.getMoneda(), egreso.getTipoCambio()) ? egreso.getTotal() : NumericUtils.bgMuliply(egreso.getTotal(), egreso.getTipoCambio()));
            List impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
            List retenciones = getQueryService().listPartidasEgreso(egreso.getId());
            int empresaId = getEstimuloLugarExpedicion(egreso.getLugarExpedicion());
            boolean INT_PRECISION = isRedondearImportes();
            JSONObject tax = new JSONObject();
            TaxUtils.fillTaxesJson(tax, egreso.getSubtotal(), egreso.getDescuento(), egreso.getMoneda(), egreso.getTipoCambio(),
                    impuestos, retenciones, pago.getMonto(), empresaId, INT_PRECISION);
            JSONObject mxn = new JSONObject();
            mxn.put(Integer.toString(egreso.getId()), tax);
            pago.setImpuestosMxn(mxn.toString());
            BigDecimal subtotal = egreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(egreso.getDescuento());
            BigDecimal impuestosTrasladados = egreso.getTotal();
            BigDecimal impuestosRetenidos = NumericUtils.ZERO;
            CompletionLevel completionLevel = CompletionLevel.COMPLETO;
            PaymentCaptureDialog dialog = new PaymentCaptureDialog(getParentWindow(), getGlobalService(), getQueryService(), getRecordService(),
                    rfcEmpresa, aplicaPara, empresaId, INT_PRECISION,
                    subtotal, descuento, impuestosTrasladados,
                    impuestosRetenidos, pago, impuestos, retenciones,
                    completionLevel);
            dialog.setFormTitle(Integer.toString(index + 1) + " de " + Integer.toString(selectedPojos.size()) + ". Nuevo pago para: " + pago.getBeneficiarioNombre());
            if (!dialog.loadPago()) return;
            //actualizar el CFDI localmente
            egreso.setStatusBanco("Pagada");
            egreso.setTipoDocumento("Pago");
            getTable().getPojoModel().updatePojo(egreso);
            //clear selection
            getTable().clearSelection();
        }
    }

    /**
     * Works on the single selected CFDI. A CFDI already in "Descontada" is rejected, while any
     * other bank status is allowed.
     */
    final void descontar() {
        EgresoDto selectedDto = getSelectedDto();
        if (selectedDto.getStatusBanco() != null) {
            if ("Descontada".equals(selectedDto.getStatusBanco()))
                throw new RuntimeException("Algún cfdi emitido ya fué descontado");
        }
        CuentaPorPagarDto cuenta = getQueryService().findCuentaPorPagar(FilterBuilders.eq("e.egreso_id", selectedDto.getId()));
        boolean dirty = false;
        // With no payable for the CFDI, one is created and its returned id is used to load it.
        // `dirty` then forces a reload even if the discount dialog is cancelled.
        if (cuenta == null) {
            int idCuenta = getRecordService().listMovimientosPorFecha(selectedDto.getId(), selectedDto.getFechaExpedicion(), "CFDI " + CfdiReportUtils.egresoLabel(selectedDto), "");
            cuenta = getQueryService().findCuentaPorPagar(FilterBuilders.byId(idCuenta));
            dirty = true;
        }
        if (new ApplyDiscountDialog(getParentWindow(), getQueryService(), getRecordService(), cuenta).open()) dirty = true;
        if (dirty) {
            selectedDto = getQueryService().findEgreso(FilterBuilders.byId(selectedDto.getId()));
            getTable().getPojoModel().updatePojo(selectedDto);
        }
    }

    /**
     * Captures a supplier return for each selected CFDI, oldest first. A row with any bank status
     * throws before anything is built.
     */
    final void capturarDevoluciones() {
        List<EgresoDto> selectedPojos = getSelectedDtos().stream().sorted((a, b) ->
                a.getFechaExpedicion().compareTo(b.getFechaExpedicion())).collect(Collectors.toList());
        for (EgresoDto dto : selectedPojos) {
            if (dto.getStatusBanco() != null) {
                throw new RuntimeException("Algún cfdi recibido ya fué devuelto");
            }
        }
        List<CobroRealizadoDto> cobros = new ArrayList<>(selectedPojos.size());
        Map<Integer, EgresoDto> egresosById = new HashMap<>();
        Map<Integer, List> taxesById = new HashMap<>();
        Map<Integer, List> retenciones = new HashMap<>();
        // All return records, taxes and retentions are built first, keyed by egreso id, so the
        // dialog loop below only looks them up.
        for (EgresoDto dto : selectedPojos) {
            egresosById.put(dto.getId(), dto);
            CobroRealizadoDto cobro = new CobroRealizadoDto();
            cobro.setEgresoId(dto.getId());
            cobro.setClienteId(dto.getPersonaId());
            cobro.setClienteNombre(dto.getPersonaNombre());
            cobro.setClienteRfc(dto.getPersonaRfc());
            cobro.setConcepto("CFDI " + CfdiReportUtils.egresoLabel(dto));
            cobro.setFechaPago(dto.getFechaExpedicion());
            cobro.setFormaPago("CFDI".equals(dto.getModalidad())
                    ? dto.getMetodoPago()
                    : dto.getFormaPago());
            cobro.setMoneda(CfdiReportUtils.currencyOrMxn(dto.getMoneda(), dto.getTipoCambio()));
            cobro.setTipoCambio(dto.getTipoCambio());
            cobro.setMonto(dto.getTotal());
            cobro.setMontoMxn(CfdiReportUtils.isPesoAmount(dto.getMoneda(), dto.getTipoCambio()) ? dto.getTotal() : NumericUtils.bgMuliply(dto.getTotal(), dto.getTipoCambio()));
            List impuestos = TaxUtils.parseTaxListJson(dto.getImpuestos());
            List retenciones1 = getQueryService().listPartidasEgreso(dto.getId());
            int empresaId = getEstimuloLugarExpedicion(dto.getLugarExpedicion());
            JSONObject tax = new JSONObject();
            TaxUtils.fillTaxesJson(tax, dto.getSubtotal(), dto.getDescuento(), cobro.getMoneda(), cobro.getTipoCambio(),
                    impuestos, retenciones1, dto.getTotal(), empresaId, isRedondearImportes());
            JSONObject mxn = new JSONObject();
            mxn.put(Integer.toString(dto.getId()), tax);
            cobro.setImpuestosMxn(mxn.toString());
            cobros.add(cobro);
            taxesById.put(dto.getId(), impuestos);
            retenciones.put(dto.getId(), retenciones1);
        }
        loadAplicaPara();
        int deducidosTotales = 0;
        for (int index = 0; index < cobros.size(); index++) {
            CobroRealizadoDto cobro = cobros.get(index);
            // With a single item it is both preselected and marked "Acumulable". With zero or
            // several items both are left null.
            cobro.setAplicaPara(aplicaPara.size() == 1 ? aplicaPara.get(0) : null);
            cobro.setAcumulable(aplicaPara.size() == 1 ? "Acumulable" : null);
            List impuestos = taxesById.get(cobro.getEgresoId());
            List retenciones1 = retenciones.get(cobro.getEgresoId());
            EgresoDto egreso = egresosById.get(cobro.getEgresoId());
            BigDecimal subtotal = egreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(egreso.getDescuento());
            BigDecimal impuestosTrasladados = egreso.getTotal();
            BigDecimal impuestosRetenidos = NumericUtils.ZERO;
            FilterMode completionLevel = FilterMode.COMPLETO;
            int empresaId = getEstimuloLugarExpedicion(egreso.getLugarExpedicion());
            boolean fullPrecision = isRedondearImportes();
            PaymentCaptureDialog3 dialog = new PaymentCaptureDialog3(getParentWindow(), getGlobalService(), getQueryService(), getRecordService(),
                    rfcEmpresa, aplicaPara, empresaId, fullPrecision,
                    subtotal, descuento, impuestosTrasladados,
                    impuestosRetenidos, cobro, impuestos, retenciones1,
                    completionLevel);
            dialog.setEsDeducible(true);
            dialog.setTitle("Capturar Devolución del Proveedor");
            dialog.setFormTitle(Integer.toString(index + 1) + " de " + Integer.toString(cobros.size()) + ". Devolución de: " + cobro.getClienteNombre());
            // A cancelled dialog skips only that CFDI, and the loop goes on. The selection is
            // cleared only when at least one return was saved.
            if (dialog.loadCobro()) {
                egreso.setStatusBanco("Devuelta");
                egreso.setTipoDocumento("Cobro");
                getTable().getPojoModel().updatePojo(egreso);
                ++deducidosTotales;
            }
        }
        if (deducidosTotales > 0) {
            getTable().clearSelection();
        }
    }

    final void cobrarNomina() {
        throw new RuntimeException("Pendiente implementa cobro de nómina");
    }

    /**
     * Reuses the shared text dialog and runs the cancellation-request query on its own thread. The
     * thread is started before the dialog is reset and shown.
     */
    final void consultarCancelaciones() {
        if (progressDialog == null) progressDialog = new TextAreaDialog(getParentWindow());
        progressDialog.setTitle("Consultar Solicitudes de Cancelación");
        progressDialog.setFormTitle("Consultar Solicitudes de Cancelación");
        progressDialog.setHeaderDescription("Consultando...");
        TextAreaDialog textAreaDialog = progressDialog;
        Thread thread = new Thread(new CancellationRequestTask(this, textAreaDialog));
        thread.setName("ConsultarCancelacionThread");
        thread.start();
        textAreaDialog.resetAndShow();
    }

    final void mostrarArticulo69() {
        // The two dates are the start and end of the selected year and period. An empty result
        // shows a message instead of the table.
        Date[] dates = FormUtils.selectedDates(anioCombo, periodoCombo);
        List<Articulo69Dto> items = getGlobalService().listArticulos69ByPeriod(getSession().getEmpresaId(), dates[0], dates[1]);
        if (items.size() == 0) {
            JOptionPane.showMessageDialog(getParentWindow(), "No existen Proveedores en el listado del Artículo 69-B para el periodo " +
                    FormatUtils.SimpleDateFormat.format(dates[0]) +
                    " hasta " + FormatUtils.SimpleDateFormat.format(dates[1]), "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        PojoTable table = new PojoTable(Articulo69Dto.class, new PojoColumn[]{
                new DefaultPojoColumn("rfc", "RFC"),
                new DefaultPojoColumn("nombre", "Contribuyente"),
                new DefaultPojoColumn("situacion", "Situación")
        }, false, true);
        SingleTableDialog dlg = new SingleTableDialog(getParentWindow(), table);
        dlg.setTitle("Contribuyentes");
        dlg.setFormTitle("Contribuyentes en el listado del Artículo 69-B");
        dlg.setHeaderDescription("Periodo del " +
                FormatUtils.SimpleDateFormat.format(dates[0])
                + " al " +
                FormatUtils.SimpleDateFormat.format(dates[1]));
        dlg.buildLayout();
        dlg.setSize(600, 400);
        dlg.showWithItems(items);
    }

    /**
     * The items of all selected CFDIs are loaded in one query, sorted by supplier, issue date and
     * description. The dialog is told how many CFDIs were selected.
     */
    final void mostrarPartidas() {
        List<EgresoDto> selectedPojos = getTable().getSelectedPojos();
        List<Integer> ids = new ArrayList<>();
        for (EgresoDto pojo : selectedPojos) {
            ids.add(pojo.getId());
        }
        List<Filter> filter = CollectionUtils.toList(FilterFactory.in("e.egreso_id", ids));
        List<Order> order = CollectionUtils.toList(Order.asc("p.nombre"), Order.asc("egr.fechaExpedicion"), Order.asc("e.descripcion"));
        List egresosDetalles = getQueryService().findPartidasEgresoPaginadas(filter, order, -1, -1);
        if (consultaDialog == null) consultaDialog = new PartidasDialog(getParentWindow());
        consultaDialog.setSelectedItems(selectedPojos.size(), egresosDetalles);
    }

    /**
     * Opens the XML through the local cache, using the XML content id and the UUID.
     */
    final void abrirXml() {
        EgresoDto egreso = getSelectedDto();
        GuiUtils.openFile(ReportCache.cachedXmlFile(getQueryService(), egreso.getXmlId(), egreso.getUuid()));
    }

    final void abrirPdf() {
        EgresoDto egreso = getSelectedDto();
        GuiUtils.openFile(ReportCache.cachedPdfAlt(getQueryService(), getSession().getEmpresaId(), egreso.getId(), egreso.getUuid()));
    }

    /**
     * Prints every selected CFDI's PDF on the service the user picks. The job asks for A4, one
     * copy, one-sided and stapled. A null from the print dialog means cancelled.
     */
    final void imprimirPdfs() {
        PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        attr.add(MediaSizeName.ISO_A4);
        attr.add(new Copies(1)); // 1 copy
        attr.add(Sides.ONE_SIDED);
        attr.add(Finishings.STAPLE); // grapar
        PrintService printService = ServiceUI.printDialog(null, 200, 200,
                PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
                PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, attr);
        if (printService == null) return;
        try {
            for (EgresoDto egreso : getSelectedDtos()) {
                // A CFDI without an XML id fails the assertion. Any exception stops the loop and
                // is rethrown wrapped, so PDFs printed before it stay printed.
                Assert.isTrue(egreso.getXmlId() > 0, "Algún CFDI no ha sido timbrado");
                PDDocument doc = null;
                try {
                    doc = PDDocument.load(ReportCache.cachedPdfAlt(getQueryService(), getSession().getEmpresaId(), egreso.getId(), egreso.getUuid()));
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPrintService(printService);
                    doc.silentPrint(job);
                } finally {
                    if (doc != null) {
                        try {
                            doc.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    final void eliminarPdf() {
        EgresoDto egreso = getSelectedDto();
        ReportCache.deleteCachedPdfCopy(getSession().getEmpresaId(), egreso.getUuid());
        JOptionPane.showMessageDialog(getParentWindow(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * A null folder means cancelled. The file-name format is required and the other format may be
     * empty. When the company has its own setting under "__065__", both values come from the
     * company instead of the global values.
     */
    final void exportSelected(boolean includePdf) {
        List<EgresoDto> selectedPojos = getTable().getSelectedPojos();
        File targetFolder = FileChooserHelper.chooseDirectory(getParentWindow(), "RecepcionComprobanteView-Exportar");
        if (targetFolder == null) return;
        String format = StringUtils.trimToEmpty(getGlobalService().findNameToken("__1112__"));
        String nameFormat = StringUtils.trimToNull(getGlobalService().findNameToken("__1113__"));
        if (nameFormat == null) throw new RuntimeException("El formato para el nombre no ha sido definido");
        //format override for individual companies
        if (getQueryService().existePorClave("__065__")) {
            format = StringUtils.trimToEmpty(getQueryService().nombrePorClave("__066__"));
            nameFormat = StringUtils.trimToNull(getQueryService().nombrePorClave("__067__"));
            if (nameFormat == null) throw new RuntimeException("La empresa sobreescribe los formatos globales, pero el formato del nombre de archivo es inválido");
        }
        EmpresaDto empresa = getGlobalService().findEmpresa(getSession().getEmpresaId());
        for (EgresoDto egreso : selectedPojos) {
            CfdiReportUtils.exportEgreso(empresa, egreso, getSession(), getQueryService(), targetFolder, format, nameFormat, includePdf);
        }
        JOptionPane.showMessageDialog(getParentWindow(), "Los CFDI's recibidos han sido exportados", "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shared by the file and other-company imports. The dialog titles are reset and the worker is
     * started before the dialog is shown.
     */
    private void importFile(FileBundleLoader loader, boolean oldEmpresaDownload) {
        if (progressDialog == null) progressDialog = new TextAreaDialog(getParentWindow());
        progressDialog.setTitle("Importación");
        progressDialog.setFormTitle("Importación");
        progressDialog.setHeaderDescription("Descripción de la importación");
        if (importer == null) importer = new DiotUpdateDialog(getParentWindow());
        TextAreaDialog textAreaDialog = progressDialog;
        Thread thread = new Thread(new ImportInvoicesTask(this, loader, textAreaDialog, oldEmpresaDownload));
        thread.setName("ImportThread");
        thread.start();
        textAreaDialog.resetAndShow();
    }

    /**
     * The ids written here match the ones `createTable` looks up: the property name, or for tax
     * columns the property followed by the tax code, for example "impuestosMap" + "T1". The whole
     * map is saved again on each change.
     */
    @Override
    public void columnsChanged(List<PojoColumn> columns) {
        Map<String, Boolean> columnNames = new HashMap<>();
        for (PojoColumn pojoColumn : columns) {
            if (pojoColumn instanceof PojoMapColumn) {
                PojoMapColumn mapColumn = (PojoMapColumn) pojoColumn;
                columnNames.put(mapColumn.getProperty() + mapColumn.getKey(), mapColumn.isEnabled());
            } else {
                columnNames.put(pojoColumn.getProperty(), pojoColumn.isEnabled());
            }
        }
        getRecordService().setConfiguracionMapa(COLUMNS_KEY, columnNames);
    }

    /**
     * Passes the row through `toEgresoDto`, which returns it unchanged.
     */
    @Override
    protected EgresoDto prepareDto(EgresoDto dto) {
        return toEgresoDto(dto);
    }

    @Override
    protected EgresoDto copyDto(EgresoDto dto) {
        return asEgresoDto(dto);
    }

    /**
     * Gets its value from `createEmptyDto`, which returns null.
     */
    @Override
    protected EgresoDto newDto() {
        return createEmptyDto();
    }
}
