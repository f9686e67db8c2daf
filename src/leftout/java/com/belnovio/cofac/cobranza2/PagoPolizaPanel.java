/*
 * Swing panel that lists payments made to suppliers, employees and customers, filters them by
 * year, period and posting status, and runs capture, edit, deletion, accounting-voucher (póliza)
 * and spreadsheet-report work on the selected rows. buildFilters combines the inherited filters
 * with the combo selections, and countRecords and fetchRecords hand those filters, the order and
 * the page to the payments service. The capture and edit paths end by re-reading the saved record
 * by id and inserting or replacing it in the table model, so the grid shows what the service
 * stored rather than the dialog's working copy. Vouchers are produced either one editor per
 * payment in payment-date order (generarPolizas) or merged from several payments into a single
 * voucher through keyed movement caches (createUnifiedPoliza). The regime list in
 * applicableRegimes is loaded lazily, so code that passes it to a dialog must call
 * ensureApplicableRegimes first, and clearCache nulls it to force a reload.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.comun.filtro.FilterEntry;
import com.belnovio.cofac.con.table.KeyedPojoColumn;
import com.belnovio.cofac.empresa.ui.AgregarAction;
import com.belnovio.cofac.empresa.ui.AddAction2;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.empresa.ui.ReportFilterAction;
import com.belnovio.cofac.empresa.ui.SplitPaneToggleAction;
import com.belnovio.cofac.cobro.ui.PaymentCaptureDialog3;
import com.belnovio.cofac.dialogs2.OptionSelectorDialog;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.PaymentMapper;
import com.belnovio.cofac.util.PeriodoUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;
import com.belnovio.cofac.assetdisposal.dialog.DepreciationType;
import com.belnovio.cofac.assetdisposal.dialog.PagoDialog;
import com.belnovio.cofac.cobro.ui.ConfirmacionActualizacion;
import com.belnovio.cofac.cobro.ui.MultiCfdiPaymentDialog;
import com.belnovio.cofac.cobro.ui.PaymentCaptureDialog;
import com.belnovio.cofac.cobro.ui.PaymentCaptureDialog2;
import com.belnovio.cofac.ui.empresa.bancos.dialogs.PaymentNominaDialog;
import com.belnovio.cofac.cobro.ui.EstadoCobro;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JOptionPane;
import org.apache.commons.collections.map.HashedMap;
import org.json.JSONObject;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgPercentOf;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.lt;
import static com.belnovio.common.util.NumericUtils.ltZero;
import static com.belnovio.common.util.NumericUtils.safeBg;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.PolizaMovementBuilder;
import com.belnovio.cofac.accounting2.PolizaTemplate;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.util.sort.AbstractCodeTextProvider;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import java.time.LocalDate;
import java.util.Collections;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;
import static com.belnovio.common.util.LocalDateUtils.toLocalDate;
import com.belnovio.cofac.support.ImpuestosUtils;
import com.belnovio.cofac.support.TableUtils;
import com.belnovio.common.util.CollectionUtils;
import javax.swing.JTable;
import com.belnovio.cofac.cobro.ui.CfdiAsociacionDialog;
import com.belnovio.cofac.cobro.ui.PolizaGenerator;
import com.belnovio.cofac.dialogs2.IngresoPartidasReport;
import com.belnovio.cofac.dialogs2.ReceivedItemsDialog;
import com.belnovio.cofac.assetdisposal.dialog.PolizaViewDialog;
import com.belnovio.cofac.accounting2.DocumentFileCache;
import com.belnovio.cofac.accounting2.PolizaSigner;
import com.belnovio.cofac.reports.definitions.PolizaReport;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.common.util.DateUtils;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Calendar;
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
import org.apache.pdfbox.pdmodel.PDDocument;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.accounting2.ExcelUtils;
import com.belnovio.cofac.util.CofacUtils;
import java.io.File;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import com.belnovio.cofac.ticket.mapper.tax.TaxBreakdown;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import com.belnovio.cofac.helpers.ExcelHelper;
import com.belnovio.cofac.helpers.NumberHelper;
import com.belnovio.cofac.helpers.TaxHelper;
import com.belnovio.cofac.model.contabilidad.polizas.impuestos.desglose.ImpuestosDesglose;

/**
 * Panel para administrar los pagos realizados a proveedores, beneficiarios,
 * empleados, etc
 */
public class PagoPolizaPanel extends BaseReportPanel<PagoRealizadoDto> implements PropertyChangeListener {

    /**
     * Year and period selectors filled by PeriodoUtils; buildFilters turns them into a date filter
     * on e.fechapago, and the three spreadsheet exports read the selected year id, refusing to run
     * when it is -1 with an all-years message.
     */
    protected JComboBox yearCombo;
    protected JComboBox periodCombo;
    /**
     * Status selector holding ids 0 and 1; only id 1 makes buildFilters add a condition,
     * restricting the list to payments with no voucher yet.
     */
    protected JComboBox statusCombo;

    /**
     * Regimes the capture dialogs may assign to aplicaPara. It stays null until
     * ensureApplicableRegimes fetches it, and clearCache sets it back to null so the next dialog
     * reloads it.
     */
    List<String> applicableRegimes;
    MonedaDto currency;
    /**
     * Currency catalog loaded on the first edit that reaches the generic CxP-movement branch of
     * modificar and reused by later edits; clearCache here leaves it untouched.
     */
    List<MonedaDto> currencies;
    /**
     * Regime chooser created on the first exportToExcel run that finds more than one regime and
     * kept afterwards, so its option list reflects the regimes present when it was built even if
     * applicableRegimes is later reloaded.
     */
    OptionSelectorDialog selectorDialog;
    boolean locked;

    /**
     * Passes two flags to BaseReportPanel whose meaning is defined there; toolbar, table and
     * filter setup live in the overridden create methods below.
     */
    public PagoPolizaPanel() {
        super(false, true);
    }

    @Override
    public String getTitle() {
        return "Bancos » Egresos Realizados";
    }

    @Override
    public String getDescription() {
        return "Administra todos los pagos o devoluciones realizados a proveedores, empleados y clientes";
    }

    /**
     * Builds the top toolbar as a fresh MigLayout panel: the add button, the year, period and
     * status block, the record actions, the delete and copy actions, a filler and the split-pane
     * toggle. The panel argument is not the one returned.
     */
    @Override
    protected JPanel createToolbar(JPanel panel) {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();
        statusCombo = GuiUtils.createAutocompletionComboBox();
        // The combos are filled and given a default selection before the listener is attached
        // further down, so populating them does not fire FilterChangeListener and does not trigger
        // a reload during construction.
        PeriodoUtils.fillYears(yearCombo, true);
        PeriodoUtils.fillPeriods(periodCombo, true);

        // The ids 0 and 1 are the values buildFilters tests; the names are only what the user
        // sees. Adding another status here needs a matching branch in buildFilters or it will
        // filter nothing.
        statusCombo.addItem(new NamedObject(0, "Todas"));
        statusCombo.addItem(new NamedObject(1, "Por Contabilizar"));
        // Starting on index 0 means the first listing is not restricted by voucher status.
        statusCombo.setSelectedIndex(0);

        // Three bold labels followed by "wrap" put the labels on one row and the three combos on
        // the next, so each combo sits under its label.
        JPanel filterControlsPanel = new JPanel(new MigLayout("insets 0"));
        filterControlsPanel.add(GuiUtils.createBoldLabel("Año"));
        filterControlsPanel.add(GuiUtils.createBoldLabel("Periodo"));
        filterControlsPanel.add(GuiUtils.createBoldLabel("Status"), "wrap");
        filterControlsPanel.add(yearCombo);
        filterControlsPanel.add(periodCombo);
        filterControlsPanel.add(statusCombo);

        JPanel workPanel = new JPanel(new MigLayout("insets 0"));
        AgregarAction agregarAction = new AgregarAction(this);
        workPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(agregarAction)));
        // "growy" stretches each vertical separator to the full toolbar height between button
        // groups.
        workPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        workPanel.add(filterControlsPanel);

        workPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        workPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AddAction2(this))));
        workPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ClonarPagoAction(this))));
        workPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportPdfAction(this))));
        workPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReportFilterAction(this))));
        workPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ContabilizarAction(this))));

        workPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new AsociarCobroAction(this))));

        workPanel.add(new JSeparator(SwingConstants.VERTICAL), "growy");
        workPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeletePaymentAction(this))));
        workPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new CopyPaymentAction(this))));
        // An empty label with width 100% absorbs the spare width, pushing the split-pane toggle to
        // the right end of the toolbar.
        workPanel.add(new JLabel(), "width 100%");
        
        // The toggle receives the split pane plus the master and detail panels obtained from the
        // base class; getSplitPane's result is cast to JSplitPane, so it must return one.
        workPanel.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), getMasterPanel(), getDetailPanel()))));

        // One listener instance serves all three combos, so a change in any of them goes through
        // the same handler; attaching it last keeps the fills and default selections above from
        // firing it.
        FilterChangeListener listener = new FilterChangeListener(this);
        yearCombo.addItemListener(listener);
        periodCombo.addItemListener(listener);
        statusCombo.addItemListener(listener);

        return workPanel;
    }

    /**
     * Places the detail, voucher-print, attachment and ISR/IVA review buttons in their own panel
     * and passes that panel to the base implementation, whose returned panel becomes the bottom
     * toolbar.
     */
    @Override
    protected JPanel createBottomToolbar(JPanel panel) {
        JPanel p = new JPanel(new MigLayout("insets 0"));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowDetailAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintVoucherAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new AttachFileAction(this))));

        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new IsrReviewMenuAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new IvaReviewMenuAction(this))));
        
        return super.createBottomToolbar(p);
    }

    /**
     * Each KeyedPojoColumn pairs a PagoRealizadoDto property with the query column names behind
     * it, using the aliases e. (payment), ben., ing./egr., emi., rec. and pa.; column order
     * matters because the default sort below refers to a column by index.
     */
    @Override
    protected PojoTable createTable() {

        List<PojoColumn> columnList = new ArrayList<>();

        columnList.add(new KeyedPojoColumn("tipoDocumento", "TD",
                "Tipo de documento al que hace referencia el pago").setKeys("e.tipodocumento"));
        columnList.add(new KeyedPojoColumn("beneficiarioNombre", "Beneficiario", "Nombre del beneficiario").setKeys("ben.nombre"));
        columnList.add(new KeyedPojoColumn("beneficiarioRfc", "RFC", "RFC del beneficiario").setKeys("ben.rfc"));
        columnList.add(new KeyedPojoColumn("concepto", "Concepto", "Descripción del concepto de la cuenta por pgar").setKeys("e.concepto"));

        columnList.add(new KeyedPojoColumn("aplicaPara", "Aplica Para", "Indica el régimen fiscal al que aplica el cobro para impuestos").setKeys("e.aplicapara"));
        columnList.add(new KeyedPojoColumn("deducible", "Deducible", "Indica si este pago se acumula para impuestos").setKeys("e.deducible"));

        columnList.add(new KeyedPojoColumn("fechaPago", "Fecha Pago", "Fecha cuando se le pagó al beneficiario",
                FormatUtils.SimpleDateFormat).setKeys("e.fechapago"));
        // The expedition-date column carries two keys, one for income CFDIs and one for expense
        // CFDIs, because a payment row may point at either kind of document.
        columnList.add(new KeyedPojoColumn("cfdiFechaExpedicion", "Exp", "Fecha de expedición del CFDI que ampara el pago o devolución directa",
                FormatUtils.SimpleDateFormat).setKeys("ing.fechaexpedicion", "egr.fechaexpedicion"));

        columnList.add(new KeyedPojoColumn("formaPago", "Forma Pago", "Forma en que el cliente realizó el pago").setKeys("e.formapago"));
        columnList.add(new KeyedPojoColumn("numeroOperacion", "No. Operación", "Número de referencia, de cheque o cualquier otra referencia").setKeys("e.numerooperacion"));

        columnList.add(new KeyedPojoColumn("monto", "Monto", "Monto total pagado", FormatUtils.MillionFormatSixDigits).setKeys("e.monto"));
        columnList.add(new KeyedPojoColumn("moneda", "Moneda", "Moneda en que el cliente realizó el pago").setKeys("e.moneda"));
        columnList.add(new KeyedPojoColumn("tipoCambio", "T.C.", "Tipo de cambio de la moneda si es extranjera", FormatUtils.MillionFormatSixDigits).setKeys("e.tipocambio"));

        columnList.add(new KeyedPojoColumn("cuentaEmisorCuenta", "Cuenta Emisor", "Cuenta bancaria de la empresa").setKeys("emi.cuenta"));
        columnList.add(new KeyedPojoColumn("cuentaReceptorCuenta", "Cuenta Receptor", "Cuenta bancaria del beneficiario").setKeys("rec.cuenta"));
        columnList.add(new KeyedPojoColumn("recibidoSerieFolio", "CFDI Pago",
                "Indica la serie y folio del CFDI de pago emitido por el acreedor o proveedor").setKeys("pa.serie", "pa.folio"));

        columnList.add(new KeyedPojoColumn("comentarios", "Comentarios").setKeys("e.comentarios"));
        columnList.add(new KeyedPojoColumn("poliza", "Póliza", "Indica la póliza de egreso para este pago/devolución").setKeys("e.poliza_id"));

        PojoTable table = new PojoTable(PagoRealizadoDto.class, columnList.toArray(new PojoColumn[columnList.size()]), false, true);
        // Column index 6 is the seventh column added above, fechaPago (0 tipoDocumento through 5
        // deducible), so the list opens with the most recent payments first; inserting a column
        // before it shifts the sort target.
        table.getPojoModel().addSort(6, com.belnovio.swing.table.model.PojoTableModel.SORT_DIR.DESC);
        // Header label that starts at "0" and is handed to SelectionListener, which receives the
        // label on every selection change of the table.
        final LabelWithValueHeaderLabel selectedTotalLabel = new LabelWithValueHeaderLabel("Monto Seleccionado:", "0");
        table.addHeaderLabel(selectedTotalLabel);
        table.getSelectionModel().addListSelectionListener(new SelectionListener(this, selectedTotalLabel));

        // Colors passed to RowColorer: the look-and-feel table background and foreground, an
        // alternate row color and a highlight color; which rows get which color is decided inside
        // RowColorer.
        Color VERY_LIGHT_YELLOW = new Color(0xffff99);

        Color gridForeGroundColor = UIManager.getColor("Table.foreground");
        Color gridBackGroundColor = UIManager.getColor("Table.background");
        Color alternateRowColor = new Color(230, 230, 255);

        table.setCellColorer(new RowColorer(this, table, gridBackGroundColor, alternateRowColor, VERY_LIGHT_YELLOW, gridForeGroundColor));

        return table;
    }

    /**
     * Package-level read access to the locked flag, whose only writer in this class is the private
     * setLocked.
     */
    final boolean getLocked() {
        return locked;
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Nulls the cached regimes before the base cache is cleared, so the next
     * ensureApplicableRegimes call fetches them again from the service.
     */
    @Override
    protected void clearCache() {
        applicableRegimes = null;
        super.clearCache();
    }

    /**
     * Each entry maps a visible label to the query column it filters. Each property also gets this
     * panel, which implements PropertyChangeListener and resets the listing on any change. The TD
     * combo offers a fixed list of tipoDocumento values matched as-is against e.tipodocumento.
     */
    @Override
    protected List<FilterEntry> createFilterProperties() {
        List<FilterEntry> filterProperties = new ArrayList<>();
        filterProperties.add(new FilterEntry("TD", new ComboFilterProperty("e.tipodocumento", this,
                new Object[]{"CxP", "CfdiRecibido", "CfdisRecibidos", "Factoraje", "CfdiEmitido", "Nomina", "Ninguno"})));
        filterProperties.add(new FilterEntry("Beneficiario", new TextFilterProperty("ben.nombre", this)));
        filterProperties.add(new FilterEntry("RFC", new TextFilterProperty("ben.rfc", this)));
        filterProperties.add(new FilterEntry("Concepto", new TextFilterProperty("e.concepto", this)));
        filterProperties.add(new FilterEntry("Aplica Para", new TextFilterProperty("e.aplicapara", this)));
        filterProperties.add(new FilterEntry("Deducible", new TextFilterProperty("e.deducible", this)));
        filterProperties.add(new FilterEntry("Froma de Pago", new TextFilterProperty("e.formapago", this)));
        filterProperties.add(new FilterEntry("Cuenta Emisor", new TextFilterProperty("emi.cuenta", this)));
        filterProperties.add(new FilterEntry("CFDI Pago Serie", new TextFilterProperty("pa.serie", this)));
        filterProperties.add(new FilterEntry("CFDI Pago Folio", new TextFilterProperty("pa.folio", this)));
        filterProperties.add(new FilterEntry("Comentarios", new TextFilterProperty("e.comentarios", this)));
        return filterProperties;
    }

    /**
     * Any property change, whatever its name or values, triggers a full reset of the listing.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        reset();
    }

    /**
     * Starts from the inherited filters, replacing a null result with an empty list so the date
     * and status conditions can be appended. Example: a selected year and period plus status 1
     * yield the inherited filters, the fechapago range filter and "poliza_id IS NULL".
     */
    @Override
    protected List<Filter> buildFilters() {
        List<Filter> filters = super.buildFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // PeriodoUtils builds the condition on e.fechapago from both combos, and
        // CurrencyUtils.addFilters appends it to the list.
        CurrencyUtils.addFilters(filters, PeriodoUtils.buildFilter(yearCombo, periodCombo, "e.fechapago"));
        NamedObject no = (NamedObject) statusCombo.getSelectedItem();
        // Id 0 adds nothing, and because the inner test is only for 1, any other id above 0 would
        // also add nothing.
        if (no.getId() > 0) {
            if (no.getId() == 1) {
                Filter f = FilterFactory.isNul("e.poliza_id");
                filters.add(f);
            }
        }
        return filters;
    }

    /**
     * Counts with the same filter list the fetch uses, so paging totals match the rows returned.
     */
    @Override
    protected int countRecords(List<Filter> filters) {
        return getPagosService().countPagosRealizados(filters);
    }

    /**
     * The service takes pageSize before pageIndex, the reverse of this method's parameter order;
     * swapping them would request the wrong page.
     */
    @Override
    protected List<PagoRealizadoDto> fetchRecords(List<Filter> filters, List<Order> orders, int pageIndex, int pageSize) {
        return getPagosService().findPagosRealizados(filters, orders, pageSize, pageIndex);
    }

    /**
     * Lazy loader for applicableRegimes; it only fetches while the field is null, so after
     * clearCache the next caller pays for one reload and later callers reuse the list.
     */
    private void ensureApplicableRegimes() {
        if (applicableRegimes == null) {
            applicableRegimes = fetchApplicableRegimes();
        }
    }

    /**
     * Opens the capture dialog with a blank payment template; when the dialog reports a save, the
     * stored record is re-read by the id the dialog returns and inserted as the first table row.
     */
    @Override
    protected void addNewRecord() {
        ensureApplicableRegimes();
        PaymentCaptureDialog3 dialog = new PaymentCaptureDialog3(getOwnerFrame(), getCatalogService(), getPagosService(), getEmpresaService(), applicableRegimes);
        PagoRealizadoDto pager = new PagoRealizadoDto();
        pager.setBeneficiarioId(0);
        pager.setConcepto(null);
        // With exactly one regime it is preset, e.g. a single entry list makes that entry the
        // default; with none or several aplicaPara stays null and the choice is left to the
        // dialog. The size test also keeps get(0) from running on an empty list.
        pager.setAplicaPara(applicableRegimes.size() == 1 ? applicableRegimes.get(0) : null);
        pager.setDeducible(null);
        pager.setFechaPago(new Date());
        // The default payment form constant is converted to its catalog key because formaPago
        // stores keys.
        pager.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT));
        pager.setMoneda("MXN");
        pager.setTipoCambio(null);
        pager.setNumeroOperacion(null);
        // The amount starts at zero rather than null, unlike the other optional fields of the
        // template.
        pager.setMonto(NumericUtils.ZERO);
        // The inserted row is the service's copy fetched by dialog.getPaymentId(), not the
        // template, so joined columns such as beneficiary name and RFC are filled in.
        if (dialog.loadPayment(pager)) {
            PagoRealizadoDto inserted = getPagosService().findPagoRealizado(FilterBuilder.filterById(dialog.getPaymentId()));
            getTable().getPojoModel().insertPojo(inserted, 0);
        }
    }

    /**
     * Duplicates the selected payment through PaymentMapper, zeroes its id so the dialog receives
     * it like a new payment, and on save inserts the re-read record at row 0 and selects that row.
     */
    final void copySelectedPayment() {
        PagoRealizadoDto selected = PaymentMapper.copy(getSelectedPojo());
        // Id 0 is what makes the copy look like addNewRecord's template to the dialog; the source
        // row itself is not modified because only the mapped copy is changed.
        selected.setId(0);
        ensureApplicableRegimes();

        PaymentCaptureDialog3 dialog = new PaymentCaptureDialog3(getOwnerFrame(), getCatalogService(), getPagosService(), getEmpresaService(), applicableRegimes);
        if (dialog.loadPayment(selected)) {
            PagoRealizadoDto inserted = getPagosService().findPagoRealizado(FilterBuilder.filterById(dialog.getPaymentId()));
            getTable().getPojoModel().insertPojo(inserted, 0);
            getTable().setRowSelectionInterval(0, 0);
        }
    }

    /*
     * Report panel listing payments made, with edit, batch update and delete actions dispatched by
     * document type.
     */
    // <editor-fold defaultstate="collapsed" desc="logic">
    @Override
    protected void modificar() {
        // Factoraje payments are rejected before any copy or dialog, with a message saying they
        // can only be changed from the income that generated them.
        PagoRealizadoDto sourcePayment = getSelectedPayment();
        if("Factoraje".equals(sourcePayment.getTipoDocumento()))
            throw new RuntimeException("Los egresos por Factoraje solo se pueden modificar desde el ingreso que lo generó");
        
        // The view row is captured up front so the same row index can be reselected after the
        // record is replaced.
        int viewRow = getTable().getSelectedRow();

        // Work on a copy of the selected payment
        PagoRealizadoDto originalPagoRealizado = PaymentMapper.copy(sourcePayment);

        // The regimes must be loaded here because every branch below passes applicableRegimes to
        // its dialog.
        ensureApplicableRegimes();
        boolean updated = false;
        // Becomes true only for a CxP payment whose single movement belongs to an account with
        // origen "Nomina"; that lets such a payment reach the payroll branch below even though its
        // tipoDocumento is CxP.
        boolean esNomina = false;
       if ("CxP".equals(originalPagoRealizado.getTipoDocumento())) {
            // Una sola cuenta por pagar para saber que es nomina
            List<CuentaPorPagarMovimientoDto> movs  = getPaymentService().findMovimientos(
                    FilterBuilder.filterEq( "e.pagorealizado_id", originalPagoRealizado.getId()), null, -1, -1);
            // With zero or several movements no account is read, so esNomina stays false and the
            // payment falls through to the generic CxP branch.
            if(movs.size()==1){
                // The account is fetched by the movement's cuentaId only to read its origen.
                CuentaPorPagarDto cxp = getPaymentService().findCuenta(FilterBuilder.filterById(movs.get(0).getCuentaId()));
                esNomina = "Nomina".equals(cxp.getOrigen());
            }
        }
        // Payments with no supporting document are edited in the same capture dialog that
        // addNewRecord uses for new payments.
        if("Ninguno".equals(originalPagoRealizado.getTipoDocumento())){
            PaymentCaptureDialog3 dlg = new PaymentCaptureDialog3(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes );            
            if(dlg.loadPayment(originalPagoRealizado))
                updated = true;
        }else if ("CfdiRecibido".equals(originalPagoRealizado.getTipoDocumento())) {
            // Necesitamos recuperar el egreso, impuestos del egreso y arreglar scope.
            EgresoDto egreso = getPaymentService().findEgreso(FilterBuilder.filterById(originalPagoRealizado.getEgresoId()));
            // Recuperamos los impuestos
            List ingresoImpuestosEgreso = CfdiTaxUtils.groupIngresoTaxesById(egreso.getImpuestos());
            // Two tax lists reach the dialog: the grouped list built from the egreso's own tax
            // data and the stored tax rows the service returns for the same egreso id.
            List egresoImpuestos = getPaymentService().findEgresoImpuestos(originalPagoRealizado.getEgresoId());
            BigDecimal subtotal = egreso.getSubtotal();
            // A null discount becomes zero through safeBg, while subtotal and total are passed as
            // stored.
            BigDecimal descuento = NumericUtils.safeBg(egreso.getDescuento());
            BigDecimal total = egreso.getTotal();
            // abonado and scope describe the egreso's other payments; they keep these defaults
            // when this payment covers the whole total.
            BigDecimal abonado = NumericUtils.ZERO;
            EstadoCobro scope = EstadoCobro.COMPLETO;
            // Si el pago es parcial se suman los demás pagos del mismo egreso
            if(NumericUtils.lt(originalPagoRealizado.getMonto(), egreso.getTotal())){
                // Necesitamos recuperar todos los pagos del egreso
                List<PagoRealizadoDto> previos = getPaymentService().findPagos(Arrays.asList(new Filter[]{
                        FilterFactory.eq("e.egreso_id", originalPagoRealizado.getEgresoId()),
                        FilterFactory.not_eq("e.id", originalPagoRealizado.getId())}), null, -1, -1);
                // Other payments of the same egreso, excluding this one by id so it is not counted
                // twice, are folded with bgAdd from zero. Example: total 1,160, this payment 500
                // and one earlier payment of 300 give abonado 300 and scope PARCIAL; a payment
                // equal to the total skips the query and keeps abonado zero.
                abonado = previos.stream().map(t -> t.getMonto()).reduce(NumericUtils.ZERO, (acc, val) -> NumericUtils.bgAdd(acc, (val)));
                scope = EstadoCobro.PARCIAL;
            }
            // The dialog gets the egreso's subtotal, discount, total and previously paid amount
            // together with both tax lists and the scope, and loadPayment() takes no argument
            // because the copy is already passed in.
            PaymentCaptureDialog dlg = new PaymentCaptureDialog(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes,
                    subtotal, descuento, total, abonado, originalPagoRealizado, ingresoImpuestosEgreso, egresoImpuestos, scope);
            dlg.setSubtitle("Modificar Pago para: " + originalPagoRealizado.getBeneficiarioNombre());
            if (dlg.loadPayment())
                updated = true;
        } else if ("CfdisRecibidos".equals(originalPagoRealizado.getTipoDocumento())) {
            // The egresos linked to this payment are loaded oldest expedition date first, and each
            // one's grouped taxes are stored under its id for the dialog.
            List<Integer> egresosIds = getPaymentService().findEgresoIdsByPago(originalPagoRealizado.getId());
            List<EgresoDto> egresosList = getPaymentService().findEgresos(FilterBuilder.filterIn("e.id", egresosIds), Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
            Map<Integer, List> ingresoImpuestos = new HashMap<>();
            for(EgresoDto egreso : egresosList){
                ingresoImpuestos.put(egreso.getId(),CfdiTaxUtils.groupIngresoTaxesById(egreso.getImpuestos()));
            }
            // Collects each persona id once, in egreso order, so the persons query does not repeat
            // ids.
            List<Integer> clientesIds = new ArrayList<>();
            for(EgresoDto egreso : egresosList){
                if(!clientesIds.contains(egreso.getPersonaId()))
                    clientesIds.add(egreso.getPersonaId());
            }
            // Persons come back ordered by name and are handed to the multi-CFDI dialog with the
            // egresos and the per-egreso tax map.
            List personasList = getPaymentService().findPersonas(FilterBuilder.filterIn("e.id",clientesIds),Order.toList(Order.asc("e.nombre")), -1, -1);
            MultiCfdiPaymentDialog dlg = new MultiCfdiPaymentDialog(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes,sourcePayment, personasList, egresosList, ingresoImpuestos);
            if(dlg.populate())
                updated = true;
        } else if ("CfdiEmitido".equals(originalPagoRealizado.getTipoDocumento())) {
            // Necesitamos recuperar el ingreso, impuestos del ingreso y arreglar scope.
            IngresoDto ingreso = getPaymentService().findIngreso(FilterBuilder.filterById(originalPagoRealizado.getIngresoId()));
            // For a refund the tax list comes from the income document linked to the payment.
            List ingresoImpuestosEgreso = CfdiTaxUtils.groupIngresoTaxesById(ingreso.getImpuestos());
            
            List egresoImpuestos = getPaymentService().findEgresoImpuestos(originalPagoRealizado.getEgresoId());
            
            BigDecimal subtotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();
            BigDecimal abonado = NumericUtils.ZERO;
            // This branch always opens in COMPLETO scope with nothing previously paid; no search
            // for other payments is made.
            EstadoCobro scope = EstadoCobro.COMPLETO;
       
            PaymentCaptureDialog dlg = new PaymentCaptureDialog(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes,
                    subtotal, descuento, total, abonado, originalPagoRealizado, ingresoImpuestosEgreso, egresoImpuestos, scope);
            // The refund dialog is marked accumulable and titled as a customer refund.
            dlg.setAccumulable(true);
            dlg.setTitle("Modificar Devolución al Cliente");
            dlg.setSubtitle("Devolución para: " + originalPagoRealizado.getBeneficiarioNombre());
            if (dlg.loadPayment())
                updated = true;
        }else if(esNomina || "Nomina".equals(originalPagoRealizado.getTipoDocumento())){
            // Egreso ids tied to the payment are read and their totals summed with
            // CurrencyUtils.sumAmounts from zero; e.g. two receipts of 8,000 and 6,500 give
            // 14,500, which the payroll dialog receives as the total to cover.
            List<Integer> ids = getPaymentService().findEgresoIds(originalPagoRealizado.getId());                
            BigDecimal total = getPaymentService().findEgresoRecords(Arrays.asList(FilterFactory.anyEq("e.id", ids)), null, -1, -1)
                    .stream().map(t -> t.getTotal()).reduce(NumericUtils.ZERO, (x, y)->(CurrencyUtils.sumAmounts(x, y)));
            PaymentNominaDialog dlg = new PaymentNominaDialog(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes, originalPagoRealizado, null, null, total);
            dlg.setTitle("Modificar Pago");
            dlg.setSubtitle("Modificar Pago de Nómina");            
            // showDialog returning true is this dialog's signal that the payment was saved.
            if(dlg.showDialog())
                updated = true;
        } else if ("Depreciacion".equals(originalPagoRealizado.getTipoDocumento())) {
            // ---------------------------------------------------------------------
            // Depreciación fiscal
            // ---------------------------------------------------------------------
            PagoDialog dlg = new PagoDialog(getOwnerFrame(), getAccountService(), applicableRegimes);
            // The three asset-deduction branches differ only in the DepreciationType and subtitle
            // given to PagoDialog, and all three hand it the selected row object.
            dlg.setTitle("Capturar Egreso");
            dlg.setSubtitle("Modificar Egreso por Depreciación Fiscal");
            if(dlg.openFor(DepreciationType.Depreciacion, 0, sourcePayment))
                updated = true;
        } else if ("DedInmediata".equals(originalPagoRealizado.getTipoDocumento())) {
            // ---------------------------------------------------------------------
            // Deducción inmediata
            // ---------------------------------------------------------------------
            PagoDialog dlg = new PagoDialog(getOwnerFrame(), getAccountService(), applicableRegimes);
            dlg.setTitle("Capturar Egreso");
            dlg.setSubtitle("Modificar Egreso por Deducción Inmediata");        
            if(dlg.openFor(DepreciationType.DeduccionInmediata, 0, sourcePayment))
                updated = true;
        } else if ("DedInmediataAct".equals(originalPagoRealizado.getTipoDocumento())) {
            // ---------------------------------------------------------------------
            // Deducción inmediata actualización
            // ---------------------------------------------------------------------
            PagoDialog dlg = new PagoDialog(getOwnerFrame(), getAccountService(), applicableRegimes);
            dlg.setTitle("Capturar Egreso");
            dlg.setSubtitle("Modificar Egreso por Actualización");
            if(dlg.openFor(DepreciationType.DeduccionInmediataActualizacion, 0, sourcePayment))
                updated = true;
        }else{
            // Se trata de un movimiento de cuentas por pagar.
            if(this.currencies == null){
                // Loaded once and kept in the field, so later edits of this kind skip the catalog
                // call.
                currencies = getCatalogService().loadCurrencies();
            }
                
            // Obtener los movimientos del pago.
            List<CuentaPorPagarMovimientoDto> movs  = getPaymentService().findMovimientos(
                    FilterBuilder.filterEq( "e.pagorealizado_id", originalPagoRealizado.getId()), Order.toList(Order.asc("e.id")), -1, -1);
            // Los impuestos de cada cuenta están en el campo impuestos_mxn
            // pero divididos por cada cuenta por pagar, debe extraerse para el dialogo.
            JSONObject impuestos = new JSONObject(originalPagoRealizado.getImpuestosMxn());
            // cuentaIds gets every movement's account in movement-id order, while cuentaEgresoIds
            // only gains an egreso id not already present, so each egreso's taxes are fetched
            // once.
            List<Integer> cuentaIds = new ArrayList<>();
            List<Integer>  cuentaEgresoIds = new ArrayList<>();
            for(CuentaPorPagarMovimientoDto mov : movs){
                cuentaIds.add(mov.getCuentaId());
                CurrencyUtils.addIfMissing(cuentaEgresoIds, !cuentaEgresoIds.contains(mov.getCuentaEgresoId()), mov.getCuentaEgresoId());
                // The payment's impuestosMxn JSON is split per payable account; when the account's
                // part has pag_mxn that value is the peso amount paid and is removed so only tax
                // entries remain in the object given to the movement, otherwise the paid amount is
                // reused as the peso amount.
                JSONObject imp = CfdiTaxUtils.getCuentaPagarObject(mov, impuestos);
                if(imp.has("pag_mxn")){
                    mov.setImportePagadoMxn(imp.getBigDecimal("pag_mxn"));
                    imp.remove("pag_mxn");
                }else{
                    mov.setImportePagadoMxn(mov.getImportePagado());
                }
                mov.setImpuestosJson(imp);
            }
            // Los impuestos de las cuentas por pagar se obtienen de los egresos.
            List<EgresoDto> egrs = getPaymentService().findEgresos(FilterBuilder.filterIn("e.id", cuentaEgresoIds), null, -1, -1);
            // Both maps are keyed by egreso id and hold the grouped tax list and the stored tax
            // rows of each egreso respectively.
            Map<Integer, List> ingresoImpuestosPorEgreso = new HashedMap();
            Map<Integer, List> egresoImpuestosDtoPorEgreso = new HashedMap();
            for(EgresoDto egr : egrs){
                List ingresoImpuestosEgreso = CfdiTaxUtils.groupIngresoTaxesById(egr.getImpuestos());
                ingresoImpuestosPorEgreso.put(egr.getId(), ingresoImpuestosEgreso);
                List egrImps = getPaymentService().findEgresoImpuestos(egr.getId());
                egresoImpuestosDtoPorEgreso.put(egr.getId(), egrImps);
            }
            
            // The payable accounts are loaded oldest first, which is the order the loop below
            // fills the maps in.
            List<CuentaPorPagarDto> cuentas = getPaymentService().findCuentasPorPagar(FilterBuilder.filterIn("e.id", cuentaIds), Order.toList(Order.asc("e.fecha")), -1, -1);
            // Generar un diccionario
            Map<Integer, CuentaPorPagarDto> cuentasMap = new HashMap<>();
            Map<Integer, List> ingresoImpuestosCtaPorPagar = new HashedMap();
            Map<Integer, List> egresoImpuestosDtoPorCtaPorPagar = new HashedMap();
            for(CuentaPorPagarDto cuenta : cuentas){
                cuentasMap.put(cuenta.getId(), cuenta);
                // Tax lists are re-keyed from egreso id to account id, since the dialog looks them
                // up per account; an account whose egreso has no entry gets a null value.
                ingresoImpuestosCtaPorPagar.put(cuenta.getId(), ingresoImpuestosPorEgreso.get(cuenta.getEgresoId()));
                egresoImpuestosDtoPorCtaPorPagar.put(cuenta.getId(), egresoImpuestosDtoPorEgreso.get(cuenta.getEgresoId()));
            }
            
            // The dialog receives the accounts by id, the currency catalog and both per-account
            // tax maps; loadPayment then gets the copy and its movements, whose peso amounts and
            // tax JSON were set above.
            PaymentCaptureDialog2 dlg = new PaymentCaptureDialog2(getOwnerFrame(), getCatalogService(), getPaymentService(), getAccountService(), applicableRegimes, cuentasMap, currencies,
                    ingresoImpuestosCtaPorPagar, egresoImpuestosDtoPorCtaPorPagar, null);
            dlg.setTitle("Capturar Pago");
            dlg.setSubtitle("Modificar pago de: " + originalPagoRealizado.getBeneficiarioNombre());
            if(dlg.loadPayment(originalPagoRealizado, movs))
                updated = true;

        }
        // Only a confirmed dialog leads to the re-read; a cancelled one leaves the table as it
        // was.
        if(updated){
            // Necesitamos recuperar el objeto para reposicionar la fila.
           PagoRealizadoDto result = getPaymentService().findPago(FilterBuilder.filterById(originalPagoRealizado.getId()));

            // The record is fetched again by id so the row shows stored values, then the previous
            // view row index is selected again; if the refreshed record now sorts elsewhere, the
            // reselected row is whatever sits at that index.
            getTable().getPojoModel().updatePojo(result);
            getTable().clearSelection();
            getTable().setRowSelectionInterval(viewRow, viewRow);
        }
    }

    /**
     * Batch update of the selected payments: every row is checked for Factoraje before the dialog
     * opens, so one such row stops the whole operation before anything changes.
     */
    final void actualizarPagos(){
        List<PagoRealizadoDto> sel = getSelectedPayments();
        for(PagoRealizadoDto dto : sel){
            if("Factoraje".equals(dto.getTipoDocumento()))
                throw new RuntimeException("Los egresos por Factoraje solo se pueden modificar desde el ingreso que lo generó");
        }
        ensureApplicableRegimes();
        // The confirmation dialog receives the whole selection and the regimes; if it confirms,
        // each payment is re-read by id and replaced in the model.
        ConfirmacionActualizacion dlg = new ConfirmacionActualizacion(getOwnerFrame(), getAccountService(), getPaymentService(), null, sel, applicableRegimes);
        if(dlg.isConfirmed()){
            for(PagoRealizadoDto dto : sel){
                PagoRealizadoDto result = getPaymentService().findPago(FilterBuilder.filterById(dto.getId()));
                getTable().getPojoModel().updatePojo(result);
            }
        }        
    }

    /**
     * Asks for confirmation, then for each selected payment removes its movements through the
     * service and deletes its row. The service call comes first, so an exception leaves that row
     * and the remaining ones in place.
     */
    @Override
    protected void eliminar() {
        if(JOptionPane.showConfirmDialog(getOwnerFrame(), "¿Eesea eliminar los pagos seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)!= JOptionPane.OK_OPTION)
            return;
        List<PagoRealizadoDto> sel = getSelectedPayments();
        for(PagoRealizadoDto dto : sel){
            getAccountService().removePagoMovimientos(dto.getId());
            getTable().getPojoModel().deletePojo(dto);
        }
    }

    // </editor-fold>

  /**
   * Genera las pólizas de egreso de los pagos seleccionados
   */
  final void generarPolizas() {
    // The setting read here must be "Ejercicio" or "Periodo"; Spring's Assert throws
    // IllegalArgumentException otherwise, and the value is also handed to every voucher editor as
    // the numbering mode.
    String tipoDeConsecutivoPoliza = getEmpresaService().getParametroString("__031__");
    Assert.isTrue(tipoDeConsecutivoPoliza.equals("Ejercicio") || tipoDeConsecutivoPoliza.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

    // The selection is read once; the sort below reorders this list, not the table.
    List<PagoRealizadoDto> cuentas = getSeleccionados();

    // Antes de abrir cualquier editor rechazamos los egresos que no se contabilizan aquí
    for(PagoRealizadoDto c: cuentas) {
      // Validation runs before any editor opens, so a single Factoraje or Depreciacion payment
      // anywhere in the selection stops the whole run with nothing posted.
      if("Factoraje".equals(c.getTipoDocumento()))
        throw new RuntimeException("Los egresos por Factoraje se contabilizan desde el ingreso que lo generó");
      if("Depreciacion".equals(c.getTipoDocumento()))
        throw new RuntimeException("Los egresos fiscales por depreciación no generan póliza contable");
    }

    // Ordenamos primero por fechaDePago
    cuentas.sort((pago, otro) -> pago.getFechaPago().compareTo(otro.getFechaPago()));

    // Estas dos propiedades modifican sutilmente la forma en que se contabilizan las polizas
    boolean separarRetenciones = getEmpresaService().getParametroBoolean("__038__");  // Los cargos de las retenciones apareceran como tal en la poliza. No se suman al total como ocurre de manera default
    // Both flags are read once for the whole batch, so every voucher of one run is built with the
    // same retention and exchange-difference treatment.
    boolean totalEsContra = getEmpresaService().getParametroBoolean("__140__"); // Si se activa, el total en pesos se carga a los beneficiarios de la deuda, sin separar diferencias de tipo de cambio

    // The template JSON renders the voucher concept and fills the movement concepts from the
    // variables map built for each payment.
    JSONObject jsonFormato = getSistemaService().getParametroJson("__157__");
    // Creamos un template con la informacion previa de configuracion
    PolizaTemplate template = new PolizaTemplate(jsonFormato,"Egreso");

    // Each iteration builds the movements for one payment and opens one editor; cancelling an
    // editor ends the loop, leaving earlier confirmed vouchers saved and later payments untouched.
    for( int i=0; i < cuentas.size(); i++) {
      PagoRealizadoDto cuenta = cuentas.get(i);
      // Both account lists are queried again on every iteration, so accounts created while an
      // earlier editor was open are offered to the next one.
      List todasLasCuentas = getEmpresaService().listCuentas();
      Collections.sort(todasLasCuentas, new AbstractCodeTextProvider());
      List cuentasActivas = getEmpresaService().queryCuentas(FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)), Order.toList(Order.asc("e.cuenta")), -1, -1);

      List<PolizaMovimientoDto> movs = new ArrayList<>();

      // Every add below pre-increments this counter, so movement numbers start at 1 and stay
      // consecutive within one voucher.
      int numMovimiento=0;
      // The payment currency is normalized with its exchange rate, and the comparisons against
      // "MXN" below rely on this normalized value.
      String moneda = CurrencyUtils.normalizeCurrency(cuenta.getMoneda(), cuenta.getTipoCambio());

      // Payments of payable accounts: every account must already have a liability voucher and no
      // cancellation voucher before its payment can be posted.
      if("CxP".equals(cuenta.getTipoDocumento())) {
        // Los gastos y compras dependen de cada egreso
        List<CuentaPorPagarMovimientoDto> movimientosCxP = getEmpresaService().queryCuentaPorPagarMovimientos(
            FilterBuilder.filterEq("e.pagorealizado_id", cuenta.getId()), null, -1, -1);

        // Toda CxP del pago debe estar contabilizada y no tener póliza de cancelación
        for(CuentaPorPagarMovimientoDto m: movimientosCxP) {
          // A liability voucher id of 0 means the account was never posted, and a positive
          // cancellation id means its liability was already cancelled; either stops the run.
          if(m.getCuentaPolizaPasivoId()==0) throw new RuntimeException( "Alguna CxP en el pago no ha sido contabilizada");
          if(m.getCuentaPolizaCancelacionId()>0) throw new RuntimeException("Alguna CxP en el pago tiene póliza de eliminación de pasivo");
        }

        // Determinamos si las cuentas a pagar provienen de un CfdiRecibido
        boolean esGasto = "CfdiRecibido".equals(movimientosCxP.get(0).getCuentaOrigen());
        if(esGasto) {
          List<String> monedasCfdi = new ArrayList<>();
          // Ninguna CxP en el pago debe de tener moneda diferente
          for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
            // Any peso CFDI is recorded as "MXN" whatever its stored code, and each other currency
            // is recorded once, so the list ends up holding each distinct debt currency.
            if(CurrencyUtils.isPesos(c.getCuentaCfdiMoneda(), c.getCuentaCfdiTipoCambio())) CurrencyUtils.addIfTrue(monedasCfdi, !monedasCfdi.contains("MXN"), "MXN");
            else CurrencyUtils.addIfTrue(monedasCfdi, !monedasCfdi.contains(c.getCuentaCfdiMoneda()), c.getCuentaCfdiMoneda());
          }
          // Two or more debt currencies stop the run; the message names the first two found.
          if(monedasCfdi.size() > 1)
            throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen cuentas de dos "
                + "o más monedas diferentes "+monedasCfdi.get(0)+" y "+monedasCfdi.get(1)+". Contacte a BelnoVio para una solución.");
          // Si la deuda se contrajo en moneda nacional
          boolean deudaEnPesos = monedasCfdi.remove("MXN");
          if(deudaEnPesos) {
            if(!"MXN".equals(moneda))
              throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a BelnoVio para una solución.");
          }
          // Example: debt in USD paid in EUR is refused, debt in USD paid in USD continues as case
          // 3, and debt in USD paid in pesos continues as case 2.
          if(!"MXN".equals(moneda) && monedasCfdi.size() == 1 && !monedasCfdi.get(0).equals(moneda))
            throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a BelnoVio para una solución.");

          // Identificadores de las cuentas y de sus egresos
          List<Integer> beneficiarios = new ArrayList<>();
          List<Integer> egresosId = new ArrayList<>();
          for(CuentaPorPagarMovimientoDto m: movimientosCxP) { beneficiarios.add(m.getCuentaId()); egresosId.add(m.getCuentaEgresoId()); }

          // Obtenemos los egresos para que podamos sacar los impuestos
          Map<Integer, List<CfdiImpuestoDto>> egreso2Impuestos = new HashMap<>();
          // The egresos are loaded oldest expedition date first, which fixes the order of CFDI
          // descriptions in the concept.
          List<EgresoDto> egresos = getEmpresaService().queryEgresos(FilterBuilder.filterIn("e.id", egresosId), Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
          for(EgresoDto egreso: egresos) {
            egreso2Impuestos.put(egreso.getId(), CfdiTaxUtils.parseTaxesFromJson(egreso.getImpuestos()));
          }

          List<String> impuestosTrasladados = new ArrayList<>();
          List<String> impuestosRetenidos = new ArrayList<>();
          Map<String, CfdiImpuestoDto> nombreUnico2Impuesto = new HashMap<>();

          // Tax names are split into transferred and withheld lists in first-seen order, with one
          // sample tax object kept per unique name; the type is compared exactly against
          // "Traslado" and "Retension", so any other spelling is ignored.
          for(int egresoIdCfdi: egresosId) {
            for(CfdiImpuestoDto eI: egreso2Impuestos.get(egresoIdCfdi)) {
              if("Traslado".equals(eI.getTipo()) && !impuestosTrasladados.contains(eI.getNombreUnico())) {
                impuestosTrasladados.add(eI.getNombreUnico());
                nombreUnico2Impuesto.put(eI.getNombreUnico(), eI);
              } else if("Retension".equals(eI.getTipo()) && !impuestosRetenidos.contains(eI.getNombreUnico())) {
                impuestosRetenidos.add(eI.getNombreUnico());
                nombreUnico2Impuesto.put(eI.getNombreUnico(), eI);
              }
            }
          }

          Map<Integer, BigDecimal> importePorBeneficiario = new HashMap<>();
          Map<Integer, BigDecimal> totalPorBeneficiario = new HashMap<>();
          Map<Integer, EgresoDto> cfdiId2EgresoDto = new HashMap<>();
          StringBuilder cfdisConcepto = new StringBuilder();
          // Builds the comma-separated description of every egreso used as the concept of each
          // movement, and indexes the egresos by id for the exchange calculations.
          for(EgresoDto egreso: egresos) {
            // Hacemos el resumen para el concepto de la poliza
            if(cfdisConcepto.length() > 0) cfdisConcepto.append(", ");
            cfdisConcepto.append(CurrencyUtils.describeEgreso(egreso));
            // Para poder obtener informacion facilmente
            cfdiId2EgresoDto.put(egreso.getId(), egreso);
          }

          // Obtenemos los beneficiarios sin repetir
          List<Integer> beneficiariosId = new ArrayList<>();
          // Each beneficiary id appears once, in movement order, and one liability charge per
          // beneficiary is generated from this list.
          for(CuentaPorPagarMovimientoDto m: movimientosCxP) {
            if(!beneficiariosId.contains(m.getCuentaBeneficiarioId())) beneficiariosId.add(m.getCuentaBeneficiarioId());
          }

          // Account relations of voucher type 3 grouped as "cxp", for these beneficiaries plus the
          // rows with no person, are indexed by person for the liability-side movements.
          Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
              FilterFactory.or(FilterFactory.in("e.persona_id", beneficiariosId), FilterFactory.isNul("e.persona_id")),
              FilterFactory.eq("e.tipopoliza", 3),
              FilterFactory.eq( "e.agrupacion", "cxp")), null, -1, -1));
          // A second index of type 2 "pago" relations for the payment's own beneficiary plus
          // person-less rows resolves the bank, tax and exchange-difference side.
          Map beneficiario2CuentasPago = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
              // Las Cuentas para el Pago Total dependen del beneficiario del egreso
              FilterFactory.or(FilterFactory.eq("e.persona_id", cuenta.getBeneficiarioId()),
                  FilterFactory.isNul("e.persona_id")),
              FilterFactory.eq("e.tipopoliza", 2),
              FilterFactory.eq( "e.agrupacion", "pago")), null, -1, -1));

          // The payment's per-account peso tax breakdown is parsed once and read for each movement
          // in case 1.
          JSONObject jsonImpuestos = new JSONObject(cuenta.getImpuestosMxn());
          // Determinamos el tipo de poliza total a generar
          int polizaCase=0;
          // Case 3 also covers debt in a foreign currency paid in that same currency, because the
          // checks above already refused every other combination.
          if(deudaEnPesos && "MXN".equals(moneda)) polizaCase=1;  // Ambas estan en pesos mexicanos, se resume.
          else if(!deudaEnPesos && "MXN".equals(moneda)) polizaCase=2;  // La deuda en moneda extranjera se paga en pesos mexicanos.
          else polizaCase=3; // El pago se hizo en moneda extranjera

          // baseImpuestos stays null in case 1; only the case 2 and 3 branch fills it, which is
          // also the only branch whose later code reads it.
          Map<String, BigDecimal> baseImpuestos = null;  // Los impuestos en moneda original
          Map<String, BigDecimal> totalImpuestos;  // Los impuestos en pesos
          // Case 1 charges each beneficiary what was paid plus, unless retentions are separated,
          // the retained taxes. Example: paid 1,000 with a retained ISR of 100 in the JSON gives a
          // charge of 1,100; with separation on the charge is 1,000 and the 100 becomes its own
          // charge line.
          if(polizaCase == 1) {
            // Sumarizamos los impuestos
            totalImpuestos = new HashMap<>();
            for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
              // El monto a cargar a cada beneficiario
              BigDecimal neto = bgAdd(safeBg(totalPorBeneficiario.get(c.getCuentaBeneficiarioId())), c.getImportePagado());
              List<CfdiImpuestoDto> cfdiImpuestos = egreso2Impuestos.get(c.getCuentaEgresoId());
              // El json de los impuestos de cada cuenta por pagar
              JSONObject impuestosJSON = CfdiTaxUtils.getCuentaPagarObject(c, jsonImpuestos);
              for(CfdiImpuestoDto ci: cfdiImpuestos) {
                // A tax present on the egreso but absent from this account's part of the payment
                // JSON is skipped, so only taxes actually paid are summed.
                if(!impuestosJSON.has(ci.getNombreUnico())) continue;
                BigDecimal importe = impuestosJSON.getBigDecimal(ci.getNombreUnico());
                BigDecimal existente = safeBg(totalImpuestos.get(ci.getNombreUnico()));
                totalImpuestos.put(ci.getNombreUnico(), bgAdd(importe, existente));
                if(!separarRetenciones && "Retension".equals(ci.getTipo())) {
                  neto = bgAdd(neto, importe); // Todas las retenciones se suman al neto del beneficiario;
                }
              }
              totalPorBeneficiario.put(c.getCuentaBeneficiarioId(), neto);
            }
            BigDecimal importeBeneficiario = ZERO;
            // One "@__Total__" charge per beneficiary with the summed amount, numbered in
            // beneficiary order.
            for (Integer beneficiarioId : beneficiariosId) {
              BigDecimal importe = totalPorBeneficiario.get(beneficiarioId);
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, "@__Total__", ++numMovimiento, cfdisConcepto.toString(), importe, null));
              importeBeneficiario = bgAdd(importeBeneficiario, importe);
            }
            // Transferred taxes are credited per unique tax name with the amounts summed across
            // accounts, keyed as "@" plus the tax description.
            for(String nombreUnico: impuestosTrasladados) {
              BigDecimal importe = totalImpuestos.get(nombreUnico);
              CfdiImpuestoDto impuesto = nombreUnico2Impuesto.get(nombreUnico);
              String nombre = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, "@"+nombre, ++numMovimiento, cfdisConcepto.toString(), importe, null));
            }
            if(separarRetenciones) {
              for(String nombreUnico: impuestosRetenidos) {
                BigDecimal importe = totalImpuestos.get(nombreUnico);
                CfdiImpuestoDto impuesto = nombreUnico2Impuesto.get(nombreUnico);
                String nombre = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
                movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, "@"+nombre, ++numMovimiento, cfdisConcepto.toString(), importe, null));
              }
            }
          } else {
            baseImpuestos = new HashMap<>();
            totalImpuestos = new HashMap<>();

            // Cases 2 and 3 prorate each egreso's taxes by the share paid. Example: an egreso
            // total of 1,160 USD with 160 of IVA, paid 580, yields 80 USD of IVA, which at an
            // egreso rate of 17 becomes 1,360 pesos.
            for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
              // Obtenemos la información general del egreso
              EgresoDto egreso = cfdiId2EgresoDto.get(c.getCuentaEgresoId());
              List<CfdiImpuestoDto> cfdiImpuestos = egreso2Impuestos.get(c.getCuentaEgresoId());
              // Determinamos el porcentaje de lo asignado para cada cuenta pagada
              BigDecimal porcentaje = bgPercentOf(c.getImportePagado(), egreso.getTotal());
              // Ambos importes a cargar al beneficiario, uno en su moneda original y otro en pesos
              BigDecimal importePagado = c.getImportePagado();
              // The original-currency amount paid is converted with the account's CFDI exchange
              // rate, while the tax portions below use the egreso's exchange rate.
              BigDecimal importeEnPesos = bgMuliply(c.getImportePagado(), c.getCuentaCfdiTipoCambio());
              for(CfdiImpuestoDto ci: cfdiImpuestos) {
                // Taxes with zero value contribute nothing and are skipped before any rounding.
                if(eqZero(ci.getValor())) continue;
                // La parte del impuesto que corresponde a lo pagado
                BigDecimal impuesto = CurrencyUtils.roundMoney(bgAmountOfPercent(ci.getValor(), porcentaje));
                BigDecimal enPesos = CurrencyUtils.roundMoney(bgMuliply(impuesto, egreso.getTipoCambio()));

                // El impuesto acumulado en moneda original
                BigDecimal existente = safeBg(baseImpuestos.get(ci.getNombreUnico()));
                baseImpuestos.put(ci.getNombreUnico(), bgAdd(existente, impuesto));

                // El impuesto acumulado en pesos
                existente =  safeBg(totalImpuestos.get(ci.getNombreUnico()));
                totalImpuestos.put(ci.getNombreUnico(), bgAdd(existente, enPesos));

                // As in case 1, unless retentions are separated their prorated amounts are added
                // to the beneficiary's charge, in both the original currency and pesos.
                if(!separarRetenciones && "Retension".equals(ci.getTipo())) {
                  // Las retenciones se suman a lo que se carga al beneficiario
                  importePagado = bgAdd(importePagado, impuesto);
                  importeEnPesos = bgAdd(importeEnPesos, enPesos);
                }
              }
              // El importe de cada beneficirio en moneda original
              BigDecimal existente = safeBg(importePorBeneficiario.get(c.getCuentaBeneficiarioId()));
              importePorBeneficiario.put(c.getCuentaBeneficiarioId(), bgAdd(existente, importePagado));
              // El importe convertido en pesos
              existente = safeBg(totalPorBeneficiario.get(c.getCuentaBeneficiarioId()));
              totalPorBeneficiario.put(c.getCuentaBeneficiarioId(), bgAdd(existente, importeEnPesos));
            }
            // With the per-beneficiary flag on, each beneficiary gets a single peso charge and no
            // exchange-difference line is produced here.
            if(totalEsContra) {
              // Cargamos a cada beneficiario su importe en pesos
              for (Integer beneficiarioId: beneficiariosId) {
                String k = "@__Total__";
                BigDecimal importeEnPesos = totalPorBeneficiario.get(beneficiarioId);
                movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, k, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, null));
              }
            } else {
              // Cargamos a cada beneficiario el importe en su moneda original y la diferencia contra el importe en pesos
              for (Integer beneficiarioId: beneficiariosId) {
                // Otherwise each beneficiary is charged the original-currency amount under a key
                // suffixed with the debt currency; e.g. 1,000 USD against 17,000 pesos gives a
                // 1,000 charge and a 16,000 charge under the difference key, while pesos below the
                // original amount produce a credit instead.
                String k = "@__Total__" + movimientosCxP.get(0).getCuentaCfdiMoneda();
                BigDecimal importeEnMonedaOriginal = importePorBeneficiario.get(beneficiarioId);
                BigDecimal importeEnPesos = totalPorBeneficiario.get(beneficiarioId);
                movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, k, ++numMovimiento, cfdisConcepto.toString(), importeEnMonedaOriginal, null));
                k = "@__Diferencia__" + movimientosCxP.get(0).getCuentaCfdiMoneda();
                if(gt(importeEnPesos, importeEnMonedaOriginal)) {
                  BigDecimal diferencia = bgDel(importeEnPesos, importeEnMonedaOriginal);
                  movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, k, ++numMovimiento, cfdisConcepto.toString(), diferencia, null));
                } else if(lt(importeEnPesos, importeEnMonedaOriginal)) {
                  BigDecimal diferencia = bgDel(importeEnMonedaOriginal, importeEnPesos);
                  movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, k, ++numMovimiento, cfdisConcepto.toString(), diferencia, null));
                }
              }
            }

            // Only taxes that reached totalImpuestos are credited, and always in pesos.
            for(String nombreUnico: impuestosTrasladados) {
              // Tambien contabilizamos los impuestos en pesos mexicanos solamente
              if(!totalImpuestos.containsKey(nombreUnico)) continue;
              BigDecimal importeEnPesos = totalImpuestos.get(nombreUnico);
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, "@"+nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, null));
            }
            if(separarRetenciones) {
              for(String nombreUnico: impuestosRetenidos) {
                // Tambien contabilizamos las retenciones en pesos mexicanos solamente y si se separaron
                if(!totalImpuestos.containsKey(nombreUnico)) continue;
                BigDecimal importeEnPesos = totalImpuestos.get(nombreUnico);
                String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
                movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, "@"+nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, null));
              }
            }
          }
          // Cases 1 and 2 close the voucher against payment relations; case 2 also measures the
          // exchange result of each account against its egreso rate.
          if(polizaCase == 1 || polizaCase == 2) {
            BigDecimal ganancia=ZERO, perdida=ZERO;
            if(polizaCase == 2) {
              // Comparamos lo pagado contra la deuda convertida al tipo de cambio del egreso
              for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
                EgresoDto egreso = cfdiId2EgresoDto.get(c.getCuentaEgresoId());
                BigDecimal egresoEnPesos = CurrencyUtils.roundMoney(bgMuliply(c.getImportePagado(), egreso.getTipoCambio()));
                BigDecimal pagoRealizadoMonto = c.getPagoRealizadoMonto();
                // Example: 580 USD of debt at an egreso rate of 17 is 9,860 pesos; a peso payment
                // of 10,150 adds 290 to perdida, one of 9,700 adds 160 to ganancia.
                if(gt(pagoRealizadoMonto, egresoEnPesos)) {
                  perdida = bgAdd(perdida, bgDel(pagoRealizadoMonto, egresoEnPesos));
                } else if(gt(egresoEnPesos, pagoRealizadoMonto)) {
                  ganancia = bgAdd(ganancia, bgDel(egresoEnPesos, pagoRealizadoMonto));
                }
              }
            }

            // Transferred taxes are charged as paid and withheld taxes credited as owed, both in
            // pesos and both against the payment relations, with a help text for unresolved
            // accounts.
            for(String nombreUnico: impuestosTrasladados) {
              BigDecimal importeEnPesos = totalImpuestos.get(nombreUnico);
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2CuentasPago, cuenta.getId(), 0, nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, "Doble clic para asignar cuenta de "+nombre+" pagado"));
            }
            for(String nombreUnico: impuestosRetenidos) {
              BigDecimal importeEnPesos = totalImpuestos.get(nombreUnico);
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, "Doble clic para asignar cuenta de "+nombre+" por enterar"));
            }
            // Forma de Pago Total
            NamedDescription fp = CatalogConstants.PaymentFormCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
            if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
            String k = "__Total__"+fp.getName();
            boolean middle = false;
            if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta()))  {
              k += "__" + cuenta.getCuentaEmisorCuenta();
              middle = true;
            }
            // In cases 1 and 2 the payment is in pesos, so the bank credit uses the payment amount
            // itself.
            movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, k, ++numMovimiento, cfdisConcepto.toString(), cuenta.getMonto(),
                "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));

            // The else-if books at most one of the two amounts per voucher, keyed by the payment
            // currency with a _GAN or _PER suffix; in case 1 both stay zero so neither line
            // appears.
            if(gtZero(ganancia)) {
              String c = "__Total___" + cuenta.getMoneda() + "_GAN";
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2CuentasPago, cuenta.getId(), cuenta.getBeneficiarioId(), c, ++numMovimiento, cfdisConcepto.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cuenta.getMoneda()));
            } else if(gtZero(perdida)) {
              String c = "__Total___" + cuenta.getMoneda() + "_PER";
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), cuenta.getBeneficiarioId(), c, ++numMovimiento, cfdisConcepto.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cuenta.getMoneda()));
            }
          } else {
            // Case 3 prorates each egreso's net subtotal and compares it at both rates. Example: a
            // 1,000 USD net subtotal paid in half gives 500; at the egreso rate 17 that is 8,500
            // and at the payment rate 17.5 it is 8,750, adding 250 to perdida.
            BigDecimal ganancia=ZERO, perdida=ZERO;
            // Calculamos las ganancias o perdidas
            for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
              EgresoDto egreso = cfdiId2EgresoDto.get(c.getCuentaEgresoId());
              BigDecimal porcentaje = bgPercentOf(c.getImportePagado(), egreso.getTotal());
              BigDecimal subTotal =
                  CurrencyUtils.roundMoney(bgAmountOfPercent(CurrencyUtils.netAmount(egreso.getSubtotal(), egreso.getDescuento()), porcentaje));
              BigDecimal egresoEnPesos = CurrencyUtils.roundMoney(bgMuliply(subTotal, egreso.getTipoCambio()));
              BigDecimal cuentaEnPesos = CurrencyUtils.roundMoney(bgMuliply(subTotal, cuenta.getTipoCambio()));
              if(gt(cuentaEnPesos, egresoEnPesos)) {
                perdida = bgAdd(perdida, bgDel(cuentaEnPesos, egresoEnPesos));
              } else if(gt(egresoEnPesos, cuentaEnPesos)) {
                ganancia = bgAdd(ganancia, bgDel(egresoEnPesos, cuentaEnPesos));
              }
            }

            // Taxes in case 3 are converted from their original-currency amounts using the
            // payment's exchange rate rather than the egreso's.
            for(String nombreUnico: impuestosTrasladados) {
              if(!baseImpuestos.containsKey(nombreUnico)) continue;
              // El importe de los traslados en moneda original
              BigDecimal importeEnPesos = baseImpuestos.get(nombreUnico);
              // Se convierte a pesos con el tipo de cambio del pago
              importeEnPesos = CurrencyUtils.roundMoney(bgMuliply(importeEnPesos, cuenta.getTipoCambio()));
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2CuentasPago, cuenta.getId(), 0, nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, "Doble clic para asignar cuenta de "+nombre+" pagado"));
            }
            for(String nombreUnico: impuestosRetenidos) {
              if(!baseImpuestos.containsKey(nombreUnico)) continue;
              // El importe de las retenciones en moneda original
              BigDecimal importeEnPesos = baseImpuestos.get(nombreUnico);
              // Se convierte a pesos con el tipo de cambio del pago
              importeEnPesos = CurrencyUtils.roundMoney(bgMuliply(importeEnPesos, cuenta.getTipoCambio()));
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos,"Doble clic para asignar cuenta de "+nombre+" por enterar"));
            }
            // Forma de Pago Total en pesos
            NamedDescription fp = CatalogConstants.PaymentFormCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
            if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
            String k = "__Total__"+fp.getName();
            boolean middle = false;
            if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta()))  {
              k += "__" + cuenta.getCuentaEmisorCuenta();
              middle = true;
            }
            // For a foreign-currency payment the bank credit uses the stored peso amount.
            movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, k, ++numMovimiento, cfdisConcepto.toString(), cuenta.getMontoMxn(),
                "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));

            if(gtZero(ganancia)) {
              String c = "__Total___" + cuenta.getMoneda() + "_GAN";
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2CuentasPago, cuenta.getId(), cuenta.getBeneficiarioId(), c, ++numMovimiento, cfdisConcepto.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cuenta.getMoneda()));
            } else if(gtZero(perdida)) {
              String c = "__Total___" + cuenta.getMoneda() + "_PER";
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), cuenta.getBeneficiarioId(), c, ++numMovimiento, cfdisConcepto.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cuenta.getMoneda()));
            }
          }
        } else {
          // Payable accounts not born from a received CFDI get person-less relations only and a
          // two-line voucher: a total charge to the liability and an equal credit to the payment
          // form, both for the payment amount.
          Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
              FilterFactory.isNul("e.persona_id"),
              FilterFactory.eq("e.tipopoliza", 3),
              FilterFactory.eq( "e.agrupacion", "cxp")), null, -1, -1));
          Map beneficiario2CuentasPago = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
              FilterFactory.isNul("e.persona_id"),
              FilterFactory.eq("e.tipopoliza", 2),
              FilterFactory.eq( "e.agrupacion", "pago")), null, -1, -1));
          // Cargo del total a la cuenta por pagar
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0,  "@__Total__", ++numMovimiento, cuenta.getConcepto(), cuenta.getMonto(), null));

          // Forma de Pago Total
          NamedDescription fp = CatalogConstants.PaymentFormCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
          if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
          String k = "__Total__"+fp.getName();
          boolean middle = false;
          if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta())) {
            k += "__" + cuenta.getCuentaEmisorCuenta();
            middle = true;
          }
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, k, ++numMovimiento,
              cuenta.getConcepto(), cuenta.getMonto(),
              "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));
        }
      } else if("CfdiEmitido".equals(cuenta.getTipoDocumento())) {
        // Customer refunds: the income document supplies the taxes and the concept, and the
        // beneficiary's "cobro" relations of voucher type 1 are combined with the person-less
        // "pago" relations of type 2 into one index.
        IngresoDto ingreso = getEmpresaService().getIngreso(FilterBuilder.filterById(cuenta.getIngresoId()));
        List<CfdiImpuestoDto> cfdiImpuestos = CfdiTaxUtils.parseTaxesFromJson(ingreso.getImpuestos());

        List cuentasCobros = getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(FilterFactory.eq("e.persona_id", cuenta.getBeneficiarioId()),
            FilterFactory.eq("e.tipopoliza", 1),
            FilterFactory.eq("e.agrupacion", "cobro")), null, -1, -1);
        cuentasCobros.addAll(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(FilterFactory.isNul("e.persona_id"),
            FilterFactory.eq("e.tipopoliza", 2),
            FilterFactory.eq("e.agrupacion", "pago")), null, -1, -1));
        Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(cuentasCobros);
        String concepto = CurrencyUtils.describeIngreso(ingreso);

        // Hacemos la sumatoria
        BigDecimal baseIvaGral=ZERO, baseIvaZfn=ZERO, baseIvaCero=ZERO, baseIvaExento=ZERO;
        BigDecimal descIvaGral=ZERO, descIvaZfn=ZERO, descIvaCero=ZERO, descIvaExento=ZERO;
        Map<String, BigDecimal> importeImpuestosEspeciales = new HashMap<>();
        // El monto del pago se registra en pesos
        BigDecimal total = cuenta.getMonto();
        JSONObject jsonMxn = new JSONObject(cuenta.getImpuestosMxn());
        // The outer keys of impuestosMxn group the breakdown per document; inside, pag_mxn and imp
        // are skipped, the eight base and discount keys are summed into their variables, and any
        // other key is summed as a special tax.
        for(String f: jsonMxn.keySet()) {
          JSONObject impsJSON = jsonMxn.getJSONObject(f);
          for(String k: impsJSON.keySet()) {
            if("pag_mxn".equals(k) || "imp".equals(k)) continue; // Estos campos no se acumulan
            else if("base_iva_gral".equals(k)) baseIvaGral=bgAdd(baseIvaGral, impsJSON.getBigDecimal(k));
            else if("base_iva_zfn".equals(k)) baseIvaZfn=bgAdd(baseIvaZfn, impsJSON.getBigDecimal(k));
            else if("base_iva_cero".equals(k)) baseIvaCero=bgAdd(baseIvaCero, impsJSON.getBigDecimal(k));
            else if("base_iva_exento".equals(k)) baseIvaExento=bgAdd(baseIvaExento, impsJSON.getBigDecimal(k));
            else if("desc_iva_gral".equals(k)) descIvaGral=bgAdd(descIvaGral, impsJSON.getBigDecimal(k));
            else if("desc_iva_zfn".equals(k)) descIvaZfn=bgAdd(descIvaZfn, impsJSON.getBigDecimal(k));
            else if("desc_iva_cero".equals(k)) descIvaCero=bgAdd(descIvaCero, impsJSON.getBigDecimal(k));
            else if("desc_iva_exento".equals(k)) descIvaExento=bgAdd(descIvaExento, impsJSON.getBigDecimal(k));
            else {
              importeImpuestosEspeciales.put(k,
                  bgAdd(safeBg(importeImpuestosEspeciales.get(k)), impsJSON.getBigDecimal(k)));
            }
          }
        }
        // For a foreign-currency refund every base, discount, special tax and the total is
        // converted with the payment's exchange rate and rounded.
        if(!"MXN".equals(moneda)) {
          // Convertimos todo a pesos
          baseIvaGral = CurrencyUtils.roundMoney(bgMuliply(baseIvaGral, cuenta.getTipoCambio()));
          baseIvaZfn = CurrencyUtils.roundMoney(bgMuliply(baseIvaZfn, cuenta.getTipoCambio()));
          baseIvaCero = CurrencyUtils.roundMoney(bgMuliply(baseIvaCero, cuenta.getTipoCambio()));
          baseIvaExento = CurrencyUtils.roundMoney(bgMuliply(baseIvaExento, cuenta.getTipoCambio()));

          descIvaGral = CurrencyUtils.roundMoney(bgMuliply(descIvaGral, cuenta.getTipoCambio()));
          descIvaZfn = CurrencyUtils.roundMoney(bgMuliply(descIvaZfn, cuenta.getTipoCambio()));
          descIvaCero = CurrencyUtils.roundMoney(bgMuliply(descIvaCero, cuenta.getTipoCambio()));
          descIvaExento = CurrencyUtils.roundMoney(bgMuliply(descIvaExento, cuenta.getTipoCambio()));

          total = CurrencyUtils.roundMoney(bgMuliply(total, cuenta.getTipoCambio()));
          // The keys are copied into a list before the loop replaces each value with its converted
          // amount.
          for(String k: importeImpuestosEspeciales.keySet().stream().collect(Collectors.toList())) {
            importeImpuestosEspeciales.put(k,
                CurrencyUtils.roundMoney(bgMuliply(importeImpuestosEspeciales.get(k), cuenta.getTipoCambio())));
          }
        }

        // Each positive base amount is charged under a "__Descuento__" key for its rate; zero or
        // negative amounts produce no line.
        if(gtZero(baseIvaGral)) {
          String k = "__Descuento__";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, baseIvaGral, "Doble clic para asignar cuenta de Devoluciones a la Tasa General"));
        }
        if(gtZero(baseIvaZfn)) {
          String k = "__Descuento__Zfn";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, baseIvaZfn, "Doble clic para asignar cuenta de Devoluciones en la Zona Fronteriza Norte"));
        }
        if(gtZero(baseIvaCero)) {
          String k = "__Descuento__Cero";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, baseIvaCero, "Doble clic para asignar cuenta de Devoluciones a la Tasa Cero"));
        }
        if(gtZero(baseIvaExento)) {
          String k = "__Descuento__Exento";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, baseIvaExento, "Doble clic para asignar cuenta de Devoluciones Exentas"));
        }

        // Each positive discount amount is charged under a "__Subtotal__" key for its rate, using
        // the help texts for income accounts.
        if(gtZero(descIvaGral)) {
          String k = "__Subtotal__";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(),  k, ++numMovimiento, concepto, descIvaGral, "Doble clic para asignar cuenta de Ingresos a la Tasa General"));
        }
        if(gtZero(descIvaZfn)) {
          String k = "__Subtotal__Zfn";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, descIvaZfn, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza Norte"));
        }
        if(gtZero(descIvaCero)) {
          String k = "__Subtotal__Cero";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, descIvaCero, "Doble clic para asignar cuenta de Ingresos a la Tasa Cero"));
        }
        if(gtZero(descIvaExento)) {
          String k = "__Subtotal__Exento";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, descIvaExento, "Doble clic para asignar cuenta de Ingresos Exentas"));
        }

        // Impuestos del ingreso: traslados como cargo y retenciones como abono
        for(CfdiImpuestoDto ci: cfdiImpuestos) {
          // Only positive taxes of the income document are posted, taken as stored on the
          // document, with transfers charged and all other types credited.
          if(!gtZero(ci.getValor())) continue;
          String nombre = PolizaMovementBuilder.describeTaxKind(ci.getSiglas(), ci.getTipo());
          if("Traslado".equals(ci.getTipo())) {
            movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, concepto, ci.getValor(), "Doble clic para asignar cuenta de " + nombre + " Pagado"));
          } else {
            movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, concepto, ci.getValor(), "Doble clic para asignar cuenta de " + nombre + " por Enterar"));
          }
        }

        // Forma de Pago Total
        NamedDescription fp = CatalogConstants.PaymentFormCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
        if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
        String k = "__Total__"+fp.getName();
        boolean middle = false;
        if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta())) {
          k += "__" + cuenta.getCuentaEmisorCuenta();
          middle = true;
        }
        // The bank credit uses the total, already converted to pesos above when the refund was in
        // a foreign currency.
        movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, k, ++numMovimiento, concepto, total, "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));
      } else if("Nomina".equals(cuenta.getTipoDocumento())) {
        // Payroll payments use person-less "pago" relations of voucher type 2 for every line.
        Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
            FilterFactory.isNul("e.persona_id"),
            FilterFactory.eq("e.tipopoliza", 2),
            FilterFactory.eq( "e.agrupacion", "pago")), null, -1, -1));

        // Perceptions and deductions are summed per clave as exempt plus taxed amount across all
        // receipts of the payment; the description map keeps the last description seen for each
        // clave.
        Map<String, BigDecimal> percepciones = new HashMap<>(); // clave, suma del importe exento y del importe gravado
        Map<String, BigDecimal> deducciones = new HashMap<>();
        Map<String, String> percepcionesConceptos = new HashMap<>();
        Map<String, String> deduccionesConceptos = new HashMap<>();
        List<Integer> ingresos = getEmpresaService().listIngresoIdsDePago(cuenta.getId());
        List<IngresoDto> ingresosFull = getEmpresaService().queryIngresos(FilterBuilder.filterIn("e.id", ingresos), null, -1, -1);

        List<CfdiImpuestoDto> ingresoImpuestos = new ArrayList<>();
        for(IngresoDto ingresoDto: ingresosFull) {// Cargamos los impuestos
          ingresoImpuestos.addAll(CfdiTaxUtils.parseTaxesFromJson(ingresoDto.getImpuestos()));
        }

        // Example: two receipts with the same perception clave, exempt 100 taxed 900 and exempt 0
        // taxed 500, produce one charge of 1,500.
        List<PercepcionDto> nominaPercepciones = getEmpresaService().listPercepciones(ingresos);
        List<DeduccionDto> nominaDeducciones = getEmpresaService().listDeducciones(ingresos);
        BigDecimal brap, importe;
        String nombre;
        for(PercepcionDto p: nominaPercepciones) {
          brap = safeBg(percepciones.get(p.getClave()));
          importe = bgAdd(p.getImporteExento(), p.getImporteGravado());
          percepciones.put(p.getClave(), bgAdd(brap, importe));
          percepcionesConceptos.put(p.getClave(), p.getDescripcion());
        }
        for(DeduccionDto d: nominaDeducciones) {
          brap = safeBg(deducciones.get(d.getClave()));
          importe = bgAdd(d.getImporteExento(), d.getImporteGravado());
          deducciones.put(d.getClave(), bgAdd(brap, importe));
          deduccionesConceptos.put(d.getClave(), d.getDescripcion());
        }

        List<String> clavesPercepcion = percepciones.keySet().stream().collect(Collectors.toList());
        List<String> clavesDeduccion = deducciones.keySet().stream().collect(Collectors.toList());
        // Claves are sorted with AbstractCodeTextProvider so the lines follow code order rather
        // than map order.
        Collections.sort(clavesPercepcion, new AbstractCodeTextProvider());
        Collections.sort(clavesDeduccion, new AbstractCodeTextProvider());

        for(String c: clavesPercepcion) {
          importe=percepciones.get(c);
          // Claves that sum to zero produce no line.
          if(eqZero(importe)) continue;
          nombre = percepcionesConceptos.get(c);
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, cuenta.getConcepto(), importe, "Doble clic para asignar cuenta de " + nombre));
          // After building each line its concept is replaced with the perception or deduction
          // description.
          movs.get(movs.size()-1).setConcepto(nombre);
        }
        for(String c: clavesDeduccion) {
          importe=deducciones.get(c);
          if(eqZero(importe)) continue;
          nombre = deduccionesConceptos.get(c);
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, cuenta.getConcepto(), importe, "Doble clic para asignar cuenta de " + nombre));
          movs.get(movs.size()-1).setConcepto(nombre);
        }
        // Impuestos de los recibos de nómina
        for(CfdiImpuestoDto ci: ingresoImpuestos) {
          if(!gtZero(ci.getValor())) continue;
          nombre = PolizaMovementBuilder.describeTaxKind(ci.getSiglas(), ci.getTipo());
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, cuenta.getConcepto(), ci.getValor(), "Doble clic para asignar cuenta de " + nombre));
        }
        // Forma de Pago Total
        NamedDescription fp = CatalogConstants.PaymentFormCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
        if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
        String k = "__Total__"+fp.getName();
        boolean middle = false;
        if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta())) {
          k += "__" + cuenta.getCuentaEmisorCuenta();
          middle = true;
        }
        movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, k, ++numMovimiento,
            cuenta.getConcepto(), cuenta.getMonto(),
            "Doble clic para asignar cuenta de " + fp.getName() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));
      } else {

        // Los egresos que ampara el pago
        List<EgresoDto> egresos;
        List<CfdiImpuestoDto> cfdiImpuestos;
        // A single received CFDI supplies the one egreso and its taxes; several CFDIs contribute
        // all their egresos and the concatenation of their tax lists.
        if("CfdiRecibido".equals(cuenta.getTipoDocumento())) {
          egresos = Arrays.asList(getEmpresaService().getEgreso(FilterBuilder.filterById(cuenta.getEgresoId())));
          cfdiImpuestos = CfdiTaxUtils.parseTaxesFromJson(egresos.get(0).getImpuestos());
        }  else if("CfdisRecibidos".equals(cuenta.getTipoDocumento())) {
          List<Integer> identificadores = getEmpresaService().listEgresoIdsDePago(cuenta.getId());
          egresos = getEmpresaService().queryEgresos(FilterBuilder.filterIn("e.id", identificadores), Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
          cfdiImpuestos = new ArrayList<>();
          for(EgresoDto egreso: egresos) {
            cfdiImpuestos.addAll(CfdiTaxUtils.parseTaxesFromJson(egreso.getImpuestos()));
          }
        } else {
          // Payments with no CFDI get a synthetic egreso built from the payment's beneficiary and
          // concept, plus two zero-valued IVA transfers, general and border rate, so those tax
          // names exist when the payment JSON is read.
          egresos = new ArrayList<EgresoDto>();
          EgresoDto egreso = new EgresoDto();
          egreso.setPersonaId(cuenta.getBeneficiarioId());
          egreso.setPersonaNombre(cuenta.getBeneficiarioNombre());
          egreso.setSerie(cuenta.getConcepto());
          egresos.add(egreso);

          cfdiImpuestos = new ArrayList<>();
          String nombre1 = CurrencyUtils.buildNombreUnico("Traslado", "IVA", MonthNames.IVA_GENERAL);
          String nombre2 = CurrencyUtils.buildNombreUnico("Traslado", "IVA", MonthNames.IVA_ZFN);
          cfdiImpuestos.add(new CfdiImpuestoDto(nombre1, null, "IVA", "Traslado", 1, MonthNames.IVA_GENERAL, false, ZERO));
          cfdiImpuestos.add(new CfdiImpuestoDto(nombre2, null, "IVA", "Traslado", 2, MonthNames.IVA_ZFN, false, ZERO));
        }

        Map<String, CfdiImpuestoDto> nombreUnico2Impuesto = new HashMap<>();
        List<CfdiImpuestoDto> impuestosTrasladados = new ArrayList<>();
        List<CfdiImpuestoDto> impuestosRetenidos = new ArrayList<>();
        // Taxes are deduplicated by unique name, keeping the first instance, and split into
        // transferred and withheld lists.
        for(CfdiImpuestoDto ci: cfdiImpuestos) {
          if(nombreUnico2Impuesto.containsKey(ci.getNombreUnico())) continue;
          nombreUnico2Impuesto.put(ci.getNombreUnico(), ci);
          if("Traslado".equals(ci.getTipo())) {
            impuestosTrasladados.add(ci);
          } else if("Retension".equals(ci.getTipo())) {
            impuestosRetenidos.add(ci);
          }
        }

        BigDecimal importe=null;
        String nombre;

        List<Integer> beneficiariosId = new ArrayList<>();
        Map<Integer, StringBuilder> beneficiarios2Conceptos = new HashMap<>();
        Map<Integer, BigDecimal> brapPorCuenta = new HashMap<>();

        BigDecimal totalConceptos = ZERO;
        StringBuilder cfdisConcepto = new StringBuilder("CFDI ");
        BigDecimal totalDescuento = ZERO;
        Map<String, StringBuilder> concepto2CFDIs = new HashMap<>();  // Para los ivas o impuestos
        Map<String, BigDecimal> concepto2CFDITotal = new HashMap<>(); // Para los ivas o impuestos
        Map<Integer, String> beneficiario2Name = new HashMap<>();

        String cuentaConcepto;
        // A single egreso with id 0 is the synthetic one, so the payment's concept is used;
        // otherwise the concept is "CFDI " followed by the comma-joined egreso descriptions.
        if(egresos.size() == 1 && egresos.get(0).getId() == 0) cuentaConcepto = cuenta.getConcepto();
        else cuentaConcepto = egresos.stream().map(c-> CurrencyUtils.describeEgreso(c)).collect(Collectors.joining(", ", "CFDI ", ""));
        JSONObject jsonImpuestos = new JSONObject(cuenta.getImpuestosMxn());
        for(EgresoDto egreso: egresos) {
          // Con json, obtenemos las bases e impuestos ya calculados para cada egreso
          JSONObject egresoImpuestoMxn = new JSONObject();
          // Each egreso's slice of the payment JSON is looked up by its id as a string; org.json
          // throws JSONException when that key is missing.
          egresoImpuestoMxn.put(Integer.toString(egreso.getId()), jsonImpuestos.getJSONObject(Integer.toString(egreso.getId())));
          String cfdi = CurrencyUtils.describeEgreso(egreso);
          BasesImpuestos bi = CfdiTaxUtils.sumBasesFromJson(egresoImpuestoMxn);
          BigDecimal conceptoTotal = CurrencyUtils.sumAmounts(ZERO,
              bi.baseIvaGral, bi.baseIvaZfn, bi.baseIvaCero, bi.baseIvaExento);
          BigDecimal descuentoEgreso = CurrencyUtils.sumAmounts(ZERO,
              bi.descIvaGral, bi.descIvaZfn, bi.descIvaCero, bi.descIvaExento);

          totalConceptos = CurrencyUtils.sumAmounts(totalConceptos, conceptoTotal);
          totalDescuento = CurrencyUtils.sumAmounts(totalDescuento, descuentoEgreso);

          // Acumulamos el subtotal y los CFDIs de cada beneficiario
          if(beneficiariosId.contains(egreso.getPersonaId())) {
            brapPorCuenta.put(egreso.getPersonaId(), bgAdd(brapPorCuenta.get(egreso.getPersonaId()), conceptoTotal));
            beneficiarios2Conceptos.get(egreso.getPersonaId()).append(", ");
            beneficiarios2Conceptos.get(egreso.getPersonaId()).append(cfdi);
          } else {
            beneficiariosId.add(egreso.getPersonaId());
            brapPorCuenta.put(egreso.getPersonaId(), conceptoTotal);
            StringBuilder concepto = new StringBuilder();
            if(egreso.getId() > 0) concepto.append("CFDI ");
            concepto.append(cfdi);
            beneficiarios2Conceptos.put(egreso.getPersonaId(), concepto);
            beneficiario2Name.put(egreso.getPersonaId(), egreso.getPersonaNombre());
          }

          // Concepto de los egresos con descuento
          if(gtZero(descuentoEgreso)) {
            // cfdisConcepto starts as "CFDI " (five characters), so a longer value means a
            // description was already appended and a separator is needed.
            if(cfdisConcepto.length() > 5) cfdisConcepto.append(", ");
            cfdisConcepto.append(cfdi);
          }

          // El total agregado para cada impuesto en todos los egresos, con los CFDIs que lo amparan
          for(String key: bi.impuestosMap.keySet()) {
            BigDecimal total = bi.impuestosMap.get(key);
            if(eqZero(total)) continue;
            if(!concepto2CFDITotal.containsKey(key)) {
              concepto2CFDIs.put(key, new StringBuilder());
              if(egreso.getId() > 0) concepto2CFDIs.get(key).append("CFDI ");
              concepto2CFDIs.get(key).append(cfdi);
              concepto2CFDITotal.put(key, total);
            } else {
              concepto2CFDIs.get(key).append(", "+cfdi);
              concepto2CFDITotal.put(key, CurrencyUtils.sumAmounts(concepto2CFDITotal.get(key), total));
            }
          }
        }

        // Relations are resolved for all beneficiaries of the egresos plus person-less rows.
        Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
            FilterFactory.or(FilterFactory.in("e.persona_id", beneficiariosId), FilterFactory.isNul("e.persona_id")),
            FilterFactory.eq("e.tipopoliza", 2),
            FilterFactory.eq( "e.agrupacion", "pago")), null, -1, -1));

        // Cargo del subtotal de cada beneficiario
        for(Integer id: beneficiariosId) {
          importe=brapPorCuenta.get(id);
          nombre=beneficiario2Name.get(id);
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), id, "__Subtotal__", ++numMovimiento, beneficiarios2Conceptos.get(id).toString(), importe, "Doble clic para asignar cuenta de Gastos o Compras " + nombre));
        }

        // Si hubo descuentos en los egresos
        if(gtZero(totalDescuento)) {
          String c = "__Descuento__";
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0,  c, ++numMovimiento, cfdisConcepto.toString(), totalDescuento, "Doble clic para asignar cuenta de Devoluciones"));
        }

        // Lo esperado en los bancos: subtotal menos descuento
        BigDecimal totalBancos = CurrencyUtils.netAmount(totalConceptos, totalDescuento);

        // Se suman los traslados
        totalBancos =
            impuestosTrasladados.stream().map(imp -> concepto2CFDITotal.getOrDefault(imp.getNombreUnico(), ZERO)).
            reduce(totalBancos, (a,b)-> bgAdd(a,b));
        // Se restan las retenciones
        totalBancos =
            impuestosRetenidos.stream().map(imp -> concepto2CFDITotal.getOrDefault(imp.getNombreUnico(), ZERO)).
                reduce(totalBancos, (a,b)-> bgDel(a,b));

        // Lo pagado de más respecto a los CFDIs se asigna como diferencia
        if(gt(cuenta.getMontoMxn(), totalBancos)) {
          BigDecimal diferencia = bgDel(cuenta.getMontoMxn(), totalBancos);
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, "__Diferencia__", ++numMovimiento, cuentaConcepto, diferencia, "Doble clic para asignar cuenta de Gastos no Deducibles"));
        }

        // Impuestos trasladados y retenidos de los egresos
        for(CfdiImpuestoDto ci: impuestosTrasladados) {
          String conceptoImpuesto;
          importe=concepto2CFDITotal.getOrDefault(ci.getNombreUnico(), ZERO);
          if(!gtZero(importe)) continue;
          nombre = PolizaMovementBuilder.describeTaxKind(ci.getSiglas(), ci.getTipo());
          conceptoImpuesto = concepto2CFDIs.get(ci.getNombreUnico()).toString();
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, conceptoImpuesto, importe, "Doble clic para asignar cuenta de " + nombre + " Pagado"));
          totalBancos = CurrencyUtils.sumAmounts(totalBancos, importe);
        }
        for(CfdiImpuestoDto ci: impuestosRetenidos) {
          String conceptoImpuesto;
          importe=concepto2CFDITotal.getOrDefault(ci.getNombreUnico(), ZERO);
          if(!gtZero(importe)) continue;
          nombre = PolizaMovementBuilder.describeTaxKind(ci.getSiglas(), ci.getTipo());
          conceptoImpuesto = concepto2CFDIs.get(ci.getNombreUnico()).toString();
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, conceptoImpuesto, importe, "Doble clic para asignar cuenta de " + nombre + " por Enterar"));
          totalBancos = CurrencyUtils.netAmount(totalBancos, importe);
        }

        // Forma de Pago Total
        if(gtZero(cuenta.getMontoMxn())) {
          NamedDescription fp = CatalogConstants.PaymentFormCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
          if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
          String k = "__Total__"+fp.getName();
          boolean middle = false;
          if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta())) {
            k += "__" + cuenta.getCuentaEmisorCuenta();
            middle = true;
          }
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, k, ++numMovimiento, cuentaConcepto, cuenta.getMontoMxn(), "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));
        }
      }

      // Procesamos para generar la contabilidad
      LocalDate fecha = LocalDateUtils.toLocalDate(cuenta.getFechaPago());
      Map<String, Object> variables = new HashMap<>();
      variables.put("${TD}", cuenta.getTipoDocumento());
      variables.put("${CONT_RFC}",cuenta.getBeneficiarioRfc());
      variables.put("${CONT_NOMBRE}",cuenta.getBeneficiarioNombre());
      variables.put("${CONT_CUENTA}",cuenta.getCuentaEmisorCuenta());
      variables.put("${AÑO}",fecha.getYear());
      variables.put("${MES}",FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
      variables.put("${MES_LETRA}",StringUtils.upperCase(fecha.format(LocalDateUtils.StringMonthFormat)));
      variables.put("${DIA}",FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));
      variables.put("${CONCEPTO}",cuenta.getConcepto());
      variables.put("${FORMA_PAGO}",cuenta.getFormaPago());
      variables.put("${NO_OPERACION}",cuenta.getNumeroOperacion());
      variables.put("${CUENTA}",cuenta.getCuentaReceptorCuenta());
      variables.put("${COMENTARIOS}", StringUtils.trimToEmpty(cuenta.getComentarios()));

      // Agregamos los CFDIs Partidas (o conceptos) al Pago
      List<? extends CfdiPartidaDto> partidas = findCfdiPartidas(Arrays.asList(cuenta));

      // The voucher starts with number, exercise, period and totals at zero, type 2 named
      // "Egreso", and no method or currency; the editor receives it together with the movements.
      PolizaDto poliza = new PolizaDto();
      poliza.setFecha(cuenta.getFechaPago());
      poliza.setEjercicio(0);
      poliza.setPeriodo(0);
      poliza.setTipo(2);
      poliza.setTipoString("Egreso");
      poliza.setNumero(0);
      poliza.setConcepto(template.renderPoliza(variables));
      poliza.setTotalCargo(ZERO);
      poliza.setTotalAbono(ZERO);
      poliza.setClaveMetodo(null);
      poliza.setDescripcionMetodo(null);
      poliza.setCodigoMoneda(null);
      poliza.setDescripcionMoneda(null);
      poliza.setTipoCambio(null);

      // Llenamos los conceptos de los movimientos con las variables del pago
      movs.forEach(p-> template.fillConcepto(p, variables));

      // The editor receives the numbering mode read at the start, the account lists reloaded in
      // this iteration and the CFDI line items of this payment.
      PolizaEditor edit = new PolizaEditor(getAplicacion(), getSistemaService(), getEmpresaService(), getContabilidadService(), getUsuarioSesion(), tipoDeConsecutivoPoliza, todasLasCuentas, cuentasActivas, partidas);
      edit.setTitle("Creación de Póliza de Egreso para "+cuenta.getConcepto());
      String beneficiario = "CfdisRecibidos".equals(cuenta.getTipoDocumento()) ? "(Varios)" : cuenta.getBeneficiarioNombre();
      // Example progress text: "Cuenta 2 de 5. Beneficiario: ..." and, for a foreign-currency
      // payment, the currency and exchange rate with six decimals appended.
      if("MXN".equals(moneda))
        edit.setProgressText("Cuenta "+Integer.toString(i+1) + " de " + Integer.toString(cuentas.size()) + ". Beneficiario: "+beneficiario);
      else
        edit.setProgressText("Cuenta "+Integer.toString(i+1) + " de " + Integer.toString(cuentas.size()) + ". Beneficiario: "+beneficiario+" (Moneda: "+moneda+", TC: "+FormatUtils.MillionFormatSixDigits.format(cuenta.getTipoCambio())+")");
      // loadPoliza returning false counts as a cancel and ends the loop; on true the payment row
      // is re-read so its voucher column updates.
      boolean cancelled = !edit.loadPoliza(PolizaOrigen.Pago, cuenta.getId(), poliza, movs);
      if(cancelled) break;
      PagoRealizadoDto refresh = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(cuenta.getId()));
      getTablaPagos().getPojoModel().updatePojo(refresh);
    }

    // Selection is normalized once after the loop, whether it finished or was cancelled.
    SwingTableUtils.normalizeSelection(getTablaPagos());
  }

	/**
	 * Builds one voucher covering all selected payments: movements are created once per key in
	 * cacheMovimientos and later payments add into them, then six group lists are concatenated and
	 * numbered in group order before a single editor opens.
	 */
	final void createUnifiedPoliza() {
		String consecutivo = getEmpresaService().getConfigString("__031__");
		Assert.isTrue(consecutivo.equals("Ejercicio") || consecutivo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
		// The first payment sets the currency every other payment must match; an empty selection
		// makes get(0) throw IndexOutOfBoundsException.
		List<PagoRealizadoDto> pagos = getSelectedPojos();
		String monedaPago = CurrencyUtils.resolveMoneda(pagos.get(0).getMoneda(), pagos.get(0).getTipoCambio());
		for(PagoRealizadoDto pago : pagos) {
			if( ! monedaPago.equals(CurrencyUtils.resolveMoneda(pago.getMoneda(), pago.getTipoCambio())) ) {
				throw new RuntimeException("La moneda debe ser la misma en todos los cobros seleccionados");
			}
		}
		// Sorting puts the earliest payment first, and it is that payment's date and fields that
		// fill the voucher and template variables.
		pagos.sort((l,r) -> l.getFechaPago().compareTo(r.getFechaPago()));
		boolean retencionesLiquidadas = getEmpresaService().getConfigBoolean("__038__");
		boolean gastosPorBeneficiario = getEmpresaService().getConfigBoolean("__140__");
		JSONObject jPlantillas = getPreferences().getJson("__157__");
		PolizaTemplate templateEgreso = new PolizaTemplate(jPlantillas, "Egreso");
		List codigos = getEmpresaService().getCodigosAgrupadores();
		Collections.sort(codigos, new AbstractCodeTextProvider());
		List cuentas = getEmpresaService().findCuentasContables(FilterFactory.toList(FilterFactory.eq("e.inactiva", false)) , Order.toList(Order.asc("e.cuenta")), -1, -1);
		// Payment-side relations are cached per beneficiary for the non-CxP branch, so repeated
		// beneficiaries are queried once.
		Map<Integer, Map> cacheRelaciones = new HashMap<Integer, Map>();
		// Merging keys include "CancelacionPasivo-@__Total__-<beneficiary>" for liability totals,
		// "Impuestos-<tax>" for taxes and "Gasto-..." for expense and bank lines; payments hitting
		// the same key share one movement.
		Map<String, PolizaMovimientoDto> cacheMovimientos = new HashMap<String, PolizaMovimientoDto>();
		List<PolizaMovimientoDto> cancelacionTotales = new ArrayList<>(); 
		List<PolizaMovimientoDto> cancelacionImpuestos = new ArrayList<>(); 
		List<PolizaMovimientoDto> gastoSubtotales = new ArrayList<>(); 
		List<PolizaMovimientoDto> gastoImpuestos = new ArrayList<>(); 
		List<PolizaMovimientoDto> gastoTotales = new ArrayList<>(); 
		List<PolizaMovimientoDto> otroTotales = new ArrayList<>(); 
		for(int p=0; p<pagos.size(); p++) {
			PagoRealizadoDto pago = pagos.get(p);
			if("CxP".equals(pago.getTipoDocumento())) {
				List<CuentaPorPagarMovimientoDto> movimientos = getEmpresaService().findCuentaPorPagarMovimientos(FilterBuilder.filterEq("e.pagorealizado_id", pago.getId()), null, -1, -1);
				for(CuentaPorPagarMovimientoDto m : movimientos) {
					if(m.getCuentaPolizaPasivoId()==0) throw new RuntimeException("Alguna CxP en el pago no ha sido contabilizada");
					if(m.getCuentaPolizaCancelacionId()>0) throw new RuntimeException("Alguna CxP en el pago tiene póliza de cancelación de pasivo");
				}
				// Only payable accounts that came from a received CFDI are accepted here, and any
				// other origin stops the run.
				if( ! "CfdiRecibido".equals(movimientos.get(0).getCuentaOrigen())) {
					throw new RuntimeException("El pago de una cuenta de nómina no se puede unificar");
				}
				// Same single-currency checks as generarPolizas, applied per payment against the
				// common payment currency.
				List<String> monedas = new ArrayList<>();
				for(CuentaPorPagarMovimientoDto m : movimientos) {
					if(CurrencyUtils.isMonedaNacional(m.getCuentaCfdiMoneda(), m.getCuentaCfdiTipoCambio())) {
						CurrencyUtils.addIf(monedas, !monedas.contains("MXN"), "MXN");
					} else {
						CurrencyUtils.addIf(monedas, !monedas.contains(m.getCuentaCfdiMoneda()), m.getCuentaCfdiMoneda());
					}
				}
				if(monedas.size() > 1) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen cuentas de dos o más monedas diferentes "+monedas.get(0)+" y "+monedas.get(1)+". Contacte a Ejemplo Sistemas para una solución.");
				}
				boolean amparaPesos = monedas.remove("MXN");
				if(amparaPesos && !"MXN".equals(monedaPago)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a Ejemplo Sistemas para una solución.");
				}
				if(!"MXN".equals(monedaPago) && monedas.size()==1 && !monedas.get(0).equals(monedaPago)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a Ejemplo Sistemas para una solución.");
				}
				List<Integer> cuentaIds = new ArrayList<>();
				List<Integer> egresoIds = new ArrayList<>();
				for(CuentaPorPagarMovimientoDto m : movimientos) {
					cuentaIds.add(m.getCuentaId());
					egresoIds.add(m.getCuentaEgresoId());
				}
				List<EgresoDto> egresos = getEmpresaService().findEgresos(FilterBuilder.filterIn("e.id", egresoIds),
						Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
				// Taxes grouped per egreso id drive the transfer and retention key lists built
				// next.
				Map<Integer,List<CfdiImpuestoDto>> cacheImpuestos = ImpuestosUtils.groupEgresoTaxesById(egresos);
				
				List<String> cacheTrasladosKeys = new ArrayList<>();
				List<String> cacheRetencionesKeys = new ArrayList<>();
				Map<String, CfdiImpuestoDto> cacheImpuestoPorNombreUnico = new HashMap<>();
				for(Integer egresoId : egresoIds) {
					for(CfdiImpuestoDto impuesto : cacheImpuestos.get(egresoId)) {
						if("Traslado".equals(impuesto.getTipo()) && !cacheTrasladosKeys.contains(impuesto.getNombreUnico())) {
							cacheTrasladosKeys.add(impuesto.getNombreUnico());
							cacheImpuestoPorNombreUnico.put(impuesto.getNombreUnico(), impuesto);
						} else if("Retension".equals(impuesto.getTipo()) && !cacheRetencionesKeys.contains(impuesto.getNombreUnico())) {
							cacheRetencionesKeys.add(impuesto.getNombreUnico());
							cacheImpuestoPorNombreUnico.put(impuesto.getNombreUnico(), impuesto);
						}
					}
				}
				
				Map<Integer, EgresoDto> cacheEgresos = new HashMap<Integer, EgresoDto>();
				StringBuilder egrConcepto = new StringBuilder();
				for(EgresoDto egreso : egresos) {
					if(egrConcepto.length()>0) {
						egrConcepto.append(", ");
					}
					egrConcepto.append(CurrencyUtils.describeEgreso(egreso));
					cacheEgresos.put(egreso.getId(), egreso);
				}
				List<Integer> beneficiarios = new ArrayList<>();
				for(CuentaPorPagarMovimientoDto m : movimientos) {
					if(!beneficiarios.contains(m.getCuentaBeneficiarioId())) {
						beneficiarios.add(m.getCuentaBeneficiarioId());
					}
				}
				Map relacionesCxP = PolizaMovementBuilder.buildRelations(getEmpresaService().findPolizaRelaciones(FilterFactory.toList(
						FilterFactory.or(FilterFactory.in("e.persona_id", beneficiarios), FilterFactory.isNul("e.persona_id")),
						FilterFactory.eq("e.tipopoliza", 3), FilterFactory.eq("e.agrupacion", "cxp")), null, -1, -1));
				Map relacionesPagos = PolizaMovementBuilder.buildRelations(getEmpresaService().findPolizaRelaciones(FilterFactory.toList(
						FilterFactory.or(FilterFactory.eq("e.persona_id", pago.getBeneficiarioId()), FilterFactory.isNul("e.persona_id")),
						FilterFactory.eq("e.tipopoliza", 2), FilterFactory.eq("e.agrupacion", "pago")), null, -1, -1));

				JSONObject jImpuestos = new JSONObject(pago.getImpuestosMxn());
				// 1: deuda y pago en MXN; 2: deuda en moneda extranjera y pago en MXN; 3: pago en moneda extranjera
				int cancelacionPasivo = 0;
				// Case numbering mirrors generarPolizas: 1 pesos on both sides, 2 foreign debt
				// paid in pesos, 3 payment in a foreign currency.
				if(amparaPesos && "MXN".equals(monedaPago)) {
					cancelacionPasivo = 1;
				} else if(!amparaPesos && "MXN".equals(monedaPago)) {
					cancelacionPasivo = 2; //un cfdi puede amparar moneda extranjera, pero como pago se utilizan pesos
				} else {
					cancelacionPasivo = 3;
				}
				// Per beneficiary, cacheImportePagadoMap holds the charge in pesos (or the paid
				// amount in case 1) and cacheImportePagSusMap the original-currency amount filled
				// in cases 2 and 3.
				Map<Integer, BigDecimal> cacheImportePagadoMap = new HashMap<Integer, BigDecimal>();
				Map<Integer, BigDecimal> cacheImportePagSusMap = new HashMap<Integer, BigDecimal>();
				Map<String, BigDecimal> cacheBaseImpuestos = null;
				Map<String, BigDecimal> cacheImpuestoPagados = null;
				if(cancelacionPasivo==1) { //importe pagado
					cacheImpuestoPagados = new HashMap<>();
					for(CuentaPorPagarMovimientoDto m : movimientos) {
						// Same accumulation as case 1 of generarPolizas: paid amount plus, unless
						// retentions are settled separately, the retained taxes found in this
						// account's part of the JSON.
						BigDecimal beneficiarioTotal = bgAdd(safeBg(cacheImportePagadoMap.get(m.getCuentaBeneficiarioId())), m.getImportePagado());
						List<CfdiImpuestoDto> impuestos = cacheImpuestos.get(m.getCuentaEgresoId());
						JSONObject jImpuestosCxp = ImpuestosUtils.getCuentaPagarObject(m, jImpuestos);
						for(CfdiImpuestoDto imp : impuestos) {
							if(jImpuestosCxp.has(imp.getNombreUnico())) {
								BigDecimal sImpuestoPagado = jImpuestosCxp.getBigDecimal(imp.getNombreUnico());
								BigDecimal cImpuestoPagado = safeBg(cacheImpuestoPagados.get(imp.getNombreUnico()));
								cacheImpuestoPagados.put(imp.getNombreUnico(), bgAdd(sImpuestoPagado, cImpuestoPagado));
								if(!retencionesLiquidadas && "Retension".equals(imp.getTipo())) {
									beneficiarioTotal = bgAdd(beneficiarioTotal, sImpuestoPagado);
								}
							}
						}
						cacheImportePagadoMap.put(m.getCuentaBeneficiarioId(), beneficiarioTotal);
					}
					for(Integer beneficiarioId : beneficiarios) {
						BigDecimal importePagado = cacheImportePagadoMap.get(beneficiarioId);
						
						final String dependence = "@__Total__";
						// The beneficiary id is part of the key, so each beneficiary keeps its own
						// liability line across all payments while its amounts are added together.
						final String relationKey = "CancelacionPasivo-"+dependence+"-"+beneficiarioId;
						final PolizaMovimientoDto movimiento = cacheMovimientos.get(relationKey);
						if(movimiento == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), beneficiarioId, dependence, 0, egrConcepto.toString(), importePagado, null);
							cancelacionTotales.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addCargo(movimiento, relacionesCxP, pago.getId(), beneficiarioId, dependence, egrConcepto.toString(), importePagado);
						}
					}
					for(final String impuestoKey : cacheTrasladosKeys) {
						BigDecimal importe = cacheImpuestoPagados.get(impuestoKey);
						CfdiImpuestoDto ic = cacheImpuestoPorNombreUnico.get(impuestoKey);
						// Adding the char '@' to the String result concatenates, giving "@"
						// followed by the tax name; the key omits the beneficiary, so one line per
						// tax is shared by all payments.
						final String dependence = '@'+ PolizaMovementBuilder.impuestoName(ic.getSiglas(), ic.getTipo());
						final String relationKey = "CancelacionPasivo-"+dependence;
						PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newAbono(relacionesCxP, pago.getId(), 0, dependence, 0, egrConcepto.toString(), importe, null);
							cancelacionImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addAbono(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), importe);
						}
					}
					if(retencionesLiquidadas) {
						for(final String impuestoKey : cacheRetencionesKeys) {
							BigDecimal importe = cacheImpuestoPagados.get(impuestoKey);
							CfdiImpuestoDto ic = cacheImpuestoPorNombreUnico.get(impuestoKey);
							final String dependence = '@'+ PolizaMovementBuilder.impuestoName(ic.getSiglas(), ic.getTipo());
							final String relationKey = "CancelacionPasivo-"+dependence;
							PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
							if(mCache == null) {
								PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), 0, dependence, 0, egrConcepto.toString(), importe, null);
								cancelacionImpuestos.add(mInstance);
								cacheMovimientos.put(relationKey, mInstance);
							} else {
								PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), importe);
							}
						}
					}
				} else { //importe pagado a la cotización
					cacheBaseImpuestos = new HashMap<>();
					cacheImpuestoPagados = new HashMap<>();
					// Cases 2 and 3 prorate taxes by share paid, storing original-currency amounts
					// in cacheBaseImpuestos and peso amounts converted with the egreso rate in
					// cacheImpuestoPagados.
					for(CuentaPorPagarMovimientoDto m : movimientos) {
						EgresoDto egreso = cacheEgresos.get(m.getCuentaEgresoId());
						BigDecimal porcentajePagado = bgPercentOf(m.getImportePagado(), egreso.getTotal());
						
						BigDecimal beneficiarioSuma = m.getImportePagado();
						BigDecimal totalSus = bgMuliply(m.getImportePagado(), m.getCuentaCfdiTipoCambio());
						List<CfdiImpuestoDto> impuestos = cacheImpuestos.get(m.getCuentaEgresoId());
						for(CfdiImpuestoDto imp : impuestos) {
							if(NumericUtils.eqZero(imp.getValor())) {
								continue;
							}
							BigDecimal cIvaSus = CurrencyUtils.round(bgAmountOfPercent(imp.getValor(), porcentajePagado));
							BigDecimal pIvaSus = CurrencyUtils.round(bgMuliply(cIvaSus, egreso.getTipoCambio()));
							BigDecimal cImpSus = safeBg(cacheBaseImpuestos.get(imp.getNombreUnico()));
							cacheBaseImpuestos.put(imp.getNombreUnico(), bgAdd(cIvaSus, cImpSus));
							
							cImpSus = safeBg(cacheImpuestoPagados.get(imp.getNombreUnico()));
							cacheImpuestoPagados.put(imp.getNombreUnico(), bgAdd(pIvaSus, cImpSus));
							// las retenciones no liquidadas se suman a los totales
							if( !retencionesLiquidadas && "Retension".equals(imp.getTipo())) {
								beneficiarioSuma = bgAdd(beneficiarioSuma, cIvaSus);
								totalSus = bgAdd(totalSus, pIvaSus);
							}
						}
						BigDecimal beneficiarioTotalSus = safeBg(cacheImportePagSusMap.get(m.getCuentaBeneficiarioId()));
						cacheImportePagSusMap.put(m.getCuentaBeneficiarioId(), bgAdd(beneficiarioSuma, beneficiarioTotalSus));
						
						BigDecimal cTotalX = safeBg(cacheImportePagadoMap.get(m.getCuentaBeneficiarioId()));
						cacheImportePagadoMap.put(m.getCuentaBeneficiarioId(), bgAdd(totalSus, cTotalX));
					}

					// With the per-beneficiary flag a single peso charge per beneficiary is
					// produced, keyed by beneficiary as in case 1.
					if(gastosPorBeneficiario) {
						for(Integer beneficiarioId : beneficiarios) {
							BigDecimal importePagado = cacheImportePagadoMap.get(beneficiarioId);
							final String dependence = "@__Total__";
							final String relationKey = "CancelacionPasivo-"+dependence+"-"+beneficiarioId;
							final PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
							if(mCache == null) {
								PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), beneficiarioId, dependence, 0, egrConcepto.toString(), importePagado, null);
								cancelacionTotales.add(mInstance);
								cacheMovimientos.put(relationKey, mInstance);
							} else {
								PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), beneficiarioId, dependence, egrConcepto.toString(), importePagado);
							}
						}
					} else {
						for(Integer beneficiarioId : beneficiarios) {
							BigDecimal totalSus = cacheImportePagSusMap.get(beneficiarioId);
							BigDecimal cargoSus = cacheImportePagadoMap.get(beneficiarioId);
							// Without it the charge is the original-currency amount under a key
							// that names the debt currency but not the beneficiary, so all
							// beneficiaries in the voucher add into one line.
							final String dependence = "@__Total__"+movimientos.get(0).getCuentaCfdiMoneda();
							final String relationKey = "CancelacionPasivo-"+dependence;
							final PolizaMovimientoDto movimiento = cacheMovimientos.get(relationKey);
							if(movimiento == null) {
								PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), beneficiarioId, dependence, 0, egrConcepto.toString(), totalSus, null);
								cancelacionTotales.add(mInstance);
								cacheMovimientos.put(relationKey, mInstance);
							} else {
								PolizaMovementBuilder.addCargo(movimiento, relacionesCxP, pago.getId(), beneficiarioId, dependence, egrConcepto.toString(), totalSus);
							}
							// Equal original and peso amounts mean no difference line; e.g. 1,000
							// against 17,000 adds a 16,000 charge, while a peso amount below the
							// original adds a credit.
							if(NumericUtils.eq(totalSus, cargoSus) ) {
								continue; //sin ganancia ni perdida cambiaria
							}
							final String dependence2 = "@__Diferencia__"+movimientos.get(0).getCuentaCfdiMoneda();
							final String relationKey2 = "CancelacionPasivo-"+dependence2;
							final PolizaMovimientoDto movimientoCambiario = cacheMovimientos.get(relationKey2);
							if(movimientoCambiario == null) {
								PolizaMovimientoDto movCam = NumericUtils.gt(cargoSus, totalSus) ?					
								PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), beneficiarioId, dependence2, 0, egrConcepto.toString(), bgDel(cargoSus, totalSus), null):
								PolizaMovementBuilder.newAbono(relacionesCxP, pago.getId(), beneficiarioId, dependence2, 0, egrConcepto.toString(), bgDel(totalSus, cargoSus), null);
								cancelacionTotales.add(movCam);
								cacheMovimientos.put(relationKey2, movCam);
							} else {
								if(NumericUtils.gt(cargoSus, totalSus)) {
									PolizaMovementBuilder.addCargo(movimientoCambiario, relacionesCxP, pago.getId(), beneficiarioId, dependence2, egrConcepto.toString(), bgDel(cargoSus, totalSus));
								} else {
									PolizaMovementBuilder.addAbono(movimientoCambiario, relacionesCxP, pago.getId(), beneficiarioId, dependence2, egrConcepto.toString(), bgDel(totalSus, cargoSus));
								}
							}
						}
					}
					// Transferred taxes present in the peso map are credited per tax key with
					// amounts added across payments.
					for(final String impuestoKey : cacheTrasladosKeys) {
						BigDecimal importe = cacheImpuestoPagados.get(impuestoKey);
						if( ! cacheImpuestoPagados.containsKey(impuestoKey)) continue;
						CfdiImpuestoDto ic = cacheImpuestoPorNombreUnico.get(impuestoKey);
						final String dependence = '@'+ PolizaMovementBuilder.impuestoLabel(ic);
						final String relationKey = "CancelacionPasivo-"+dependence;
						PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newAbono(relacionesCxP, pago.getId(), 0, dependence, 0, egrConcepto.toString(), importe, null);
							cancelacionImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addAbono(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), importe);
						}
					}
					if(retencionesLiquidadas) {
						for(final String impuestoKey : cacheRetencionesKeys) {
							BigDecimal importe = cacheImpuestoPagados.get(impuestoKey);
							if( ! cacheImpuestoPagados.containsKey(impuestoKey)) continue;
							CfdiImpuestoDto ic = cacheImpuestoPorNombreUnico.get(impuestoKey);
							final String dependence = '@'+ PolizaMovementBuilder.impuestoLabel(ic);
							final String relationKey = "CancelacionPasivo-"+dependence;
							PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
							if(mCache == null) {
								PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), 0, dependence, 0, egrConcepto.toString(), importe, null);
								cancelacionImpuestos.add(mInstance);
								cacheMovimientos.put(relationKey, mInstance);
							} else {
								PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), importe);
							}
						}
					}
				}
				// Only case 3 reaches here: exchange results come from the prorated net subtotal
				// valued at the egreso rate versus the payment rate, as in generarPolizas.
				if(cancelacionPasivo!=1 && cancelacionPasivo!=2) {
					BigDecimal cBegCambiario = ZERO, cPedCambiario = ZERO;
					for(CuentaPorPagarMovimientoDto m : movimientos) {
						EgresoDto egreso = cacheEgresos.get(m.getCuentaEgresoId());
						BigDecimal porcentajePagado = bgPercentOf(m.getImportePagado(), egreso.getTotal());
						BigDecimal subtotalPagado = CurrencyUtils.round(bgAmountOfPercent(CurrencyUtils.netAmount(egreso.getSubtotal(), egreso.getDescuento()), porcentajePagado));
						BigDecimal subtotalCfdi = CurrencyUtils.round(bgMuliply(subtotalPagado, egreso.getTipoCambio()));
						BigDecimal subtotalPago = CurrencyUtils.round(bgMuliply(subtotalPagado, pago.getTipoCambio()));
						if(NumericUtils.gt(subtotalPago, subtotalCfdi)) {
							cPedCambiario = bgAdd(cPedCambiario, bgDel(subtotalPago, subtotalCfdi));
						} else if(NumericUtils.gt(subtotalCfdi, subtotalPago)) {
							cBegCambiario = bgAdd(cBegCambiario, bgDel(subtotalCfdi, subtotalPago));
						}
					}
					PolizaMovimientoDto mCache;
					String dependence;
					String relationKey; 
					for(final String impuestoKey : cacheTrasladosKeys) {
						if( ! cacheBaseImpuestos.containsKey(impuestoKey)) continue;
						// Tax amounts for case 3 are the original-currency bases converted with
						// this payment's exchange rate and rounded.
						BigDecimal baseImpuesto = CurrencyUtils.round(bgMuliply(cacheBaseImpuestos.get(impuestoKey), pago.getTipoCambio()));
						dependence = PolizaMovementBuilder.impuestoLabel(cacheImpuestoPorNombreUnico.get(impuestoKey));
						relationKey = "Impuestos-"+dependence;
						mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesPagos, pago.getId(), 0, dependence, 0, egrConcepto.toString(), baseImpuesto, "Doble clic para asignar cuenta de "+dependence+" pagado");
							gastoImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), baseImpuesto);
						}
	                }
					for(final String impuestoKey : cacheRetencionesKeys) {
						if( ! cacheBaseImpuestos.containsKey(impuestoKey)) continue;
						BigDecimal baseImpuesto = CurrencyUtils.round(bgMuliply(cacheBaseImpuestos.get(impuestoKey), pago.getTipoCambio()));
						dependence = PolizaMovementBuilder.impuestoLabel(cacheImpuestoPorNombreUnico.get(impuestoKey));
						relationKey = "Impuestos-"+dependence;
						mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), 0, dependence, 0, egrConcepto.toString(), baseImpuesto, "Doble clic para asignar cuenta de "+dependence+" por enterar");
							gastoImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addAbono(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), baseImpuesto);
						}
	                }
					NamedDescription fp = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
					if(fp==null) fp = CatalogConstants.FORMA_PAGO_DEFAULT;
					String dependence1 = "__Total__" + fp.getName();
					boolean cBancariaOk = false;
					if(StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
						dependence1 += "__"+pago.getCuentaEmisorCuenta();
						cBancariaOk = true;
					}
					// The key for the bank credit has no payment-form or account suffix, so every
					// payment through this branch adds its peso amount into one line; addAbono
					// receives each payment's own dependence text.
					final String relationKey1 = "Gasto-__Total__";
					PolizaMovimientoDto mCache1 = cacheMovimientos.get(relationKey1);
					if(mCache1 == null) {
						PolizaMovimientoDto mInstance1 = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), 0, dependence1, 0, egrConcepto.toString(), pago.getMontoMxn(), "Doble clic para asignar cuenta de "+fp.getDescription()+(cBancariaOk?" "+pago.getCuentaEmisorCuenta():""));
						gastoTotales.add(mInstance1);
						cacheMovimientos.put(relationKey1, mInstance1);
					} else {
						PolizaMovementBuilder.addAbono(mCache1, relacionesPagos, pago.getId(), 0, dependence1, egrConcepto.toString(), pago.getMontoMxn());
					}
					
					// Gain and loss are checked independently here, so one voucher can carry both
					// lines, each keyed by this payment's currency.
					if(NumericUtils.gtZero(cBegCambiario)) {
						final String dependence2 = "__Total___"+pago.getMoneda()+"_GAN";
						final String relationKey2 = "Gasto-"+dependence2;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newCargo(relacionesPagos, pago.getId(), pago.getBeneficiarioId(), dependence2, 0, egrConcepto.toString(), cBegCambiario, "Doble clic para asignar cuenta de Ganancia Cambiaria en "+pago.getMoneda());
							gastoTotales.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addCargo(mCache2, relacionesPagos, pago.getId(), 0, dependence2, egrConcepto.toString(), cBegCambiario);
						}
					}
					if(NumericUtils.gtZero(cPedCambiario)) {
						final String dependence2 = "__Total___"+pago.getMoneda()+"_PER";
						final String relationKey2 = "Gasto-"+dependence2;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), pago.getBeneficiarioId(), dependence2, 0, egrConcepto.toString(), cPedCambiario, "Doble clic para asignar cuenta de Perdida Cambiaria en "+pago.getMoneda());
							gastoTotales.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addAbono(mCache2, relacionesPagos, pago.getId(), 0, dependence2, egrConcepto.toString(), cPedCambiario);
						}
					}
				} else {//cancelacionPasivo==1 o cancelacionPasivo==2
					BigDecimal cBegCambiario = ZERO, cPedCambiario = ZERO;
					// Only case 2 computes exchange results, comparing each account's peso payment
					// with its debt at the egreso rate; in case 1 both stay zero.
					if(cancelacionPasivo==2) {
						for(CuentaPorPagarMovimientoDto m : movimientos) {
							EgresoDto egreso = cacheEgresos.get(m.getCuentaEgresoId());
							BigDecimal importePagadoGbl = CurrencyUtils.round( bgMuliply(m.getImportePagado(), egreso.getTipoCambio()) );
							BigDecimal importePagadoIns = m.getPagoRealizadoMonto();
							if(NumericUtils.gt(importePagadoIns, importePagadoGbl)) {
								cPedCambiario = bgAdd(cPedCambiario, bgDel(importePagadoIns, importePagadoGbl));
							} else if(NumericUtils.gt(importePagadoGbl, importePagadoIns)) {
								cBegCambiario = bgAdd(cBegCambiario, bgDel(importePagadoGbl, importePagadoIns));
							}
						}
					}
					PolizaMovimientoDto mCache;
					String dependence;
					String relationKey; 
					for(final String impuestoKey : cacheTrasladosKeys) {
						// Tax lines in cases 1 and 2 use the peso amounts collected above, with no
						// conversion.
						BigDecimal baseImpuesto = cacheImpuestoPagados.get(impuestoKey);
						dependence = PolizaMovementBuilder.impuestoLabel(cacheImpuestoPorNombreUnico.get(impuestoKey));
						relationKey = "Impuestos-"+dependence;
						mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesPagos, pago.getId(), 0, dependence, 0, egrConcepto.toString(), baseImpuesto, "Doble clic para asignar cuenta de "+dependence+" pagado");
							gastoImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), baseImpuesto);
						}
	                }
					for(final String impuestoKey : cacheRetencionesKeys) {
						BigDecimal baseImpuesto = cacheImpuestoPagados.get(impuestoKey);
						dependence = PolizaMovementBuilder.impuestoLabel(cacheImpuestoPorNombreUnico.get(impuestoKey));
						relationKey = "Impuestos-"+dependence;
						mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), 0, dependence, 0, egrConcepto.toString(), baseImpuesto, "Doble clic para asignar cuenta de "+dependence+" por enterar");
							gastoImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addAbono(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), baseImpuesto);
						}
	                }
					NamedDescription fp = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
					if(fp==null) fp = CatalogConstants.FORMA_PAGO_DEFAULT;
					String dependence1 = "__Total__" + fp.getName();
					boolean cBanariaOk = false;
					if(StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
						dependence1 += "__"+pago.getCuentaEmisorCuenta();
						cBanariaOk = true;
					}
					final String relationKey1 = "Gasto-__Total__";
					PolizaMovimientoDto mCache1 = cacheMovimientos.get(relationKey1);
					if(mCache1 == null) {
						// Cases 1 and 2 are payments in pesos, so the bank line uses the payment
						// amount itself.
						PolizaMovimientoDto mInstance1 = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), 0, dependence1, 0, egrConcepto.toString(), pago.getMonto(), "Doble clic para asignar cuenta de "+fp.getDescription()+(cBanariaOk?" "+pago.getCuentaEmisorCuenta():""));
						gastoTotales.add(mInstance1);
						cacheMovimientos.put(relationKey1, mInstance1);
					} else {
						PolizaMovementBuilder.addAbono(mCache1, relacionesPagos, pago.getId(), 0, dependence1, egrConcepto.toString(), pago.getMonto());
					}
					
					if(NumericUtils.gtZero(cBegCambiario)) {
						final String dependence2 = "__Total___"+pago.getMoneda()+"_GAN";
						final String relationKey2 = "Gasto-"+dependence2;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newCargo(relacionesPagos, pago.getId(), pago.getBeneficiarioId(), dependence2, 0, egrConcepto.toString(), cBegCambiario, "Doble clic para asignar cuenta de Ganancia Cambiaria en "+pago.getMoneda());
							gastoTotales.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addCargo(mCache2, relacionesPagos, pago.getId(), 0, dependence2, egrConcepto.toString(), cBegCambiario);
						}
					}
					if(NumericUtils.gtZero(cPedCambiario)) {
						final String dependence2 = "__Total___"+pago.getMoneda()+"_PER";
						final String relationKey2 = "Gasto-"+dependence2;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), pago.getBeneficiarioId(), dependence2, 0, egrConcepto.toString(), cPedCambiario, "Doble clic para asignar cuenta de Perdida Cambiaria en "+pago.getMoneda());
							gastoTotales.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addAbono(mCache2, relacionesPagos, pago.getId(), 0, dependence2, egrConcepto.toString(), cPedCambiario);
						}
					}
				} //fin de metodos de cancelacion
			} else { // CFDI recibido u otros pagos
				EgresoDto egreso;
				List<CfdiImpuestoDto> impuestos;
				// Every tipoDocumento other than CxP and CfdiRecibido takes this path through a
				// synthetic egreso carrying the payment's beneficiary and concept plus two
				// zero-valued IVA transfers.
				if("CfdiRecibido".equals(pago.getTipoDocumento())) {
					egreso = getEmpresaService().getEgreso(FilterBuilder.filterById(pago.getEgresoId()));
					impuestos = ImpuestosUtils.groupIngresoTaxesById(egreso.getImpuestos());
				} else { //Otros pagos
					egreso = new EgresoDto();
					egreso.setPersonaId(pago.getBeneficiarioId());
					egreso.setPersonaNombre(pago.getBeneficiarioNombre());
					egreso.setSerie(pago.getConcepto());
					impuestos = new ArrayList<>();
					final String kv1 = CurrencyUtils.nombreUnico("Traslado", "IVA", MonthNames.IVA_GENERAL);
					final String kv2 = CurrencyUtils.nombreUnico("Traslado", "IVA", MonthNames.IVA_FRONTERA);
					impuestos.add(new CfdiImpuestoDto(kv1, null, "IVA", "Traslado", 1, MonthNames.IVA_GENERAL, false, NumericUtils.ZERO));
					impuestos.add(new CfdiImpuestoDto(kv2, null, "IVA", "Traslado", 2, MonthNames.IVA_FRONTERA, false, NumericUtils.ZERO));
				}
				Map<String, CfdiImpuestoDto> cacheImpuestos = new HashMap<>();
				List<CfdiImpuestoDto> cacheTraslados = new ArrayList<>();
				List<CfdiImpuestoDto> cacheRetenciones = new ArrayList<>();
				for(CfdiImpuestoDto imp : impuestos) {
					if(cacheImpuestos.containsKey(imp.getNombreUnico())) continue;
					cacheImpuestos.put(imp.getNombreUnico(), imp);
					if("Traslado".equals(imp.getTipo())) {
						cacheTraslados.add(imp);
					} else if("Retension".equals(imp.getTipo())) {
						cacheRetenciones.add(imp);
					}
				}
				// Relations are fetched on the first payment of a beneficiary and reused for later
				// payments of that beneficiary.
				Map relaciones = cacheRelaciones.get(pago.getBeneficiarioId());
				if(relaciones == null) {
					List jRelaciones = getEmpresaService().findPolizaRelaciones(FilterFactory.toList(
						FilterFactory.or(FilterFactory.eq("e.persona_id", pago.getBeneficiarioId()), FilterFactory.isNul("e.persona_id")),
						FilterFactory.eq("e.tipopoliza", 2), FilterFactory.eq("e.agrupacion", "pago")), null, -1, -1);
					relaciones = PolizaMovementBuilder.buildRelations(jRelaciones);
					cacheRelaciones.put(pago.getBeneficiarioId(), relaciones);
				}
				// An egreso with positive id is described as a CFDI; the synthetic one falls back
				// to the payment concept.
				String egrConcepto = egreso.getId()>0? CurrencyUtils.describeEgreso(egreso) : pago.getConcepto();
				// Bases and discounts are summed from the payment's own JSON over the four rate
				// groups, and "Gasto-__Subtotal__" collects all payments' bases into one charge.
				BasesImpuestos totales = ImpuestosUtils.parseBasesFromJson(pago.getImpuestosMxn());
				BigDecimal totalBases = CurrencyUtils.sum(ZERO, new BigDecimal[]{totales.baseIvaGral, totales.baseIvaZfn, totales.baseIvaCero, totales.baseIvaExento});
				BigDecimal totalBasDsc = CurrencyUtils.sum(ZERO, new BigDecimal[]{totales.descIvaGral, totales.descIvaZfn, totales.descIvaCero, totales.descIvaExento});
				final String relationKey = "Gasto-__Subtotal__";
				PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
				if(mCache == null) {
					PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relaciones, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__", 0, egrConcepto, totalBases, "Doble clic para asignar cuenta de Gastos o Compras");
					gastoSubtotales.add(mInstance);
					cacheMovimientos.put(relationKey, mInstance);
				} else {
					PolizaMovementBuilder.addCargo(mCache, relaciones, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__", egrConcepto, totalBases);
				}
				if(NumericUtils.gtZero(totalBasDsc)) {
					final String relationKey2 = "Gasto-__Descuento__";
					PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
					if(mCache2 == null) {
						PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newAbono(relaciones, pago.getId(), 0, "__Descuento__", 0, egrConcepto, totalBasDsc, "Doble clic para asignar cuenta de Devoluciones");
						gastoSubtotales.add(mInstance2);
						cacheMovimientos.put(relationKey2, mInstance2);
					} else {
						PolizaMovementBuilder.addAbono(mCache2, relaciones, pago.getId(), 0, "__Descuento__", egrConcepto, totalBasDsc);
					}
				}
				// Despite their names these hold bases minus discounts, then plus transfers, then
				// minus retentions. Example: bases 1,000, discounts 100, IVA 144, retention 10
				// give 1,034; a peso payment of 1,050 adds a 16 charge under the difference key.
				BigDecimal totalAbonoRetenciones = bgDel(totalBases, totalBasDsc);
				BigDecimal totalTraslados = cacheTraslados.stream()
						.map(imp -> (BigDecimal) totales.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO))
						.reduce(totalAbonoRetenciones, (l, r) -> bgAdd(l, r));
				BigDecimal totalImpDiff = cacheRetenciones.stream()
						.map(imp -> (BigDecimal) totales.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO))
						.reduce(totalTraslados, (l, r) -> bgDel(l, r));
				if(NumericUtils.gt(pago.getMontoMxn(), totalImpDiff)) {
					BigDecimal diferencia = bgDel(pago.getMontoMxn(), totalImpDiff);
					final String relationKey2 = "Gasto-__Diferencia__";
					PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
					if(mCache2 == null) {
						PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newCargo(relaciones, pago.getId(), 0, "__Diferencia__", 0, egrConcepto, diferencia, "Doble clic para asignar cuenta de Gastos no Deducibles");
						gastoSubtotales.add(mInstance2);
						cacheMovimientos.put(relationKey2, mInstance2);
					} else {
						PolizaMovementBuilder.addCargo(mCache2, relaciones, pago.getId(), 0, "__Diferencia__", egrConcepto, diferencia);
					}
				}
				// Each positive transferred tax is charged and each positive retention credited,
				// keyed by tax name so payments share lines.
				for(CfdiImpuestoDto imp : cacheTraslados) {
					BigDecimal txGroup = (BigDecimal) totales.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if(gtZero(txGroup)) {
						totalImpDiff = bgAdd(totalImpDiff, txGroup);
						final String dependence = PolizaMovementBuilder.impuestoName(imp.getSiglas(), imp.getTipo());
						final String relationKey2 = "Impuestos-"+dependence;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newCargo(relaciones, pago.getId(), 0, dependence, 0, egrConcepto, txGroup, "Doble clic para asignar cuenta de "+dependence+" Pagado");
							gastoImpuestos.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addCargo(mCache2, relaciones, pago.getId(), 0, dependence, egrConcepto, txGroup);
						}
					}
				}
				for(CfdiImpuestoDto imp : cacheRetenciones) {
					BigDecimal txGroup = (BigDecimal) totales.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if(gtZero(txGroup)) {
						totalImpDiff = bgDel(totalImpDiff, txGroup);
						final String dependence = PolizaMovementBuilder.impuestoName(imp.getSiglas(), imp.getTipo());
						final String relationKey2 = "Impuestos-"+dependence;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newAbono(relaciones, pago.getId(), 0, dependence, 0, egrConcepto, txGroup, "Doble clic para asignar cuenta de "+dependence+" por Enterar");
							gastoImpuestos.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addAbono(mCache2, relaciones, pago.getId(), 0, dependence, egrConcepto, txGroup);
						}
					}
				}
				// Payments with a positive peso amount add a bank credit whose key includes the
				// payment-form name, so different forms keep separate lines while the same form is
				// merged.
				if(NumericUtils.gtZero(pago.getMontoMxn())) {
					NamedDescription fp = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
					if(fp==null) fp = CatalogConstants.FORMA_PAGO_DEFAULT;
					String dependence1 = "__Total__" + fp.getName();
					boolean cBanariaOk = false;
					if(StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
						dependence1 += "__"+pago.getCuentaEmisorCuenta();
						cBanariaOk = true;
					}
					String relationKey1 = "Gasto-__Total__"+fp.getName();
					PolizaMovimientoDto mCache1 = cacheMovimientos.get(relationKey1);
					if(mCache1 == null) {
						PolizaMovimientoDto mInstance1 = PolizaMovementBuilder.newAbono(relaciones, pago.getId(), 0, dependence1, 0, egrConcepto, pago.getMontoMxn(), "Doble clic para asignar cuenta de "+fp.getDescription()+(cBanariaOk?" "+pago.getCuentaEmisorCuenta():""));
						gastoTotales.add(mInstance1);
						cacheMovimientos.put(relationKey1, mInstance1);
					} else {
						PolizaMovementBuilder.addAbono(mCache1, relaciones, pago.getId(), 0, dependence1, egrConcepto, pago.getMontoMxn());
					}
				}
			}
		}
		
		// Template variables come from the first payment after sorting, so the concept reflects
		// the earliest payment's beneficiary, form and comments.
		LocalDate ld = toLocalDate(pagos.get(0).getFechaPago());
		Map<String, Object> sc = new HashMap<String, Object>();
		sc.put("${TD}", pagos.get(0).getTipoDocumento());
		sc.put("${CONT_RFC}", pagos.get(0).getBeneficiarioRfc());
		sc.put("${CONT_NOMBRE}", pagos.get(0).getBeneficiarioNombre());
		sc.put("${CONT_CUENTA}", pagos.get(0).getCuentaEmisorCuenta());
		sc.put("${AÑO}", ld.getYear());
		sc.put("${MES}", FormatUtils.TwoDigitsFormat.format(ld.getMonthValue()));
		sc.put("${MES_LETRA}", StringUtils.upperCase( ld.format(LocalDateUtils.StringMonthFormat)) );
		sc.put("${DIA}", FormatUtils.TwoDigitsFormat.format(ld.getDayOfMonth()));
		sc.put("${CONCEPTO}", pagos.get(0).getConcepto());
		sc.put("${FORMA_PAGO}", pagos.get(0).getFormaPago());
		sc.put("${NO_OPERACION}", pagos.get(0).getNumeroOperacion());
		sc.put("${CUENTA}", pagos.get(0).getCuentaReceptorCuenta());
		sc.put("${COMENTARIOS}", StringUtils.trimToEmpty(pagos.get(0).getComentarios()));
		
		// Line items are collected from all selected payments for the editor.
		List partidasCFDI = findCfdiPartidas(pagos);
		PolizaDto poliza = new PolizaDto();
		poliza.setFecha(pagos.get(0).getFechaPago());
		poliza.setEjercicio(0);
		poliza.setPeriodo(0);
		poliza.setTipo(2);
		poliza.setTipoString("Egreso");
		poliza.setNumero(0);
		poliza.setConcepto(templateEgreso.renderPoliza(sc));
		poliza.setTotalCargo(NumericUtils.ZERO);
		poliza.setTotalAbono(NumericUtils.ZERO);
		poliza.setClaveMetodo(null);
		poliza.setDescripcionMetodo(null);
		poliza.setCodigoMoneda(null);
		poliza.setDescripcionMoneda(null);
		poliza.setTipoCambio(null);
		
		// The editor receives the numbering mode validated at the start and the account lists
		// loaded once for this voucher.
		PolizaEditor m = new PolizaEditor(this.getAppContext(), this.getPreferences(), this.getEmpresaService(), this.getCommonService(), this.getUserSession(), consecutivo, codigos, cuentas, partidasCFDI);
		m.setTitle("Creación de Póliza de Egreso Unificada");
		// The header states how many payments were merged and, when not in pesos, the shared
		// currency.
		if("MXN".equals(monedaPago)) {
			m.setHeader("Nueva Póliza Unificada para "+Integer.toString(pagos.size())+" Pagos");
		} else {
			m.setHeader("Nueva Póliza Unificada para "+Integer.toString(pagos.size())+" Pagos (Moneda: "+monedaPago+")");
		}
		
		// indexamos los movimientos en orden de grupo
		List<PolizaMovimientoDto> movimientos = new ArrayList<>();
		// The group order fixes the final order: liability totals, liability taxes, expense
		// subtotals, expense taxes, bank and exchange totals, then otroTotales.
		movimientos.addAll(cancelacionTotales);
		movimientos.addAll(cancelacionImpuestos);
		movimientos.addAll(gastoSubtotales);
		movimientos.addAll(gastoImpuestos);
		movimientos.addAll(gastoTotales);
		movimientos.addAll(otroTotales);
		// Movements were created with number 0, so they are numbered 1..n here in that group
		// order, and each concept is filled from the first payment's variables.
		for(int x=0; x<movimientos.size(); x++) {
			movimientos.get(x).setNumero(x+1);
			templateEgreso.fillConcepto(movimientos.get(x), sc);
		}
		// The editor is given every payment id; on save each payment is re-read and replaced in
		// the model, then selection is normalized.
		if(m.loadPoliza(PolizaOrigen.Pago, CollectionUtils.getIds(pagos), poliza, movimientos)) {
			for(PagoRealizadoDto pagoAnterior : pagos) {
				PagoRealizadoDto pagoActual = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(pagoAnterior.getId()));
				getTable().getPojoModel().updatePojo(pagoActual);
			}
			TableUtils.normalizeSelection((JTable) getTable());
		}
	}

  /**
   * Opens the selected payment's existing voucher for editing with its stored lines and the CFDI
   * items of every payment sharing that voucher id; on save the row is re-read and reselected at
   * the same index.
   */
  final void editPoliza() {
    PagoRealizadoDto pagoRealizadoDto = getSelectedPojo();
    int row = getTable().getSelectedRow();

    // The numbering-mode setting is passed through to the editor without the check generarPolizas
    // performs.
    String parametro = getEmpresaService().getParametro("__031__");          

    PolizaDto polizaDto = getEmpresaService().getPoliza(FilterBuilder.filterById(pagoRealizadoDto.getPolizaId()));
    List partidas = getEmpresaService().getPartidasPoliza(pagoRealizadoDto.getPolizaId());
    String monedaPago = CurrencyUtils.currencyCode(pagoRealizadoDto.getMoneda(), pagoRealizadoDto.getTipoCambio());

    List tipoPolizas = getEmpresaService().getTiposPoliza();
    Collections.sort(tipoPolizas, new AbstractCodeTextProvider());

    List cuentasActivas = getEmpresaService().findCuentas(FilterFactory.toList(
          FilterFactory.eq("e.inactiva", Boolean.FALSE)),
          Order.toList(Order.asc("e.cuenta")), -1, -1);

    // Line items come from every payment pointing at this voucher, so a merged voucher shows the
    // items of all its payments.
    List<? extends CfdiPartidaDto> detalle = loadPartidas(getEmpresaService().findPagosRealizados(
        FilterBuilder.filterEq("e.poliza_id", pagoRealizadoDto.getPolizaId()), null, -1, -1));
    PolizaEditor dialog = new PolizaEditor(getOwnerFrame(), getCatalogoService(), getEmpresaService(),
          getProcesoService(), getEmpresaContext(), 
          parametro, tipoPolizas, cuentasActivas, detalle);

    PolizaOrigen polizaOrigen = PolizaOrigen.Pago;
    
    dialog.setTitle("Edición de Póliza de Ingreso para " + 
          pagoRealizadoDto.getConcepto());

    // For foreign-currency payments the beneficiary text adds the currency and a six-decimal
    // exchange rate.
    if ("MXN".equals(monedaPago))
      dialog.setBeneficiarioText("Beneficiario: " + pagoRealizadoDto.getBeneficiarioNombre());
    else
      dialog.setBeneficiarioText("Beneficiario: " + pagoRealizadoDto.getBeneficiarioNombre() +
            " (Moneda: " + monedaPago + 
            ", TC: " + FormatUtils.MillionFormatSixDigits.format(pagoRealizadoDto.getTipoCambio()) + ")");
      
    if (dialog.loadPoliza(polizaOrigen, pagoRealizadoDto.getId(), polizaDto, partidas)) {
      pagoRealizadoDto = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(pagoRealizadoDto.getId()));
      getTable().getPojoModel().updatePojo(pagoRealizadoDto);
      getTable().clearSelection();          
      getTable().setRowSelectionInterval(row, row);
    }
  }

  /**
   * Shows the selected payment's voucher in a non-modal viewer with the CFDI items of all payments
   * sharing it, so the table stays usable while it is open.
   */
  final void viewPoliza() {
    PagoRealizadoDto pagoRealizadoDto = getSelectedPojo();   

    PolizaDto polizaDto = getEmpresaService().getPoliza(FilterFactory.toList(
          FilterFactory.eq("e.id", pagoRealizadoDto.getPolizaId())));

    List<? extends CfdiPartidaDto> detalle = loadPartidas(getEmpresaService().findPagosRealizados(
      FilterBuilder.filterEq("e.poliza_id", pagoRealizadoDto.getPolizaId()), null, -1, -1));

    PolizaViewDialog dialog = new PolizaViewDialog(getOwnerFrame(), getEmpresaService(), getProcesoService(), detalle);

    dialog.setModal(false);
    dialog.setTitle("Ver Póliza");
    dialog.setHeaderTitle("Ver Póliza Contable");
    dialog.setHeaderSubtitle("Póliza del periodo");
    dialog.showPoliza(polizaDto);
  }

  /**
   * The selection is read before the confirmation; each payment's voucher is deleted through the
   * service and the in-memory row is cleared to voucher id 0 and no voucher text, without
   * re-reading the record.
   */
  final void deletePolizas() {
    List<PagoRealizadoDto> pagos = getSelectedPojos();

    if (JOptionPane.showConfirmDialog(getOwnerFrame(), 
          "¿Desea eliminar las pólizas de egreso seleccionadas?", 
          "Confirmación", JOptionPane.OK_CANCEL_OPTION, 
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) return;

    for (PagoRealizadoDto pago : pagos) {
      getProcesoService().deletePoliza(pago.getPolizaId());
      pago.setPolizaId(0);
      pago.setPoliza(null);
    } 

    SwingTableUtils.normalizeSelection((JTable) getTable());
  }

  /**
   * Collects the selected vouchers' ids; signed printing goes through PolizaSigner, otherwise the
   * voucher report runs with opcion 1, the ids and signatures off.
   */
  private void printPolizas(boolean signed) {
      List<Integer> poliza_ids = getSelectedPojos().stream().map((PagoRealizadoDto e) -> e.getPolizaId()).collect(Collectors.toList()); 
    
      if (signed) 
        PolizaSigner.printPolizas(getOwnerFrame(), 
          getService(JasperReportService.class), poliza_ids, false);
      else {
        Map parameters = new HashMap();
        parameters.put("opcion", new Integer(1));
        parameters.put("ids", (List) poliza_ids);
        parameters.put("conFirmas", Boolean.FALSE);
        getService(JasperReportService.class).showAwt(PolizaReport.class, parameters);
      }
    }

  /**
   * Toggles the link between the selected payment and a received payment CFDI: with no link it
   * offers candidates, with a link it asks to remove it; both paths re-read and reselect the row.
   */
  final void toggleCfdiAssociation() {
    int row = getTable().getSelectedRow();
    PagoRealizadoDto pagoRealizado = getSelectedPojo();

    if (pagoRealizado.getRecibidoId() == 0) {
      //Si el pago no está asociado con un CFDI de pago
      Calendar c = DateUtils.getCalendar();
      // The search window spans the payment's whole day, from the trimmed date to one millisecond
      // before the next day; e.g. a payment at 14:30 searches 00:00:00.000 through 23:59:59.999 of
      // that date.
      c.setTime(DateUtils.trimDate(pagoRealizado.getFechaPago())); 
      Date fromDate = c.getTime();
      c.add(Calendar.DAY_OF_YEAR, 1);
      c.add(Calendar.MILLISECOND, -1);
      Date toDate = c.getTime();

      // Candidates must belong to the payment's beneficiary, fall in that window and not yet be
      // linked to any payment, ordered by payment date.
      List cfdiRecibidos = getEmpresaService().findCfdiPagosRecibidos(FilterFactory.toList(
        FilterFactory.eq("egr.persona_id", pagoRealizado.getBeneficiarioId()),
        FilterFactory.between("e.fechapago", fromDate, toDate),
        FilterFactory.isNul("e.pagorealizado_id")), 
        Order.toList(Order.asc("e.fechapago")), -1, -1);

      // An empty result stops with a message instead of opening an empty dialog.
      if (cfdiRecibidos.size() == 0) 
        throw new RuntimeException("No existen CFDI's recibidos de tipo pago para la fecha y el " +
          "proveedor del pago seleccionado");

      CfdiAsociacionDialog cfdiAsociacionDialog = new CfdiAsociacionDialog(getOwnerFrame(), getProcesoService(), pagoRealizado, cfdiRecibidos);
      if (cfdiAsociacionDialog.open()) {
        pagoRealizado = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(pagoRealizado.getId()));
        getTable().getPojoModel().updatePojo(pagoRealizado);
        getTable().clearSelection();          
        getTable().setRowSelectionInterval(row, row);
      }
    } else {
      if (JOptionPane.showConfirmDialog(getOwnerFrame(), 
        "El pago seleccionado ya fué asociado con su CFDI de Pago, ¿Desea eliminar ésta asociación?", 
        "Confirmación", JOptionPane.OK_CANCEL_OPTION, 
        JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) return;

      // Removal happens only after the user confirms the warning.
      getProcesoService().removeCfdiPagoAssociation(pagoRealizado.getId());
      pagoRealizado = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(pagoRealizado.getId()));
      getTable().getPojoModel().updatePojo(pagoRealizado);
      getTable().clearSelection();          
      getTable().setRowSelectionInterval(row, row);
    }
  }

  /**
   * Opens a copy of the received payment CFDI's XML, named after its UUID; a payment without an
   * XML id is refused.
   */
  final void openXmlFile() {
    PagoRealizadoDto pagoRealizado = getSelectedPojo();

    if (pagoRealizado.getRecibidoXmlId() == 0)
      throw new RuntimeException("El registro de pago no tiene asociado un XML");

    DocumentFileCache.openCopy(
      DocumentFileCache.getXmlFileForCompany(
        getEmpresaContext(), pagoRealizado.getRecibidoXmlId(), getEmpresaService()),
      DocumentFileCache.joinName(pagoRealizado.getRecibidoUuid(), "xml"));
  }

  /**
   * Loads a local copy of the received CFDI's PDF into the company documents directory and opens
   * it.
   */
  final void openPdfFile() {
    PagoRealizadoDto pagoRealizado = getSelectedPojo();
    GuiUtils.openFile(DocumentFileCache.loadPdfCopy(
      getEmpresaService(), getEmpresaContext().getDocumentsDir(), 
      pagoRealizado.getRecibidoId(), pagoRealizado.getRecibidoUuid()));
  }

  /**
   * Prints the PDF of each selected payment's received CFDI on one printer the user picks, with
   * A4, one copy, one-sided and stapled requested.
   */
  final void printPdfs() {
    PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
    printRequestAttributeSet.add(MediaSizeName.ISO_A4);
    printRequestAttributeSet.add(new Copies(1));
    printRequestAttributeSet.add(Sides.ONE_SIDED);
    printRequestAttributeSet.add(Finishings.STAPLE);

    PrintService printService = ServiceUI.printDialog(
      null, 200, 200,
      PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null),
      PrintServiceLookup.lookupDefaultPrintService(),
      DocFlavor.INPUT_STREAM.AUTOSENSE, printRequestAttributeSet);

    // A cancelled print dialog returns null and nothing is printed.
    if (printService == null) return;

    try {
      for (PagoRealizadoDto pago : getSelectedPojos()) {
        // The XML check runs per payment inside the loop, so a missing XML stops printing after
        // the earlier documents were already sent; the failure is wrapped in RuntimeException by
        // the outer catch.
        Assert.isTrue(pago.getRecibidoXmlId() > 0, "Algún " +
          "registro de pago no tiene asociado un XML"); 

        PDDocument pdfDocument = null;
        try {
          pdfDocument = PDDocument.load(DocumentFileCache.loadPdfCopy(
            getEmpresaService(), getEmpresaContext().getDocumentsDir(), 
            pago.getRecibidoId(), pago.getRecibidoUuid()));          

          PrinterJob job = PrinterJob.getPrinterJob();
          job.setPrintService(printService);  
          pdfDocument.silentPrint(job);
        } finally {
          // Each document is closed in finally even when printing fails, and errors on close are
          // ignored.
          if (pdfDocument != null) {
            try {
              pdfDocument.close();
            } catch (IOException e) {}
          }
        }     
      }
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Deletes the PDF in the service first, then removes the cached local copy by UUID, then
   * confirms to the user.
   */
  final void deletePdfFile() {
    PagoRealizadoDto pagoRealizado = getSelectedPojo();

    getEmpresaService().deletePdf(pagoRealizado.getRecibidoId());
    DocumentFileCache.deleteCachedFile(getEmpresaContext().getDocumentsDir(), pagoRealizado.getRecibidoUuid());    
    JOptionPane.showMessageDialog(getOwnerFrame(), "El PDF ha sido eliminado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Shows the CFDI line items of the selected payments in the income or expense dialog, chosen by
   * the type of the first item; an empty result makes get(0) throw.
   */
  final void showPartidas() {
    List<PagoRealizadoDto> dtos = getSelectedPojos();
    List<? extends CfdiPartidaDto> partidas = loadPartidas(dtos);
  
    if (partidas.get(0) instanceof PartidaIngresoDto)
      new IngresoPartidasReport(getOwnerFrame()).showPartidas(dtos.size(), partidas);
    else          
      new ReceivedItemsDialog(getOwnerFrame()).showPartidas(dtos.size(), partidas);
  }

  final void generatePoliza() {
    new PolizaGenerator(getOwnerFrame(), getEmpresaService(), getProcesoService()).showDialog(null);
  }

  /**
   * Gathers income ids from refunds, egreso ids from received CFDIs and from payable-account
   * movements, then queries line items of one kind ordered by person, expedition date and
   * description.
   */
  private List<? extends CfdiPartidaDto> loadPartidas(List<PagoRealizadoDto> pagos) {
    List<Integer> egresoIds = new ArrayList();
    List<Integer> ingresoIds = new ArrayList();

    for (PagoRealizadoDto pago : pagos) {
      if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
        ingresoIds.add(Integer.valueOf(pago.getIngresoId()));
      } else if ("CfdiRecibido".equals(pago.getTipoDocumento())) {
        egresoIds.add(Integer.valueOf(pago.getEgresoId()));
      } else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
        egresoIds.addAll(getEmpresaService().getEgresoIds(pago.getId()));
      } else {
        List<CuentaPorPagarMovimientoDto> movimientos = getEmpresaService().findCuentaPorPagarMovimientos(
          FilterBuilder.filterEq("e.pagorealizado_id", pago.getId()), null, -1, -1);
        // Egreso ids from movements are added only once, while the CfdiRecibido branch adds its id
        // without that check.
        for (CuentaPorPagarMovimientoDto movimiento : movimientos)
          if (!egresoIds.contains(Integer.valueOf(movimiento.getCuentaEgresoId())))
            egresoIds.add(Integer.valueOf(movimiento.getCuentaEgresoId()));
      }
    }

    // No ids returns an empty list, and a mix of income and expense payments is refused because
    // only one item type can be shown.
    if (ingresoIds.size() == 0 && egresoIds.size() == 0) {
      return Collections.EMPTY_LIST;
    } else if (ingresoIds.size() > 0 && egresoIds.size() > 0) {
      throw new RuntimeException("Selección pagos para cfdis emitidos o recibidos, por favor " +
        "seleccione de un solo tipo");
    } else if (ingresoIds.size() > 0) {
      List<Filter> filters = FilterFactory.toList(FilterFactory.in("e.ingreso_id", ingresoIds));
      List<Order> orders = Order.toList(Order.asc("p.nombre"),
        Order.asc("ing.fechaExpedicion"), Order.asc("e.descripcion"));
     
      return getEmpresaService().findPartidasIngreso(filters, orders, -1, -1);
    } else {
      List<Filter> filters = FilterFactory.toList(FilterFactory.in("e.egreso_id", egresoIds));
      List<Order> orders = Order.toList(Order.asc("p.nombre"),
        Order.asc("egr.fechaExpedicion"), Order.asc("e.descripcion"));
     
      return getEmpresaService().findPartidasEgreso(filters, orders, -1, -1);
    }
  }

    /*
     * Panel de pagos realizados.
     *
     */
    final void exportToExcel() {
        // Builds a payment-review workbook for the selected period; id -1 in the year combo is
        // refused with an all-years message before any service call.
        int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        if (year == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los años");
        }
        Date ini = null;
        Date fin;

        // The date range comes from both combos and is passed to the report service.
        Date[] date = CofacUtils.getDateRange(yearCombo, periodCombo);
        ini = date[0];
        fin = date[1];

        NamedObject o = (NamedObject) periodCombo.getSelectedItem();

        String result = null;
        // With more than one regime the user picks one; with one or none result stays null and the
        // service is called with null.
        ensureApplicableRegimes();
        if (applicableRegimes.size() > 1) {
            if (selectorDialog == null) {
                List<NamedObject> options = applicableRegimes.stream()
                        .map(regime -> new NamedObject(regime.hashCode(), regime))
                        .collect(Collectors.toList());
                selectorDialog = new OptionSelectorDialog(getOwnerFrame(), options);
                selectorDialog.setTitle("Selector...");
                selectorDialog.setHeader("Seleccionar Aplica Para");
                selectorDialog.setMessage("Indique una opción");
            }
            // Closing the chooser without a selection ends the export without creating a file.
            if (!selectorDialog.showDialog()) {
                return;
            }
            result = selectorDialog.getSelectedOption().getName();
        }

        JSONObject auxObject = getReportService().getRevisionPagos(result, ini, fin, false);


        // Init Workbook
        File file;
        try {
            // The temp file is removed when the JVM exits, so the opened workbook does not
            // persist.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        Workbook workbook = ExcelUtils.createWorkbook(file);

        Font reportTitleFont = ExcelUtils.createFont(workbook, null, 10, false, false);
        Font reportLegendFont = ExcelUtils.createColoredFont(workbook, null, 10, false, false, IndexedColors.RED.getIndex());
        Font tableHeaderFont = ExcelUtils.createFont(workbook, null, 10, true, false);

        CellStyle reportTitleStyle = workbook.createCellStyle();
        reportTitleStyle.setFont(reportTitleFont);

        CellStyle legendStyle = workbook.createCellStyle();
        legendStyle.setFont(reportLegendFont);

        CellStyle captionStyle = workbook.createCellStyle();
        captionStyle.setFont(reportTitleFont);
        captionStyle.setAlignment(HorizontalAlignment.CENTER);

        workbook.createCellStyle().setFont(tableHeaderFont);

        CellStyle columnCaptionStyle = workbook.createCellStyle();
        columnCaptionStyle.setFont(tableHeaderFont);
        columnCaptionStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle dateCellStyle = workbook.createCellStyle();
        dateCellStyle.setFont(reportTitleFont);
        dateCellStyle.setDataFormat((short) 14);

        CellStyle captionCellStyle = workbook.createCellStyle();
        captionCellStyle.setFont(reportTitleFont);
        captionCellStyle.setDataFormat((short) 1);
        CellStyle num2CellStyle = workbook.createCellStyle();
        num2CellStyle.setFont(reportTitleFont);
        num2CellStyle.setDataFormat((short) 4);
        CellStyle totalCellStyle = workbook.createCellStyle();
        totalCellStyle.setFont(tableHeaderFont);
        totalCellStyle.setDataFormat((short) 4);

        // Sheet header
        Sheet sheet = ExcelUtils.createSheet(workbook, "Hoja 1");
        EmpresaDto empresa = new EmpresaDto();
        empresa.setNombre(auxObject.getString("empresa"));
        empresa.setRfc(auxObject.getString("rfc"));
        ExcelUtils.writeReportHeader(workbook, sheet, empresa, "Revisión de Pagos", "Periodo " + o + " del " + year);

        // Payments table and totals
        {
            // Data starts at row 6 because writeReportHeader fills the rows above it.
            int rowCounter = 6;
            int colCounter = 0;
            Row r = ExcelUtils.createRow(sheet, rowCounter++);
            ExcelUtils.setTextCell(r, colCounter++, "Fecha", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Beneficiario", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Concepto", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Deducible", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "CFDI", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Base ISR (Deducible)", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Base ISR (Personales)", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Base ISR (No Deducible)", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Base ISR (No Aplica)", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "IVA 16", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "IVA 8", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "RET ISR", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "RET IVA", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "IEPS", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "ISH", columnCaptionStyle);
            ExcelUtils.setTextCell(r, colCounter++, "Otros Impuestos", columnCaptionStyle);

            JSONArray pagos = auxObject.getJSONArray("pagos");
            int pagoAct = 0;
            // Each JSON entry becomes one sheet row, and consecutive entries with the same payment
            // id "i" form one payment listed once per CFDI.
            for (int i = 0; i < pagos.length(); i++) {
                JSONObject p = pagos.getJSONObject(i);
                int pagoId = p.getInt("i");

                r = ExcelUtils.createRow(sheet, rowCounter++);
                colCounter = 0;
                // Payment columns are only written on the first line of each payment
                if (pagoId != pagoAct) {
                    ExcelUtils.setDateCell(r, colCounter++, FormatUtils.parse(FormatUtils.FullDateTimeFormat, p.getString("f")), dateCellStyle);
                    ExcelUtils.setTextCell(r, colCounter++, p.optString("b"), reportTitleStyle);
                    ExcelUtils.setTextCell(r, colCounter++, p.optString("c"), reportTitleStyle);
                    ExcelUtils.setTextCell(r, colCounter++, p.optString("d"), reportTitleStyle);
                    pagoAct = pagoId;
                } else {
                    colCounter += 4;
                }
                ExcelUtils.setTextCell(r, colCounter++, p.optString("cfdi"), reportTitleStyle);
                // The ISR base lands in one of four columns by the row's deducible value: other
                // values column 5, Personales 6, No Deducible 7, No Aplica 8; every branch leaves
                // colCounter at 9.
                if (!("Personales".equals(p.optString("d"))
                        || "No Deducible".equals(p.optString("d"))
                        || "No Aplica".equals(p.optString("d")))) {
                    ExcelUtils.setNumberCell(r, colCounter++, p.getBigDecimal("isr"), num2CellStyle);
                    colCounter += 3;
                } else if ("Personales".equals(p.optString("d"))) {
                    ++colCounter;
                    ExcelUtils.setNumberCell(r, colCounter++, p.getBigDecimal("isr"), num2CellStyle);
                    colCounter += 2;
                } else if ("No Deducible".equals(p.optString("d"))) {
                    colCounter += 2;
                    ExcelUtils.setNumberCell(r, colCounter++, p.getBigDecimal("isr"), num2CellStyle);
                    ++colCounter;
                } else {
                    colCounter += 3;
                    ExcelUtils.setNumberCell(r, colCounter++, p.getBigDecimal("isr"), num2CellStyle);
                }
                // Tax columns are fixed at 9 to 15 (IVA 16, IVA 8, retained ISR, retained IVA,
                // IEPS, ISH, others); a missing key leaves the cell empty but the counter still
                // advances.
                if (p.has("iva16")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("iva16"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("iva8")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("iva8"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("retisr")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("retisr"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("retiva")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("retiva"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("ieps")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("ieps"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("ish")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("ish"), num2CellStyle);
                }
                ++colCounter;
                if (p.has("otros")) {
                    ExcelUtils.setNumberCell(r, colCounter, p.getBigDecimal("otros"), num2CellStyle);
                }

            }


            // The totals row sits one blank row below the data; the sum range starts at rowCounter
            // minus the row count. Example: three entries fill rows 7 to 9 and the totals go on
            // row 11.
            r = ExcelUtils.createRow(sheet, rowCounter+1);
            ExcelUtils.setFormulaCell(r, 5, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 5, rowCounter - 1, 5) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 6, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 6, rowCounter - 1, 6) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 7, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 7, rowCounter - 1, 7) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 8, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 8, rowCounter - 1, 8) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 9, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 9, rowCounter - 1, 9) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 10, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 10, rowCounter - 1, 10) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 11, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 11, rowCounter - 1, 11) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 12, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 12, rowCounter - 1, 12) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 13, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 13, rowCounter - 1, 13) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 14, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 14, rowCounter - 1, 14) + ")", totalCellStyle);
            ExcelUtils.setFormulaCell(r, 15, "SUM(" + ExcelUtils.cellRange(rowCounter - pagos.length(), 15, rowCounter - 1, 15) + ")", totalCellStyle);

            // The legend goes two rows below the totals row.
            r = ExcelUtils.createRow(sheet, rowCounter + 3);
            ExcelUtils.setTextCell(r, 0, "* IEPS, ISH y Otros Impuestos pueden estar considerados para ISR", legendStyle);
        }


        // Save and open the workbook
        GuiUtils.openFile(ExcelUtils.writeWorkbook(workbook, file));

    }

    /**
     * Genera el reporte de pagos contra pólizas en un archivo XLSX temporal y lo abre.
     *
     * @param option
     */
    void exportPagos(boolean option) {
        // Builds the payments-versus-vouchers workbook: each payment row shows its ISR amount and,
        // when posted, the voucher data and one row per expense account.
        int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        if (year == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los años");
        }
        final Date[] dates = CofacUtils.getDateRange(yearCombo, periodCombo);

        // option is passed straight to the report request; the tax definitions used by
        // TaxBreakdown come from a JSON setting.
        final JSONObject request = getReportService().buildPagosContabilidad(dates[0], dates[1], option);
        String tax = getParametros().getString("__229__");
        final Map taxes = CfdiTaxUtils.parseTaxesFromJson(tax);
        // Archivo temporal para el libro de Excel
        File tempFile;
        try {
            tempFile = File.createTempFile("cofac", ".xlsx");
            tempFile.deleteOnExit();
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }

        // Crear el libro y hoja de trabajo con extensión XLSX
        final Workbook workbook = ExcelUtils.createWorkbook(tempFile);
        IndexedColorMap colorMap = ExcelUtils.getColorMap(workbook);

        Font headerFont = ExcelUtils.createFont(workbook, null, 10, false, false);
        Font headerFontRed = ExcelUtils.createFont(workbook, null, 10, false, false, IndexedColors.RED.getIndex());
        Font headerFontOrange = ExcelUtils.createFont(workbook, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font headerFontPink = ExcelUtils.createFont(workbook, null, 10, false, false, IndexedColors.PINK.getIndex());
        Font labelsFont = ExcelUtils.createFont(workbook, null, 10, true, false);

        // Estilo de texto general alineado a la izquierda
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(headerFont);

        CellStyle headerStyleRed = workbook.createCellStyle();
        headerStyleRed.setFont(headerFontRed);

        CellStyle headerStyleOrange = workbook.createCellStyle();
        headerStyleOrange.setFont(headerFontOrange);

        CellStyle headerStylePink = workbook.createCellStyle();
        headerStylePink.setFont(headerFontPink);

        // Texto general centrado
        CellStyle centeredStyle = workbook.createCellStyle();
        centeredStyle.setFont(headerFont);
        centeredStyle.setAlignment(HorizontalAlignment.CENTER);

        // Etiquetas de la información general
        CellStyle labelStyle = workbook.createCellStyle();
        labelStyle.setFont(labelsFont);

        CellStyle valueStyle = workbook.createCellStyle();
        valueStyle.setFont(labelsFont);
        valueStyle.setAlignment(HorizontalAlignment.CENTER);

        // Estilo para el título de sección 1
        CellStyle header1Style = workbook.createCellStyle();
        header1Style.setFont(labelsFont);
        header1Style.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) header1Style).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), colorMap));
        header1Style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Estilo para el título de sección 2
        CellStyle header2Style = workbook.createCellStyle();
        header2Style.setFont(labelsFont);
        header2Style.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) header2Style).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), colorMap));
        header2Style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        // Estilo con formato de fecha
        CellStyle longDateStyle = workbook.createCellStyle();
        longDateStyle.setFont(headerFont);
        longDateStyle.setDataFormat((short) 14);

        // Estilo con formato de número entero
        CellStyle intStyle = workbook.createCellStyle();
        intStyle.setFont(headerFont);
        intStyle.setDataFormat((short) 1);

        // Estilo con formato de número con centavos y separador de millares
        CellStyle moneyStyle = workbook.createCellStyle();
        moneyStyle.setFont(headerFont);
        moneyStyle.setDataFormat((short) 4);

        // Estilo con formato de número con centavos y separador de millares
        CellStyle moneyStyleRed = workbook.createCellStyle();
        moneyStyleRed.setFont(headerFontRed);
        moneyStyleRed.setDataFormat((short) 4);

        // Estilo con formato de número con centavos y separador de millares
        CellStyle moneyStyleOrange = workbook.createCellStyle();
        moneyStyleOrange.setFont(headerFontOrange);
        moneyStyleOrange.setDataFormat((short) 4);

        // Estilo con formato de número con centavos y separador de millares
        CellStyle moneyStylePink = workbook.createCellStyle();
        moneyStylePink.setFont(headerFontPink);
        moneyStylePink.setDataFormat((short) 4);

        // Crear hojas de Excel
        final Sheet sheet1 = ExcelUtils.createSheet(workbook, "Hoja 1");

        {
            Row row0 = ExcelUtils.createRow(sheet1, 0);
            int colIndex = 1;
            ExcelUtils.setCellValue(row0, colIndex++, "Empresa", labelStyle);
            ExcelUtils.setCellValue(row0, colIndex++, request.getString("empresa"), headerStyle);
            colIndex += 2;
            ExcelUtils.setCellValue(row0, colIndex++, "Año", labelStyle);
            ExcelUtils.setCellValue(row0, colIndex++, year, headerStyle);
            Row row1 = ExcelUtils.createRow(sheet1, 1);
            colIndex = 1;
            ExcelUtils.setCellValue(row1, colIndex++, "RFC", labelStyle);
            ExcelUtils.setCellValue(row1, colIndex++, request.getString("rfc"), headerStyle);
            colIndex += 2;
            ExcelUtils.setCellValue(row1, colIndex++, "Periodo", labelStyle);
            ExcelUtils.setCellValue(row1, colIndex++, ((NamedObject) periodCombo.getSelectedItem()).getName(), headerStyle);
            Row row2 = ExcelUtils.createRow(sheet1, 4);
            // The section headers merge columns 0 to 6 for payment data and 7 to 14 for voucher
            // data on row 4, matching the column headers on row 5.
            sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeReference(4, 0, 4, 6)));
            sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelUtils.rangeReference(4, 7, 4, 14)));

            ExcelUtils.setCellValue(row2, 0, "Información del Egreso", header1Style);
            ExcelUtils.setCellValue(row2, 7, "Información de la Póliza", header2Style);
            AtomicInteger cIndex = new AtomicInteger(0);
            Row row3 = ExcelUtils.createRow(sheet1, 5);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Beneficiario", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Deducible", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Fecha", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Forma de Pago", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Concepto", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Importe ISR", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Moneda", header1Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Ejercicio", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Periodo", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Número", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Fecha", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Monto", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Cuenta", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Nombre", header2Style);
            ExcelUtils.setCellValue(row3, cIndex.getAndIncrement(), "Referencia", header2Style);

            JSONArray data = request.getJSONArray("pagos-contabilidad");
            final int m = data.length();
            int rowNumber = 6;
            AtomicInteger countCuentas = new AtomicInteger(0);
            // Caches each regime's IVA option so the options are read once per distinct aplicaPara
            // value.
            Map<String, Boolean> aplicas = new HashMap<>();
            for (int i = 0; i < m; i++) {
                JSONObject entry = data.getJSONObject(i);
                final int rowIndex = rowNumber;
                row0 = ExcelUtils.createRow(sheet1, rowIndex);
                cIndex.set(0);
                countCuentas.set(0);
                final TaxBreakdown tb = new TaxBreakdown(entry.getString("impuestosMxn"), taxes);
                BigDecimal total = null;
                BigDecimal gravadoNegativo = null;
                BigDecimal exentoNegativo = null;
                // For payroll the amount is taxed-deducted plus exempt-deducted plus PTU; the
                // negative detail appears only when taxed-net or exempt-net is positive.
                if (tb.esNomina) {
                    // Incluir solo deducibles y exento deducible
                    total = CurrencyUtils.sumAmounts(tb.gravadoDeducido, new BigDecimal[]{tb.exentoDeducido, tb.ptu});

                    // Detalles del deducible negativo
                    if (NumericUtils.gtZero(tb.gravadoNeto) || NumericUtils.gtZero(tb.exentoNeto)) {
                        gravadoNegativo = CurrencyUtils.sumAmounts(tb.gravadoNeto, new BigDecimal[]{tb.exentoNeto});
                    }
                    exentoNegativo = CurrencyUtils.sumAmounts(tb.exentoDeducido, new BigDecimal[]{tb.exentoNeto});
                } else {
                    // For other payments the amount is total tax plus IEPS, ISH and other taxes,
                    // and IVA transferred and IVA 8 are added only when the payment's regime has
                    // its option enabled.
                    total = CurrencyUtils.sumAmounts(tb.impuestoTotal,
                            new BigDecimal[]{tb.iepsTrasladado, tb.ishTrasladado, tb.otrosImpuestos});
                    // Validar si aplica IVA o no (para el IVA 8 y efectivo)
                    if (!aplicas.containsKey(entry.optString("aplicaPara"))) {
                        boolean aplica = false;
                        // Each named regime reads its own boolean option; an unknown or empty
                        // regime stays false.
                        switch (entry.optString("aplicaPara")) {
                            case "Actividad Empresarial" ->
                                    aplica = getOpciones().getBoolean("__347__");
                            case "Servicios Profesionales" ->
                                    aplica = getOpciones().getBoolean("__350__");
                            case "Arrendamiento" ->
                                    aplica = getOpciones().getBoolean("__348__");
                            case "Simplificado de Confianza" ->
                                    aplica = getOpciones().getBoolean("__352__");
                            case "Incorporación Fiscal" ->
                                    aplica = getOpciones().getBoolean("__349__");
                            case "Personas Morales" ->
                                    aplica = getOpciones().getBoolean("__351__");
                            default -> {
                            }
                        }
                        aplicas.put(entry.optString("aplicaPara"), aplica);
                    }
                    if (aplicas.get(entry.optString("aplicaPara"))) {
                        total = CurrencyUtils.sumAmounts(total, new BigDecimal[]{tb.ivaTrasladado, tb.ivaOcho});
                    }
                }
                BigDecimal isrTasa;
                // The comparison value is the voucher's expense-section total when the payment is
                // posted, otherwise zero.
                if (entry.has("pEjercicio") && entry.has("gastos")) {
                    isrTasa = entry.getJSONObject("gastos").getBigDecimal("total");
                } else {
                    isrTasa = NumericUtils.ZERO;
                }

                CellStyle vs, mSs;
                // No Aplica rows get orange styles and No Deducible pink; otherwise red marks a
                // mismatch between the amount (plus the negative detail) and the voucher total.
                if ("No Aplica".equals(entry.optString("deducible"))) {
                    vs = headerStyleOrange;
                    mSs = moneyStyleOrange;
                } else if ("No Deducible".equals(entry.optString("deducible"))) {
                    vs = headerStylePink;
                    mSs = moneyStylePink;
                } else if (NumericUtils.ne(CurrencyUtils.sumAmounts(total, new BigDecimal[]{gravadoNegativo}), isrTasa)) {
                    vs = headerStyleRed;
                    mSs = moneyStyleRed;
                } else {
                    vs = headerStyle;
                    mSs = moneyStyle;
                }

                // Payment columns are written in default styles except the amount, which takes the
                // status style.
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.optString("beneficiario"), headerStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.optString("deducible"), headerStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(),
                        FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, entry.getString("fecha")), longDateStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getString("formaPago"), headerStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getString("concepto"), headerStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), total, mSs);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.optString("moneda"), headerStyle);
                // Datos negativos
                int deltaRow = 1;
                if (gravadoNegativo != null) {
                    Row dRow = ExcelUtils.createRow(sheet1, rowIndex + 1);
                    ExcelUtils.setCellValue(dRow, 5, gravadoNegativo, mSs);
                    ExcelUtils.setCellValue(dRow, 6, "No Deducible", headerStyle);
                    dRow = ExcelUtils.createRow(sheet1, rowIndex + 2);
                    ExcelUtils.setCellValue(dRow, 5, exentoNegativo, mSs);
                    ExcelUtils.setCellValue(dRow, 6, "Exento", headerStyle);
                    deltaRow += 2;
                }

                // Unposted payments advance by deltaRow and skip the voucher and account columns.
                if (!entry.has("pEjercicio")) {
                    rowNumber += deltaRow;
                    continue;
                }
                // Pólizas
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getInt("pEjercicio"), intStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getInt("pPeriodo"), intStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(), entry.getInt("pNumero"), intStyle);
                ExcelUtils.setCellValue(row0, cIndex.getAndIncrement(),
                        FormatUtils.parse(FormatUtils.SimpleDateFormat, entry.getString("pFecha")), longDateStyle);

                // For the named section, each account gets a row starting at the payment row, with
                // amount, account, name and distinct references at columns 11 to 14.
                Consumer<String> process = (value) -> {
                    if (entry.has(value)) {
                        JSONObject pDetails = entry.getJSONObject(value).getJSONObject("cuentas");
                        // countCuentas keeps this payment's account count so the row pointer can
                        // skip past all account rows.
                        countCuentas.set(Math.max(countCuentas.get(), pDetails.length()));
                        int offset = 0;
                        for (String key : pDetails.keySet()) {
                            JSONObject crow = pDetails.getJSONObject(key);
                            Row accountRow = ExcelUtils.createRow(sheet1, rowIndex + offset++);
                            ExcelUtils.setCellValue(accountRow, cIndex.get(), crow.getBigDecimal("monto"), mSs);
                            ExcelUtils.setCellValue(accountRow, cIndex.get() + 1, key, vs);
                            ExcelUtils.setCellValue(accountRow, cIndex.get() + 2, crow.getString("nombre"), vs);
                            List<String> references = new ArrayList<>();
                            JSONArray ja = crow.getJSONArray("ref");
                            for (int idx = 0; idx < ja.length(); idx++) {
                                final String reference = ja.getString(idx);
                                if (reference.length() > 0) {
                                    references.add(ja.getString(idx));
                                }
                            }
                            ExcelUtils.setCellValue(accountRow, cIndex.get() + 3,
                                    references.stream().distinct().collect(Collectors.joining(", ")), vs);
                        }
                    }
                    cIndex.set(cIndex.get() + 2);
                };
                process.accept("gastos");
                // Example: three accounts with no negative detail advance 3 rows; negative detail
                // with one account also advances 3.
                rowNumber += Math.max(deltaRow, countCuentas.get());
            }
            // The totals rows sit two and three rows below the data, and the cash-flow sum runs
            // over column 5 from row 6 to rowNumber minus the last payment's account count.
            row0 = ExcelUtils.createRow(sheet1, rowNumber + 2);
            ExcelUtils.setCellValue(row0, 8, "Total Flujo de Efectivo", labelStyle);
            ExcelUtils.setCellFormula(row0, 10,
                    "SUM(" + ExcelUtils.rangeReference(6, 5, rowNumber - countCuentas.get(), 5) + ")", moneyStyle);
            row0 = ExcelUtils.createRow(sheet1, rowNumber + 3);
            ExcelUtils.setCellValue(row0, 8, "Total Contabilidad", labelStyle);
            // Sums column 11 (the posting's Monto) over every data row, from row 6 to rowNumber - 1.
            ExcelUtils.setCellFormula(row0, 10,
                    "SUM(" + ExcelUtils.rangeReference(6, 11, rowNumber - 1, 11) + ")", moneyStyle);
        }

        // Guardar el libro y abrir el archivo Excel automáticamente
        GuiUtils.openFile(ExcelUtils.saveWorkbook(workbook, tempFile));
    }

    /**
     * IVA variant of exportPagos: each row shows IVA plus additional IVA and compares it with the
     * voucher's IVA total, listing one row per IVA account.
     */
    private void buildExcelReport(boolean divEmisor) {
        final int selectedYear = ((NamedObject) yearCombo.getSelectedItem()).getId();
        if (selectedYear == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los años");
        }
        final Date[] dateRange = CofacUtils.getDateRange(yearCombo, periodCombo);

        // divEmisor is passed directly to the report service.
        final JSONObject resp = getService().reportePagosContabilidad(dateRange[0], dateRange[1], divEmisor);

        final Map banksTaxesInfo = TaxHelper.parseTaxesFromJson(getConfig().getValue("__229__"));

        File file;
        try {
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        final Workbook workbook = ExcelHelper.createWorkbook(file);

        final IndexedColorMap indexedColorMap = ExcelHelper.createColorMap(workbook);

        final Font normalFont = ExcelHelper.createFont(workbook, null, 10, false, false);
        final Font normalColorFont = ExcelHelper.createFont(workbook, null, 10, false, false, IndexedColors.RED.getIndex());
        final Font noApliColorFont = ExcelHelper.createFont(workbook, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        final Font noDeducColorFont = ExcelHelper.createFont(workbook, null, 10, false, false, IndexedColors.PINK.getIndex());
        final Font boldFont = ExcelHelper.createFont(workbook, null, 10, true, false);

        // Normal styles
        final CellStyle normalStyle = workbook.createCellStyle();
        normalStyle.setFont(normalFont);
        final CellStyle normalColorStyle = workbook.createCellStyle();
        normalColorStyle.setFont(normalColorFont);
        final CellStyle noApliColorStyle = workbook.createCellStyle();
        noApliColorStyle.setFont(noApliColorFont);
        final CellStyle noDeducColorStyle = workbook.createCellStyle();
        noDeducColorStyle.setFont(noDeducColorFont);
        final CellStyle centeredNormalStyle = workbook.createCellStyle();
        centeredNormalStyle.setFont(normalFont);
        centeredNormalStyle.setAlignment(HorizontalAlignment.CENTER);
        // Bold headers styles
        final CellStyle boldStyle = workbook.createCellStyle();
        boldStyle.setFont(boldFont);
        final CellStyle centeredBoldStyle = workbook.createCellStyle();
        centeredBoldStyle.setFont(boldFont);
        centeredBoldStyle.setAlignment(HorizontalAlignment.CENTER);
        final CellStyle payoCellStyle = workbook.createCellStyle();
        payoCellStyle.setFont(boldFont);
        payoCellStyle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) payoCellStyle).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), indexedColorMap));
        payoCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        final CellStyle polizaCellStyle = workbook.createCellStyle();
        polizaCellStyle.setFont(boldFont);
        polizaCellStyle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) polizaCellStyle).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), indexedColorMap));
        polizaCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // Formatted style
        final CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setFont(normalFont);
        dateStyle.setDataFormat((short) 14);
        final CellStyle integerStyle = workbook.createCellStyle();
        integerStyle.setFont(normalFont);
        integerStyle.setDataFormat((short) 1);
        final CellStyle currencyStyle = workbook.createCellStyle();
        currencyStyle.setFont(normalFont);
        currencyStyle.setDataFormat((short) 4);
        final CellStyle normRedCurrStyle = workbook.createCellStyle();
        normRedCurrStyle.setFont(normalColorFont);
        normRedCurrStyle.setDataFormat((short) 4);
        final CellStyle noApliColorCurrStyle = workbook.createCellStyle();
        noApliColorCurrStyle.setFont(noApliColorFont);
        noApliColorCurrStyle.setDataFormat((short) 4);
        final CellStyle noDeducColorCurrStyle = workbook.createCellStyle();
        noDeducColorCurrStyle.setFont(noDeducColorFont);
        noDeducColorCurrStyle.setDataFormat((short) 4);

        final Sheet sheet = ExcelHelper.createSheet(workbook, "Hoja 1");
        Row row = ExcelHelper.createRow(sheet, 0);
        ExcelHelper.setCell(row, 1, "Empresa", boldStyle);
        ExcelHelper.setCell(row, 2, resp.getString("empresa"), normalStyle);

        ExcelHelper.setCell(row, 5, "Año", boldStyle);
        ExcelHelper.setCell(row, 6, selectedYear, normalStyle);

        row = ExcelHelper.createRow(sheet, 1);
        ExcelHelper.setCell(row, 1, "RFC", boldStyle);
        ExcelHelper.setCell(row, 2, resp.getString("rfc"), normalStyle);

        ExcelHelper.setCell(row, 5, "Periodo", boldStyle);
        ExcelHelper.setCell(row, 6, ((NamedObject) periodCombo.getSelectedItem()).getName(), normalStyle);

        row = ExcelHelper.createRow(sheet, 4);
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.cellRange(4, 0, 4, 6)));
        sheet.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.cellRange(4, 7, 4, 14)));
        ExcelHelper.setCell(row, 0, "Información del Egreso", payoCellStyle);
        ExcelHelper.setCell(row, 7, "Información de la Póliza", polizaCellStyle);

        final AtomicInteger col = new AtomicInteger(0);
        row = ExcelHelper.createRow(sheet, 5);

        ExcelHelper.setCell(row, col.getAndIncrement(), "Beneficiario", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Deducible", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Fecha", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Forma de Pago", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Concepto", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Importe IVA", payoCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Moneda", payoCellStyle);

        ExcelHelper.setCell(row, col.getAndIncrement(), "Ejercicio", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Periodo", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Número", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Fecha", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Monto", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Cuenta", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Nombre", polizaCellStyle);
        ExcelHelper.setCell(row, col.getAndIncrement(), "Referencia", polizaCellStyle);

        final JSONArray ja = resp.getJSONArray("pagos-contabilidad");
        final int len = ja.length();
        int rowIndx = 5 + 1;

        final AtomicInteger maxAccounts = new AtomicInteger(0);
        for (int i = 0; i < len; i++) {
            final JSONObject jo = ja.getJSONObject(i);
            final int beginIndex = rowIndx;
            row = ExcelHelper.createRow(sheet, beginIndex);

            col.set(0);
            maxAccounts.set(0);

            final ImpuestosDesglose tax = new ImpuestosDesglose(jo.getString("impuestosMxn"), banksTaxesInfo);

            // The IVA amount is the breakdown's IVA plus its additional IVA.
            final BigDecimal taxTotal = NumberHelper.sumAmounts(tax.importeIva, new BigDecimal[]{tax.importeIvaAdicional});

            // Only posted payments with an IVA section provide the comparison total; others
            // compare against zero.
            final BigDecimal pagoTotalTaxes = jo.has("pEjercicio") && jo.has("iva")
                    ? jo.getJSONObject("iva").getBigDecimal("total") : NumericUtils.ZERO;

            final CellStyle contentstyle;
            final CellStyle contentCurstyle;
            // Same color rules as exportPagos: orange for No Aplica, pink for No Deducible, red
            // when the IVA differs from the voucher.
            if ("No Aplica".equals(jo.optString("deducible"))) {
                contentstyle = noApliColorStyle;
                contentCurstyle = noApliColorCurrStyle;
            } else if ("No Deducible".equals(jo.optString("deducible"))) {
                contentstyle = noDeducColorStyle;
                contentCurstyle = noDeducColorCurrStyle;
            } else if (NumericUtils.ne(taxTotal, pagoTotalTaxes)) {
                contentstyle = normalColorStyle;
                contentCurstyle = normRedCurrStyle;
            } else {
                contentstyle = normalStyle;
                contentCurstyle = currencyStyle;
            }

            ExcelHelper.setCell(row, col.getAndIncrement(), jo.optString("beneficiario"), normalStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), jo.optString("deducible"), normalStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, jo.getString("fecha")), dateStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), jo.getString("formaPago"), normalStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), jo.getString("concepto"), normalStyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), taxTotal, contentCurstyle);
            ExcelHelper.setCell(row, col.getAndIncrement(), jo.optString("moneda"), normalStyle);

            // Unposted payments use one row; posted ones also fill the voucher columns and account
            // rows.
            if (!jo.has("pEjercicio")) {
                rowIndx++;
            } else {
                ExcelHelper.setCell(row, col.getAndIncrement(), jo.getInt("pEjercicio"), integerStyle);
                ExcelHelper.setCell(row, col.getAndIncrement(), jo.getInt("pPeriodo"), integerStyle);
                ExcelHelper.setCell(row, col.getAndIncrement(), jo.getInt("pNumero"), integerStyle);
                ExcelHelper.setCell(row, col.getAndIncrement(), FormatUtils.parse(FormatUtils.SimpleDateFormat, jo.getString("pFecha")), dateStyle);
                // One row per account of the tax, starting at the payment's row
                ((Consumer<String>) ui -> {
                    if (jo.has(ui)) {
                        final JSONObject jso = jo.getJSONObject(ui).getJSONObject("cuentas");
                        maxAccounts.set(Math.max(maxAccounts.get(), jso.length()));
                        int accIndx = 0;
                        for (final String keyAcc : jso.keySet()) {
                            final JSONObject acc = jso.getJSONObject(keyAcc);
                            final Row accRow = ExcelHelper.createRow(sheet, beginIndex + (accIndx++));
                            ExcelHelper.setCell(accRow, col.get(), acc.getBigDecimal("monto"), contentCurstyle);
                            ExcelHelper.setCell(accRow, col.get() + 1, keyAcc, contentstyle);
                            ExcelHelper.setCell(accRow, col.get() + 2, acc.getString("nombre"), contentstyle);
                            final List<String> lista = new ArrayList<>();
                            final JSONArray refer = acc.getJSONArray("ref");
                            for (int indx = 0; indx < refer.length(); indx++) {
                                if (refer.getString(indx).length() > 0) {
                                    lista.add(refer.getString(indx));
                                }
                            }
                            ExcelHelper.setCell(accRow, col.get() + 3, lista.stream().distinct().collect(Collectors.joining(", ")), contentstyle);
                        }
                    }
                    col.set(col.get() + 2);
                }).accept("iva");
                // Posted payments advance at least one row, or as many as IVA accounts.
                rowIndx += Math.max(maxAccounts.get(), 1);
            }
        }

        // Totals go two and three rows below the data; the cash-flow sum ends at the row index
        // minus the last payment's account count.
        row = ExcelHelper.createRow(sheet, rowIndx + 2);
        ExcelHelper.setCell(row, 8, "Total Flujo de Efectivo", boldStyle);
        ExcelHelper.setFormula(row, 10, "SUM(" + ExcelHelper.cellRange(6, 5, rowIndx - maxAccounts.get(), 5) + ")", currencyStyle);

        row = ExcelHelper.createRow(sheet, rowIndx + 3);
        ExcelHelper.setCell(row, 8, "Total Contabilidad", boldStyle);
        ExcelHelper.setFormula(row, 10, "SUM(" + ExcelHelper.cellRange(6, 11, rowIndx - 1, 11) + ")", currencyStyle);

        final File theFile = ExcelHelper.saveWorkbook(workbook, file);
        GuiUtils.openFile(theFile);
    }
}
