/*
 * Lists the recorded outgoing payments (PagoRealizadoDto) in a paged, filterable table and does
 * the work on them: capture, clone, edit, bulk edit and delete, linking received payment CFDIs,
 * opening or printing XML and PDF, building expense pólizas (one at a time, in the background, or
 * one unified póliza over several payments), and exporting Excel reports. Rows load through
 * getFilters, countPojos and loadPojos, which add the year, period and status combos to the
 * inherited search filters. After a dialog saves, the payment is read again by id and replaced in
 * the table model. cachedRfc, monedas and pagoState are caches on the panel, each filled on first
 * use.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.facade.reports.ComprobanteReportData;
import com.belnovio.cofac.jobs.JasperReportService;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog2;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.filter.ComboFilterProperty;
import com.belnovio.common.swing.filter.IntegerFilterProperty;
import com.belnovio.common.swing.filter.TextFilterProperty;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.LabelWithValueHeaderLabel;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoTableModel;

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
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import javax.swing.JOptionPane;
import javax.swing.JTable;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.util.Assert;
import com.belnovio.cofac.Con.Polizas.actions.PolizaFormPanel;
import com.belnovio.cofac.Con.Polizas.actions.PolizaDetailPanel;
import com.belnovio.cofac.Con.Polizas.actions.TipoPoliza;
import com.belnovio.cofac.Con.discount.AsociarPagoRealizadoDialog;
import com.belnovio.cofac.Con.discount.SaldosCuentaBancariaDialog;
import com.belnovio.cofac.dialogs.EmittedLinesDialog;
import com.belnovio.cofac.dialogs.PartidasDialog;
import com.belnovio.cofac.util2.PolizaPrinter;
import com.belnovio.cofac.Con.Polizas.actions.DepreciationType;
import com.belnovio.cofac.Con.Polizas.actions.ExpenseDialog;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.Con.discount.BulkEditPaymentsDialog;
import com.belnovio.cofac.Con.discount.CapturarPagoDialog;
import com.belnovio.cofac.Con.discount.CompletionLevel;
import com.belnovio.cofac.Con.discount.PagoMultipleDialog;
import com.belnovio.cofac.Con.discount.PaymentCaptureDialog;
import com.belnovio.cofac.Con.discount.PayrollPaymentDialog;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaXdata;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import java.math.BigDecimal;
import org.apache.commons.collections.map.HashedMap;
import org.json.JSONObject;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PolizaUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import java.time.LocalDate;
import org.apache.commons.lang3.StringUtils;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.util2.ExcelHelper;
import java.io.File;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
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
import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.in;
import static com.belnovio.common.querier.FilterFactory.isNull;
import static com.belnovio.common.querier.FilterFactory.or;
import static com.belnovio.common.querier.Order.asc;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.FormatUtils.TwoDigitsFormat;
import static com.belnovio.common.util.LocalDateUtils.StringMonthFormat;
import static com.belnovio.common.util.LocalDateUtils.toLocalDate;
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
import static com.belnovio.common.util.NumericUtils.lteZero;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaNominaXdata;
import java.awt.Window;
import org.apache.commons.lang3.tuple.MutablePair;
import com.belnovio.cofac.dialogs.NamedObjectSelectorDialog;

/**
 * The panel is also its own PropertyChangeListener, so every property event it receives resets the
 * listing. Most work methods are final and package-private. They act on the rows currently
 * selected in the table, so they expect a selection to exist.
 */
public class EgresosRealizadosPanel extends PojoPagedPanel<PagoRealizadoDto> implements PropertyChangeListener {
            
    public EgresosRealizadosPanel() {        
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
     * The year, period and status selectors stay null until createButtonPanel runs. getFilters and
     * the three report exports cast their selected items to NamedObject, so those paths need the
     * button panel built first.
     */
    protected JComboBox yearCombo;
    protected JComboBox periodCombo;
    protected JComboBox statusCombo;
    MonedaDto moneda;
    /**
     * The currency list for CapturarPagoDialog. The company service loads it the first time
     * onDoubleClick needs it, and it is then reused for the panel's lifetime without being
     * refreshed.
     */
    List<MonedaDto> monedas;

    /**
     * Builds the toolbar: the three selector combos with their labels above them, then the action
     * buttons, then the navigator toggle pushed to the right edge. The status combo ids drive
     * getFilters: 0 adds nothing, 1 keeps payments without a póliza, and 2 keeps payments without
     * an emitter bank account.
     */
    @Override
    protected JPanel createButtonPanel(JPanel panel) {        
        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();
        statusCombo = GuiUtils.createAutocompletionComboBox();
        
        FormUtils.fillYears(yearCombo, true);
        FormUtils.fillMonthPeriods(periodCombo, true);
        statusCombo.addItem(new NamedObject(0, "Todas"));
        statusCombo.addItem(new NamedObject(1, "Por Contabilizar"));
        statusCombo.addItem(new NamedObject(2, "Sin Cuenta Emisor"));
        // Index 0 is preselected so that getFilters has a non-null status item to cast on the
        // first load.
        statusCombo.setSelectedIndex(0);

        JPanel pnl = new JPanel(new MigLayout("insets 0"));
        pnl.add(GuiUtils.createBoldLabel("Año"));
        pnl.add(GuiUtils.createBoldLabel("Periodo"));
        // The "wrap" after the third label starts a new MigLayout row, which places each combo
        // under its label.
        pnl.add(GuiUtils.createBoldLabel("Status"), "wrap");
        pnl.add(yearCombo);
        pnl.add(periodCombo);
        pnl.add(statusCombo);

        JPanel p = new JPanel(new MigLayout("insets 0"));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new ResetAction(this))));
        p.add(new JSeparator(JSeparator.VERTICAL), "growy");
        p.add(pnl);
        p.add(new JSeparator(JSeparator.VERTICAL), "growy");
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new CompanyObservingAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new ClonePaymentAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new OpenOrBatchAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new DeleteAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new AccountingMenuAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new AssociatePaymentAction(this))));
        p.add(new JSeparator(JSeparator.VERTICAL), "growy");
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new XmlAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new PdfDropDownAction(this))));
        // An empty label that takes 100% of the width absorbs the free space, so the navigator
        // toggle added next sits at the far right.
        p.add(new JLabel(), "width 100%");
        // The content component is cast to JSplitPane, so this panel's content must be a split
        // pane. The action receives it together with the table panel and the search panel.
        p.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getTablePanel(), getSearchPanel()))));
        // One listener instance is shared by the three combos. It is registered only after they
        // are filled and preselected, so populating them does not fire it.
        PagoResetListener prl = new PagoResetListener(this);
        yearCombo.addItemListener(prl);
        periodCombo.addItemListener(prl);
        statusCombo.addItemListener(prl);       
        return p;
    }

    /**
     * Puts the report and accounting buttons on a fresh panel and hands that panel to the
     * superclass, which builds the paging panel around it.
     */
    @Override
    protected JPanel createPagingPanel(JPanel panel) {
        JPanel p = new JPanel(new MigLayout("insets 0"));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new PartidasAction2(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new CaptureBalancesAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarPagosMenuAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new IsrAuditDropDownAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new IvaAuditDropDownAction(this))));
        return super.createPagingPanel(p);
    } 
    
    /**
     * Each ColumnBuilder binds a PagoRealizadoDto property to a header and a tooltip.
     * setExportFields names the query columns the same data comes from, using the aliases e, ben,
     * emi, rec, pa, pol, ing and egr. The filter properties in createFilters use these same
     * aliases.
     */
    @Override
    protected PojoTable createTable() {
        List<ColumnBuilder> columns = new ArrayList<>();
        
        columns.add(new ColumnBuilder("tipoDocumento", "TD", "Tipo de documento al que hace referencia el pago").setExportFields("e.tipodocumento"));        
        columns.add(new ColumnBuilder("beneficiarioNombre", "Beneficiario", "Nombre del beneficiario").setExportFields("ben.nombre"));
        columns.add(new ColumnBuilder("beneficiarioRfc", "RFC", "RFC del beneficiario").setExportFields("ben.rfc"));
        columns.add(new ColumnBuilder("concepto", "Concepto", "Descripción del concepto de la cuenta por pagar").setExportFields("e.concepto"));
        columns.add(new ColumnBuilder("aplicaPara", "Aplica Para", "Indica el régimen fiscal al que aplica el pago para impuestos").setExportFields("e.aplicapara"));
        columns.add(new ColumnBuilder("deducible", "Deducible", "Indica si este pago se acumula para impuestos").setExportFields("e.deducible"));
                
        columns.add(new ColumnBuilder("fechaPago", "Fecha Pago", "Fecha cuando se le pagó al beneficiario", CellRendererFactory.of(FormatUtils.SimpleDateFormat)).setExportFields("e.fechapago"));
        // Two export fields are listed because the CFDI date can come from either the ing source
        // or the egr source, depending on which one the payment is tied to.
        columns.add(new ColumnBuilder("cfdiFechaExpedicion", "Exp", "Fecha de expedición del CFDI que ampara el pago o devolución directa", CellRendererFactory.of(FormatUtils.SimpleDateFormat)).setExportFields("ing.fechaexpedicion", "egr.fechaexpedicion"));
        columns.add(new ColumnBuilder("formaPago", "Forma Pago", "Forma en que el cliente realizó el pago").setExportFields("e.formapago"));
        columns.add(new ColumnBuilder("numeroOperacion", "No. Operación", "Número de referencia, de cheque o cualquier otra referencia").setExportFields("e.numerooperacion"));
        columns.add(new ColumnBuilder("monto", "Monto", "Monto total pagado", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.monto"));        
        columns.add(new ColumnBuilder("moneda", "Moneda", "Moneda en que el cliente realizó el pago").setExportFields("e.moneda"));
        columns.add(new ColumnBuilder("tipoCambio", "T.C.", "Tipo de cambio de la moneda si es extranjera", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setExportFields("e.tipocambio"));
        
        columns.add(new ColumnBuilder("cuentaEmisorCuenta", "Cuenta Emisor", "Cuenta bancaria de la empresa").setExportFields("emi.cuenta"));
        columns.add(new ColumnBuilder("cuentaReceptorCuenta", "Cuenta Receptor", "Cuenta bancaria del beneficiario").setExportFields("rec.cuenta"));
        
        columns.add(new ColumnBuilder("recibidoSerieFolio", "CFDI Pago", "Indica la serie y folio del CFDI de pago emitido por el acreedor o proveedor").setExportFields("pa.serie", "pa.folio"));
        columns.add(new ColumnBuilder("comentarios", "Comentarios").setExportFields("e.comentarios"));
        columns.add(new ColumnBuilder("poliza", "Póliza", "Indica la póliza de egreso para este pago/devolución").setExportFields("pol.ejercicio", "pol.periodo", "pol.numero"));    
        
        PojoTable table = new PojoTable(PagoRealizadoDto.class, columns.toArray(new PojoColumn[columns.size()]), false, true);
        // Counting tipoDocumento as 0, index 6 is fechaPago, so rows start sorted by payment date
        // with the newest first. Inserting or removing a column before it changes which column
        // this sorts.
        table.getPojoModel().addSort(6, PojoTableModel.SORT_DIR.DESC);
        
        // total monto de seleccion
        LabelWithValueHeaderLabel l = new LabelWithValueHeaderLabel("Monto Seleccionado:", "0");
        table.addHeaderLabel(l);
        // The listener gets both the panel and the header label and is called on every selection
        // change. The label shows "0" until the listener first updates it.
        table.getSelectionModel().addListSelectionListener(new TotalMontoSelectionListener(this, l)); 
        
        // The colorer receives four colours: the look-and-feel background (bkColor), a fixed
        // alternate colour (altColor), a fixed highlight colour (yellow) and the look-and-feel
        // foreground (defColor).
        Color yellow = new Color(0xffff99);
        Color defColor = UIManager.getColor("Table.foreground");
        Color bkColor = UIManager.getColor("Table.background");
        Color altColor = new Color(230, 230, 255);        
        table.setCellColorer(new PagoRealizadoColorer(this, table, bkColor, altColor, yellow, defColor));           
        return table;
    }
    
    /**
     * This flag is read and written only through the two final accessors below. No method in this
     * class checks it itself.
     */
    boolean loaded;
    
    final boolean isLoaded() {
        return loaded;
    }
    
    final void setLoaded(boolean b) {
        this.loaded = b;
    }

    /**
     * Null means the value has not been read yet. The edit dialogs in onDoubleClick, editPagos and
     * the CfdiEmitido/CfdiRecibido branches receive it through getCachedRfc, while onAdd and
     * clonePago pass getRfcEmpresa() instead.
     */
    String cachedRfc;
        
    @Override
    protected void reloadData() {
        // Clearing the cached value makes the next getCachedRfc read the config again, so each
        // reload sees a current value.
        cachedRfc = null;
        super.reloadData();
    }
    
    /**
     * Builds the search-panel filters. Each property names the query column it filters on. The TD
     * combo offers the document-type strings that onDoubleClick and findCfdiPartidas branch on.
     * The póliza-number filter is added only when the session license includes accounting.
     */
    @Override
    protected List<FilterPropertyWrapper> createFilters() {
        List<FilterPropertyWrapper> filters = new ArrayList<>();                
        // filtros comunes
        Object[] typesFilter = {"CxP", "CfdiRecibido", "CfdisRecibidos", "Factoraje", "CfdiEmitido", "Nomina", "Ninguno", "Depreciacion", "DedInmediata", "DedInmediataAct"};
        filters.add(new FilterPropertyWrapper("TD", new ComboFilterProperty("e.tipodocumento", this, typesFilter)));
        filters.add(new FilterPropertyWrapper("Beneficiario", new TextFilterProperty("ben.nombre", this)));
        filters.add(new FilterPropertyWrapper("RFC", new TextFilterProperty("ben.rfc", this)));
        filters.add(new FilterPropertyWrapper("Concepto", new TextFilterProperty("e.concepto", this)));
        filters.add(new FilterPropertyWrapper("Aplica Para", new TextFilterProperty("e.aplicapara", this)));
        filters.add(new FilterPropertyWrapper("Deducible", new TextFilterProperty("e.deducible", this)));
        filters.add(new FilterPropertyWrapper("Forma de Pago", new TextFilterProperty("e.formapago", this)));
        // Besides the displayed account column, this filter also gets the key column
        // e.cuentaemisor_id, the same column that status option 2 tests for null.
        filters.add(new FilterPropertyWrapper("Cuenta Emisor", new TextFilterProperty("emi.cuenta", this, "e.cuentaemisor_id")));
        filters.add(new FilterPropertyWrapper("CFDI Pago Serie", new TextFilterProperty("pa.serie", this)));
        filters.add(new FilterPropertyWrapper("CFDI Pago Folio", new TextFilterProperty("pa.folio", this)));
        filters.add(new FilterPropertyWrapper("Comentarios", new TextFilterProperty("e.comentarios", this)));   
        
        if (getSession().getLicense().isContabilidad()) {            
            filters.add(new FilterPropertyWrapper("No. de Póliza", new IntegerFilterProperty("pol.numero", this)));        
        }
        return filters;
    }
    
    /**
     * Resets the panel on any property change event, whatever property or value the event carries.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        reset();
    }
    
    /**
     * Combines the inherited search filters with the date and status selectors. Example: status 1
     * (Por Contabilizar) appends e.poliza_id IS NULL to the search and date filters, so only
     * payments without a póliza are counted and loaded.
     */
    @Override
    protected List<Filter> getFilters() {
        List<Filter> filters = super.getFilters();
        // The superclass may return null, and a new list keeps the additions below from failing.
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // construir filtro por mes/año
        CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(yearCombo, periodCombo, "e.fechapago"));        
        // filtro adicional
        NamedObject no = (NamedObject) statusCombo.getSelectedItem();
        // Id 0 ("Todas") adds no condition, and so would any id other than 1 or 2.
        if (no.getId() > 0) {
            if (no.getId() == 1) {
                filters.add(FilterFactory.isNull("e.poliza_id"));    
            } else if (no.getId() == 2) {
                filters.add(FilterFactory.isNull("e.cuentaemisor_id"));    
            }
        }                
        return filters;
    }

    @Override
    protected int countPojos(List<Filter> filters) {
        return getCatalogoDao().countPagosRealizados(filters);
    }

    @Override
    protected List<PagoRealizadoDto> loadPojos(List<Filter> filters, List<Order> orders, int firstRow, int capPage) {
        // Arguments go to the DAO as capPage and then firstRow, the reverse of this method's own
        // parameter order.
        return getCatalogoDao().findPagosRealizados(filters, orders, capPage, firstRow);
    }
        
    /**
     * Calls getCachedRfc only for its side effect of filling cachedRfc, then returns the inherited
     * list unchanged. Every caller of getAccountingItems in this class therefore also fills the
     * cache.
     */
    @Override
    protected List<String> getAccountingItems() {        
        getCachedRfc();
        return super.getAccountingItems();        
    }
    
    /**
     * Reads the company RFC ("__004__" config value) at most once between reloads and keeps it in
     * cachedRfc.
     */
    private String getCachedRfc() {
        if (cachedRfc == null) {
            cachedRfc = getCatalogoDao().nombrePorClave("__004__");
        }
        return cachedRfc;
    }
    
    /**
     * Opens the capture dialog on a blank payment with defaults: beneficiary 0, the current date,
     * cash as the form of payment, MXN and amount zero. On save, the stored payment is read back
     * by the id the dialog reports and inserted at the top of the table, so the row shows database
     * values rather than the edited DTO.
     */
    @Override
    protected void onAdd() {
        PaymentCaptureDialog2 dialog = new PaymentCaptureDialog2(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getRfcEmpresa(), getAccountingItems());
        PagoRealizadoDto dto = new PagoRealizadoDto();
        dto.setBeneficiarioId(0);
        dto.setConcepto(null);
        // aplicaPara is preset only when exactly one accounting item exists. Example: a single
        // "Actividad Empresarial" item presets that value, while zero or two or more items leave
        // it null.
        String aplicaPara = getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null;
        dto.setAplicaPara(aplicaPara);
        dto.setDeducible(null);
        dto.setFechaPago(new Date());
        dto.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
        dto.setMoneda("MXN");
        dto.setTipoCambio(null);
        dto.setNumeroOperacion(null);
        dto.setMonto(NumericUtils.ZERO);
        
        if (dialog.loadPayment(dto)) {
            // agregar a la tabla
            PagoRealizadoDto payment = getCatalogoDao().findPagoRealizado(FilterBuilders.byId(dialog.getPaymentId()));
            getTable().getPojoModel().insertPojo(payment, 0); 
        }
    }    
    
    /**
     * Copies the selected payment and zeroes its id, so the capture dialog treats it as a new
     * record. On save, the stored copy is inserted at row 0 and selected.
     */
    final void clonePago() {
        // clonacion por copia
        PagoRealizadoDto dto = DtoCopier.copyPagoRealizado(getSelectedDto());
        dto.setId(0);        
        PaymentCaptureDialog2 dialog = new PaymentCaptureDialog2(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getRfcEmpresa(), getAccountingItems());
        if (dialog.loadPayment(dto)) {
            // agregar a la tabla
            PagoRealizadoDto payment = getCatalogoDao().findPagoRealizado(FilterBuilders.byId(dialog.getPaymentId()));
            getTable().getPojoModel().insertPojo(payment, 0); 
            getTable().setRowSelectionInterval(0, 0);
        }
    }    



	/**
	 * Opens the accounting form on the selected payment's existing póliza. Along with the póliza
	 * and its movements, it loads the póliza keys in natural order, the active accounts ordered by
	 * account number, and the CFDI lines of every payment linked to the same póliza, so a unified
	 * póliza shows all its documents. When the form saves, the row is refreshed and reselected at
	 * its old index.
	 */
	final void editPoliza() {
		PagoRealizadoDto pago = getSelectedDto();
		int selectedRow = getTable().getSelectedRow();
		// Configuration key "__031__" supplies the consecutive type handed to the form.
		// createPolizaUnificada requires this value to be "Ejercicio" or "Periodo".
		String tipoConsecutivo = getQueryService()
				.nombrePorClave("__031__");

		PolizaDto polizaPago = getQueryService()
				.findPoliza(FilterBuilders.byId(pago.getPolizaId()));
		List items = getQueryService()
				.listMovimientosPoliza(pago.getPolizaId());
		// This is the normalised currency code. Any value other than "MXN" adds the currency and
		// the exchange rate to the form title below.
		String currencyCode = CfdiReportUtils.currencyOrMxn(pago.getMoneda(), pago.getTipoCambio());
		List conceptosContables = getQueryService().listClavesPoliza();
		Collections.sort(conceptosContables, new NaturalOrderComparator());
		List pagos = getQueryService()
				.findCuentasContables(CollectionUtils.toList(
						FilterFactory.eq("e.inactiva", Boolean.FALSE)),
						CollectionUtils.toList(Order.asc("e.cuenta")),
						-1, -1);

		// Finds every payment whose e.poliza_id equals this payment's póliza, then their CFDI
		// lines. findCfdiPartidas throws if those payments mix emitted and received CFDIs.
		List<? extends CfdiPartidaDto> ventasAsociadosPago = findCfdiPartidas(
				getQueryService()
						.findPagosRealizados(FilterBuilders.eq("e.poliza_id", Integer.valueOf(pago.getPolizaId())),
								null, -1, -1));
		PolizaFormPanel panel
				= new PolizaFormPanel(getWindow(), getCompanyService(),
				getQueryService(), getRecordService(),
				getSessionContext(),
				tipoConsecutivo,
				conceptosContables,
				pagos,
				getAccountingItems(),
				ventasAsociadosPago);
		panel.setTitle("Edición de Póliza de Ingreso para " + pago.getConcepto());
		if ("MXN".equals(currencyCode)) {
			panel.setFormTitle("Beneficiario: " + pago.getBeneficiarioNombre());
		} else {
			panel.setFormTitle("Beneficiario: "
					+ pago.getBeneficiarioNombre()
					+ " (Moneda: "
					+ currencyCode
					+ ", TC: "
					+ FormatUtils.MillionFormatSixDigits.format(pago.getTipoCambio())
					+ ")");
		}

		if (panel.loadPoliza(TipoPoliza.Pago, pago.getId(), polizaPago, items)) {
			PagoRealizadoDto dto
					= getQueryService()
					.findPagoRealizado(FilterBuilders.byId(pago.getId()));
			getTable().getPojoModel()
					.updatePojo(dto);
			// Clearing the selection first makes the following setRowSelectionInterval notify
			// selection listeners again, even though the same row is selected as before.
			getTable().clearSelection();
			getTable().setRowSelectionInterval(selectedRow, selectedRow);
		}
	}

	/**
	 * Shows the selected payment's póliza read-only in a non-modal window, together with the CFDI
	 * lines of all payments that share that póliza. The table is not touched.
	 */
	final void showPoliza() {
		PagoRealizadoDto pago = getSelectedDto();
		PolizaDto polizaPago = getQueryService().findPoliza(CollectionUtils.toList(
				FilterFactory.eq("e.id", pago.getPolizaId())));
		List<? extends CfdiPartidaDto> ventasAsociadosPago
				= findCfdiPartidas(
				getQueryService()
						.findPagosRealizados(FilterBuilders.eq("e.poliza_id", Integer.valueOf(pago.getPolizaId())),
								null, -1, -1));
		PolizaDetailPanel panel
				= new PolizaDetailPanel(getWindow(), getQueryService(), getRecordService(), ventasAsociadosPago);
		panel.setModal(false);
		panel.setTitle("Ver Póliza");
		panel.setFormTitle("Ver Póliza Contable");
		panel.setFormDescription("Póliza del periodo");
		panel.loadPoliza(polizaPago);
	}

	/**
	 * After confirmation, calls cancelStatusEjercicio once for each distinct póliza id among the
	 * selected payments. It then clears the póliza link on the in-memory rows, so the table shows
	 * them unposted without reloading from the database.
	 */
	final void deletePolizas() {
		List<PagoRealizadoDto> pagos = getSelectedDtos();

		if (JOptionPane.showConfirmDialog(
				getWindow(),
				"¿Desea eliminar las pólizas de egreso seleccionadas?",
				"Confirmación",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE)
				!= JOptionPane.OK_OPTION) {
			return;
		}
		// A unified póliza shared by several selected payments is deleted once.
		Set<Integer> deleted = new HashSet<>();
		// Example: three selected rows on unified póliza 42 plus one row on póliza 57 produce two
		// service calls, one for 42 and one for 57.
		for (PagoRealizadoDto pago : pagos) {
			if (deleted.add(pago.getPolizaId()))
				getRecordService()
						.cancelStatusEjercicio(pago.getPolizaId());
			// Only the DTOs in the table model change here. SwingHelper then reselects the same
			// rows.
			pago.setPolizaId(0);
			pago.setPoliza(null);
		}
		SwingHelper.reselectSelectedRows((JTable) getTable());
	}

	/**
	 * Collects the póliza id of every selected row in table order, keeping duplicates. It either
	 * sends the ids to PolizaPrinter or opens the ComprobanteReportData report with them. In both
	 * paths the signatures flag is false.
	 */
	final void printOrShowPolizas(boolean imprimir) {
		List<Integer> polizasIds = getSelectedDtos().stream().map(dto -> dto.getPolizaId()).collect(Collectors.toList());
		if (imprimir) {
			PolizaPrinter.printPolizas(getWindow(), getBean(JasperReportService.class), polizasIds, false);
		} else {
			Map<String, Object> parameters = new HashMap();
			parameters.put("opcion", new Integer(1));
			parameters.put("ids", polizasIds);
			parameters.put("conFirmas", Boolean.FALSE);
			getBean(JasperReportService.class).showAwt(ComprobanteReportData.class, parameters);
		}
	}

	/**
	 * When the payment has no linked received CFDI (recibidoId 0), it offers the same
	 * beneficiary's unlinked receipt-type payment records dated on the payment's day, and reloads
	 * the row if the dialog links one. When a link exists, it asks for confirmation, removes the
	 * link through cancelPagoRealizado and reloads the row.
	 */
	final void toggleCfdiAsociacion() {
		int selected = getTable().getSelectedRow();
		PagoRealizadoDto pago = getSelectedDto();
		if (pago.getRecibidoId() == 0) {
			Calendar calendar = DateUtils.getCalendar();

			calendar.setTime(DateUtils.trimDate(pago.getFechaPago()));

			// Retrieve the first date time for intended day
			Date fromDate = calendar.getTime();
			// trimDate drops the time of day, and adding one day and then subtracting one
			// millisecond gives the last instant of that day. Example: a payment at 15:30 produces
			// a window from 00:00:00.000 to 23:59:59.999 of the same date.
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			calendar.add(Calendar.MILLISECOND, -1);
			Date toDate = calendar.getTime();

			// A candidate must have the beneficiary as egr.persona_id, fall inside the day window
			// and have no e.pagorealizado_id yet. Candidates are ordered by payment date.
			List openedCfdis = getQueryService()
					.findPagosEgreso(CollectionUtils.toList(
							FilterFactory.eq("egr.persona_id", Integer.valueOf(pago.getBeneficiarioId())),
							FilterFactory.bw("e.fechapago", fromDate, toDate),
							FilterFactory.isNull("e.pagorealizado_id")),
							CollectionUtils.toList(Order.asc("e.fechapago")),
							-1, -1);
			// An empty candidate list stops here with an exception instead of opening an empty
			// dialog.
			if (openedCfdis.size() == 0) {
				throw new RuntimeException("No existen CFDI's recibidos de "
						+ "tipo pago para la fecha y el proveedor del "
						+ "pago seleccionado");
			}
			AsociarPagoRealizadoDialog dialog = new AsociarPagoRealizadoDialog(
					getWindow(),
					getRecordService(),
					pago, openedCfdis);
			if (dialog.showDialog()) {
				PagoRealizadoDto dto = getQueryService()
						.findPagoRealizado(FilterBuilders.byId(pago.getId()));
				getTable().getPojoModel().updatePojo(dto);
				getTable().clearSelection();
				getTable().setRowSelectionInterval(selected, selected);
			}
		} else {
			if (JOptionPane.showConfirmDialog(
					getWindow(),
					"El pago seleccionado ya fué asociado con su "
							+ "CFDI de Pago, ¿Desea eliminar ésta asociación?",
					"Confirmación",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE)
					!= JOptionPane.OK_OPTION) {
				return;
			}
			getRecordService()
					.cancelPagoRealizado(pago.getId());
			PagoRealizadoDto dto = getQueryService()
					.findPagoRealizado(FilterBuilders.byId(pago.getId()));
			getTable().getPojoModel().updatePojo(dto);
			getTable().clearSelection();
			getTable().setRowSelectionInterval(selected, selected);
		}
	}

	/**
	 * Requires a stored XML id. ReportCache fetches the file by that id and the CFDI UUID, and
	 * GuiUtils.openFile then opens it.
	 */
	final void openXml() {
		PagoRealizadoDto pago = getSelectedDto();
		if (pago.getRecibidoXmlId() == 0) {
			throw new RuntimeException("El registro de pago no tiene asociado un XML");
		}
		com.belnovio.common.util.GuiUtils.openFile(
				ReportCache.cachedXmlFile(getQueryService(),
						pago.getRecibidoXmlId(),
						pago.getRecibidoUuid()));
	}

	/**
	 * Unlike openXml, this does not check for a linked CFDI first. ReportCache resolves the PDF
	 * from the company id, the received CFDI id and its UUID.
	 */
	final void openPdf() {
		PagoRealizadoDto pago = getSelectedDto();
		com.belnovio.common.util.GuiUtils.openFile(
				ReportCache.cachedPdfAlt(getQueryService(),
						getSessionContext().getEmpresaId(),
						pago.getRecibidoId(),
						pago.getRecibidoUuid()));
	}

	/**
	 * Asks once for a printer, with A4, one copy, one-sided and stapling preselected, then prints
	 * each selected payment's CFDI PDF silently to it. Every exception, including the
	 * IllegalArgumentException from the XML check, is rethrown wrapped in a RuntimeException. By
	 * then, the PDFs earlier in the selection have already been sent.
	 */
	final void printPdfs() {
		// Establece parámetros de impresión
		PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
		aset.add(MediaSizeName.ISO_A4);
		aset.add(new Copies(1));
		aset.add(Sides.ONE_SIDED);
		aset.add(Finishings.STAPLE);

		//Seleccionando impresora
		PrintService service = ServiceUI.printDialog(null, 200, 200, PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null), PrintServiceLookup.lookupDefaultPrintService(), DocFlavor.INPUT_STREAM.AUTOSENSE, aset);
		// The dialog is placed at screen point 200,200 with no parent, lists the services that
		// accept an autosensed input stream, and starts on the default printer. Null means no
		// printer was chosen, and nothing is printed.
		if (service == null) {
			return;
		}
		try {
			for (PagoRealizadoDto pago : getSelectedDtos()) {
				// Spring's Assert throws IllegalArgumentException with this message when a row has
				// no XML id.
				Assert.isTrue(pago.getRecibidoXmlId() > 0, "Algún registro de pago no tiene asociado un XML");
				PDDocument document = null;
				try {
					document = PDDocument.load(ReportCache.cachedPdfAlt(getQueryService(),
							getSessionContext().getEmpresaId(),
							pago.getRecibidoId(),
							pago.getRecibidoUuid()));
					PrinterJob job = PrinterJob.getPrinterJob();
					job.setPrintService(service);
					// silentPrint sends the document to the job's service without showing another
					// dialog.
					document.silentPrint(job);
				} finally {
					// The document is closed in finally even when printing fails, so each loaded
					// PDF releases its resources before the next one is loaded.
					if (document != null) {
						try {
							document.close();
						} catch (IOException e) {
							// FIXME: Mute exception, perhaps log it
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes only the cached PDF stored under the current company and the selected payment's
	 * UUID. The payment and its CFDI link are left as they are.
	 */
	final void deletePdf() {
		PagoRealizadoDto pago = getSelectedDto();
		ReportCache.deleteCachedPdf(getSessionContext().getEmpresaId(), pago.getRecibidoUuid());
		JOptionPane.showMessageDialog(getWindow(),
				"El PDF ha sido eliminado",
				"Mensaje", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows the CFDI lines behind all selected payments. The class of the first line chooses the
	 * dialog: a PartidaIngresoDto goes to EmittedLinesDialog, and anything else goes to
	 * PartidasDialog. Both dialogs receive the selection size.
	 */
	final void printPartidas() {
		List<PagoRealizadoDto> pagos = getSelectedDtos();
		List<? extends CfdiPartidaDto> partidas = findCfdiPartidas(pagos);
		if (partidas.get(0) instanceof PartidaIngresoDto) {
			EmittedLinesDialog dialog = new EmittedLinesDialog(getWindow());
			dialog.loadLines(pagos.size(), (List) partidas);
		} else {
			PartidasDialog dialog = new PartidasDialog(getWindow());
			dialog.setSelectedItems(pagos.size(), (List) partidas);
		}
	}

	/**
	 * Opens the bank-account balances dialog with no account preselected. Nothing in the table is
	 * refreshed afterwards.
	 */
	final void openCfdiPagoDialog() {
		SaldosCuentaBancariaDialog dialog
				= new SaldosCuentaBancariaDialog(getWindow(), getQueryService(), getRecordService());
		dialog.seleccionarCuenta(null);
	}

	/**
	 * Gathers the CFDI lines behind a list of payments. CfdiEmitido payments add their income id,
	 * CfdiRecibido payments their expense id, CfdisRecibidos payments every id from
	 * listIdsPagoRealizadoAlternos, and any other type the expense ids of the CxP movements
	 * pointing at the payment. Example: one CfdiEmitido payment plus one CfdiRecibido payment
	 * throws below, while two CxP payments whose movements both reference expense 10 query expense
	 * 10 once.
	 */
	private List<? extends CfdiPartidaDto> findCfdiPartidas(List<PagoRealizadoDto> pagos) {
		List<Integer> ingresosIds = new ArrayList<>();
		List<Integer> egresosIds = new ArrayList<>();
		for (PagoRealizadoDto pago : pagos) {
			if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
				ingresosIds.add(pago.getIngresoId());
			} else if ("CfdiRecibido".equals(pago.getTipoDocumento())) {
				egresosIds.add(pago.getEgresoId());
			} else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
				egresosIds.addAll(getQueryService().listIdsPagoRealizadoAlternos(pago.getId()));
			} else {
				// Obtener CFDIs recibidos de los movimientos que originaron
				// este pago
				List<CuentaPorPagarMovimientoDto> cppmList
						= getQueryService().findCuentasPorPagarMovimiento(
						FilterBuilders
								.eq("e.pagorealizado_id", Integer.valueOf(pago.getId())),
						null, -1, -1);
				for (CuentaPorPagarMovimientoDto item : cppmList) {
					if (!egresosIds.contains(item.getCuentaEgresoId())) {
						egresosIds.add(item.getCuentaEgresoId());
					}
				}
			}
		}
		// With no ids at all, the method returns an empty list without running any query.
		if (ingresosIds.size() == 0 && egresosIds.size() == 0) {
			return Collections.EMPTY_LIST;
		}

		// Emitted and received lines come from different queries and DTO types, so a selection
		// that mixes them is refused.
		if (ingresosIds.size() > 0 && egresosIds.size() > 0) {
			throw new RuntimeException("Selección pagos para cfdis "
					+ "emitidos o recibidos, por favor seleccione de un "
					+ "solo tipo");
		}

		if (ingresosIds.size() > 0) {
			List<Filter> filters = CollectionUtils.toList(
					FilterFactory.in("e.ingreso_id", ingresosIds));
			List<Order> orders = CollectionUtils.toList(
					Order.asc("p.nombre"),
					Order.asc("ing.fechaExpedicion"),
					Order.asc("e.descripcion"));
			return getQueryService()
					.findPartidasIngresoPaginadas(filters, orders, -1, -1);
		}
		List<Filter> filters = CollectionUtils.toList(
				FilterFactory.in("e.egreso_id", egresosIds));
		List<Order> orders = CollectionUtils.toList(
				Order.asc("p.nombre"),
				Order.asc("egr.fechaExpedicion"),
				Order.asc("e.descripcion"));
		return getQueryService()
				.findPartidasEgresoPaginadas(filters, orders, -1, -1);
	}




    /**
     * Opens the edit dialog that matches the selected payment's document type. If the dialog
     * reports a change, it reloads that payment and reselects its row. Factoraje payments are
     * refused. Payroll payments, whether typed Nomina or detected just below, go to
     * PayrollPaymentDialog instead of the CxP dialog.
     */
    @Override
    protected void onDoubleClick() {
        PagoRealizadoDto selected = getSelectedDto();
        if ("Factoraje".equals(selected.getTipoDocumento())) {
            throw new RuntimeException("Los egresos por Factoraje solo se pueden modificar desde el ingreso que lo generó");
        }
        int row = getTable().getSelectedRow();
        // the dialogs edit a copy of the selected payment
        PagoRealizadoDto pago = DtoCopier.copyPagoRealizado(selected);
        boolean modified = false;
        boolean nomina = false;
        // a CxP payment of a single payroll account is edited as a payroll payment
        if ("CxP".equals(pago.getTipoDocumento())) {
            List<CuentaPorPagarMovimientoDto> movimientos = getCatalogoDao().findCuentasPorPagarMovimiento(FilterBuilders.eq("e.pagorealizado_id", pago.getId()), null, -1, -1);
            if (movimientos.size() == 1) {
                CuentaPorPagarDto cuenta = getCatalogoDao().findCuentaPorPagar(FilterBuilders.byId(movimientos.get(0).getCuentaId()));
                if ("Nomina".equals(cuenta.getOrigen())) {
                    nomina = true;
                }
            }
        }
        if ("Ninguno".equals(pago.getTipoDocumento())) {
            PaymentCaptureDialog2 dialog = new PaymentCaptureDialog2(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getRfcEmpresa(), getAccountingItems());
            dialog.setFormTitle("Modificar Pago Sin Documento de Soporte");
            if (dialog.loadPayment(pago)) {
                modified=true;
            }
        } else if ("CfdiRecibido".equals(pago.getTipoDocumento())) {
            // A single received CFDI: its taxes and lines feed PaymentCaptureDialog. When this
            // payment is below the CFDI total, the other payments on the same CFDI are summed into
            // dirRet and the level becomes PARCIAL. Example: a total of 1160, this payment of 580
            // and one other payment of 580 give dirRet 580 and PARCIAL. A payment of 1160 keeps
            // dirRet 0 and COMPLETO.
            EgresoDto ingreso = getCatalogoDao().findEgreso(FilterBuilders.byId(pago.getEgresoId()));
            List impuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
            List partidas = getCatalogoDao().listPartidasEgreso(pago.getEgresoId());
            BigDecimal subtotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();
            BigDecimal dirRet = NumericUtils.ZERO;
            CompletionLevel completionLevel = CompletionLevel.COMPLETO;
            if (NumericUtils.lt(pago.getMonto(), ingreso.getTotal())) {
                List<PagoRealizadoDto> pagos = getCatalogoDao().findPagosRealizados(CollectionUtils.toList(FilterFactory.eq("e.egreso_id", pago.getEgresoId()), FilterFactory.notEq("e.id", pago.getId())), null, -1, -1);
                dirRet = pagos.stream().map(p -> p.getMonto()).reduce(NumericUtils.ZERO, (r, m) -> NumericUtils.bgAdd(r, m));
                completionLevel = CompletionLevel.PARCIAL;
            }
            // getEstimuloCodigoPostal is keyed by the CFDI's lugarExpedicion. The dialog receives
            // that value together with the company-wide rounding setting.
            int rounding = getEstimuloCodigoPostal(ingreso.getLugarExpedicion());
            boolean exchange = isRedondearImportes();
            PaymentCaptureDialog dialog = new PaymentCaptureDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getCachedRfc(), getAccountingItems(), rounding, exchange, subtotal, descuento, total, dirRet, pago, impuestos, partidas, completionLevel);
            dialog.setFormTitle("Modificar Pago para: " + pago.getBeneficiarioNombre());
            if (dialog.loadPago()) {
                modified=true;
            }
        } else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
            // Several received CFDIs: their ids come from listIdsPagoRealizadoAlternos, taxes are
            // parsed per CFDI, and the distinct issuers are loaded ordered by name. This branch
            // hands PagoMultipleDialog the selected row's own DTO, not the copy made above.
            List<Integer> ingresoIds = getCatalogoDao().listIdsPagoRealizadoAlternos(pago.getId());
            List<EgresoDto> ingresos = getCatalogoDao().findEgresos(FilterBuilders.in("e.id", ingresoIds), CollectionUtils.toList(Order.asc("e.fechaexpedicion")), -1, -1);
            Map<Integer, List> taxesMap = new HashMap<>();
            for (EgresoDto ingreso : ingresos) {
                List impuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
                taxesMap.put(ingreso.getId(), impuestos);
            }
            List<Integer> personaIds = new ArrayList<>();
            for (EgresoDto ingreso : ingresos) {
                if (!personaIds.contains(ingreso.getPersonaId())) {
                    personaIds.add(ingreso.getPersonaId());
                }
            }
            List personas = getCatalogoDao().findPersonas(FilterBuilders.in("e.id", personaIds), CollectionUtils.toList(Order.asc("e.nombre")), -1, -1);
            PagoMultipleDialog dialog = new PagoMultipleDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getRfcEmpresa(), getAccountingItems(), selected, personas, ingresos, (Map) taxesMap);
            if (dialog.loadPago()) {
                modified=true;
            }
        } else if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
            // A refund against an emitted CFDI is always opened as complete, with dirRet zero, and
            // is marked acumulable. Its lines come from findCfdiPartidas on this single payment.
            IngresoDto ingreso = getCatalogoDao().findIngreso(FilterBuilders.byId(pago.getIngresoId()));
            List impuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
            List partidas = findCfdiPartidas(CollectionUtils.toList(pago));
            BigDecimal subtotal = ingreso.getSubtotal();
            BigDecimal descuento = NumericUtils.safeBg(ingreso.getDescuento());
            BigDecimal total = ingreso.getTotal();
            BigDecimal dirRet = NumericUtils.ZERO;
            CompletionLevel completionLevel = CompletionLevel.COMPLETO;
            int rounding = getEstimuloCodigoPostal(ingreso.getLugarExpedicion());
            boolean flag = isRedondearImportes();
            PaymentCaptureDialog dialog = new PaymentCaptureDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getCachedRfc(), getAccountingItems(), rounding, flag, subtotal, descuento, total, dirRet, pago, impuestos, partidas, completionLevel);
            dialog.setAcumulable(true);
            dialog.setTitle("Modificar Devolución al Cliente");
            dialog.setFormTitle("Devolución para: " + pago.getBeneficiarioNombre());
            if (dialog.loadPago()) {
                modified=true;
            }
        } else if (!"Nomina".equals(pago.getTipoDocumento()) && !nomina) {
            // The fiscal expense types share ExpenseDialog and differ only in the DepreciationType
            // and the form title. These branches also pass the selected DTO itself rather than the
            // copy.
            if ("Depreciacion".equals(pago.getTipoDocumento())) {
                ExpenseDialog dialog = new ExpenseDialog(getWindow(), getRecordService(), getAccountingItems());
                dialog.setTitle("Capturar Egreso");
                dialog.setFormTitle("Modificar Egreso por Depreciación Fiscal");
                if (dialog.loadPago(DepreciationType.Depreciacion, 0, selected)) {
                    modified=true;
                }
            } else if ("DedInmediata".equals(pago.getTipoDocumento())) {
                ExpenseDialog dialog = new ExpenseDialog(getWindow(), getRecordService(), getAccountingItems());
                dialog.setTitle("Capturar Egreso");
                dialog.setFormTitle("Modificar Egreso por Deducción Inmediata");
                if (dialog.loadPago(DepreciationType.DeduccionInmediata, 0, selected)) {
                    modified=true;
                }
            } else if ("DedInmediataAct".equals(pago.getTipoDocumento())) {
                ExpenseDialog dialog = new ExpenseDialog(getWindow(), getRecordService(), getAccountingItems());
                dialog.setTitle("Capturar Egreso");
                dialog.setFormTitle("Modificar Egreso por Actualización");
                if (dialog.loadPago(DepreciationType.DeduccionInmediataActualizacion, 0, selected)) {
                    modified=true;
                }
            } else {
                // The remaining types, such as non-payroll CxP payments, go to CapturarPagoDialog.
                // Each CxP movement gets its tax JSON from the payment's impuestosMxn. A "pag_mxn"
                // entry in that JSON becomes importePagadoMxn; otherwise the paid amount is used
                // unchanged. Taxes and lines are loaded per expense and then re-keyed by CxP
                // account id for the dialog.
                if (monedas == null) {
                    monedas = getCompanyService().listMonedas();
                }
                List<CuentaPorPagarMovimientoDto> movimientos = getCatalogoDao().findCuentasPorPagarMovimiento(FilterBuilders.eq("e.pagorealizado_id", pago.getId()),
                        CollectionUtils.toList(Order.asc("e.id")), -1, -1);
                JSONObject jsonImpuestos = new JSONObject(pago.getImpuestosMxn());
                List<Integer> cuentas = new ArrayList<>();
                List<Integer> cuentasEgreso = new ArrayList<>();
                for (CuentaPorPagarMovimientoDto movimiento : movimientos) {
                    cuentas.add(movimiento.getCuentaId());
                    // Each expense id is collected once, while an account id can repeat when two
                    // movements point at the same account.
                    CfdiReportUtils.addIfNotNullAndFlag(cuentasEgreso, !cuentasEgreso.contains(movimiento.getCuentaEgresoId()), movimiento.getCuentaEgresoId());
                    JSONObject json = TaxUtils.getCuentaEgresoJson(movimiento, jsonImpuestos);
                    if (json.has("pag_mxn")) {
                        movimiento.setImportePagadoMxn(json.getBigDecimal("pag_mxn"));
                        // Removing the key leaves only tax entries in the JSON stored on the
                        // movement.
                        json.remove("pag_mxn");
                    } else {
                        movimiento.setImportePagadoMxn(movimiento.getImportePagado());
                    }
                    movimiento.setImpuestosJson(json);
                }
                List<EgresoDto> egresos = getCatalogoDao().findEgresos(FilterBuilders.in("e.id", cuentasEgreso), null, -1, -1);
                Map<Integer, List> taxesMap = new HashedMap();
                Map<Integer, List> partidasMap = new HashedMap();
                for (EgresoDto egreso : egresos) {
                    List impuestos = TaxUtils.parseTaxListJson(egreso.getImpuestos());
                    taxesMap.put(egreso.getId(), impuestos);
                    List partidas = getCatalogoDao().listPartidasEgreso(egreso.getId());
                    partidasMap.put(egreso.getId(), partidas);
                }
                List<CuentaPorPagarDto> cuentasPor = this.getCatalogoDao().findCuentasPorPagar(FilterBuilders.in("e.id", cuentas),
                        CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);
                Map<Integer, CuentaPorPagarDto> cuentName = new HashMap<>();
                Map<Integer, List> taxesMap2 = new HashedMap();
                Map<Integer, List> partidasMap2 = new HashedMap();
                // Re-keys the data from expense id to account id. Example: account 7 with egresoId
                // 30 gets taxesMap[30] and partidasMap[30]. An account whose expense was not
                // loaded gets null entries.
                for (CuentaPorPagarDto c : cuentasPor) {
                    cuentName.put(c.getId(), c);
                    taxesMap2.put(c.getId(), taxesMap.get(c.getEgresoId()));
                    partidasMap2.put(c.getId(), partidasMap.get(c.getEgresoId()));
                }
                // The dialog receives a function so it can look up the postal-code rounding for
                // any place of issue it comes across.
                CapturarPagoDialog dialog = new CapturarPagoDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getRfcEmpresa(), getAccountingItems(), cuentName, monedas, (Map) taxesMap2, (Map) partidasMap2, null, i -> getEstimuloCodigoPostal(i), isRedondearImportes());
                dialog.setTitle("Capturar Pago");
                dialog.setFormTitle("Modificar pago de: " + pago.getBeneficiarioNombre());
                if (dialog.loadPago(pago, movimientos)) {
                    modified=true;
                }
            }
        } else {
            // Payroll: the balance offered is the sum of the totals of the income records that
            // listIdsPagoRealizado returns for this payment, added with
            // CfdiReportUtils.sumAmounts.
            List<Integer> ingresoIds = getCatalogoDao().listIdsPagoRealizado(pago.getId());
            List<IngresoDto> ingresos = getCatalogoDao().findIngresos(CollectionUtils.toList(FilterFactory.anyEq("e.id", ingresoIds)), null, -1, -1);
            BigDecimal saldo = ingresos.stream().map(i -> i.getTotal()).reduce(NumericUtils.ZERO, (a, b) -> CfdiReportUtils.sumAmounts(a, b));
            PayrollPaymentDialog dialog = new PayrollPaymentDialog(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getRfcEmpresa(), getAccountingItems(), pago, null, null, saldo);
            dialog.setTitle("Modificar Pago");
            dialog.setFormTitle("Modificar Pago de Nómina");
            if (dialog.loadPayment()) {
                modified=true;
            }
        }
        // The row index was saved before the dialog opened. Clearing the selection first makes the
        // reselect notify selection listeners again.
        if (modified) {
            PagoRealizadoDto r = getCatalogoDao().findPagoRealizado(FilterBuilders.byId(pago.getId()));
            getTable().getPojoModel().updatePojo(r);
            getTable().clearSelection();
            getTable().setRowSelectionInterval(row, row);
        }
    }

    /**
     * Bulk edit of the selected payments. Any Factoraje row cancels the whole operation before the
     * dialog opens. On save, each payment is reloaded by id and replaced in the model; the
     * selection itself is not restored here.
     */
    final void editPagos() {
        List<PagoRealizadoDto> payments = getSelectedDtos();
        for (PagoRealizadoDto pago : payments) {
            if ("Factoraje".equals(pago.getTipoDocumento())) {
                throw new RuntimeException("Los egresos por Factoraje solo se pueden modificar desde el ingreso que lo generó");
            }
        }
        BulkEditPaymentsDialog dialog = new BulkEditPaymentsDialog(getWindow(), getRecordService(), getCatalogoDao(), null, payments, getCachedRfc(), getAccountingItems());
        if (dialog.showDialog()) {
            for (PagoRealizadoDto p : payments) {
                PagoRealizadoDto r = getCatalogoDao().findPagoRealizado(FilterBuilders.byId(p.getId()));
                getTable().getPojoModel().updatePojo(r);
            }
        }
    }

    /**
     * Deletes the selected payments after confirmation. showConfirmDialog returns 0 (OK_OPTION)
     * only for OK, so cancelling or closing the dialog aborts. Each payment is closed through the
     * record service and then removed from the model. If one call fails, the payments earlier in
     * the selection stay deleted.
     */
    @Override
    protected void deleteSelected() {
        int seleccion = JOptionPane.showConfirmDialog(getWindow(), "¿Desea eliminar los pagos seleccionados?", "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (seleccion != 0) {
            return;
        }
        for (PagoRealizadoDto pago : getSelectedDtos()) {
            getRecordService().closePagoRealizado(pago.getId());
            getTable().getPojoModel().deletePojo(pago);
        }
    }

    /**
     * Refuses the request if any selected payment is Factoraje or Depreciacion. It then orders the
     * selection by payment date and builds the póliza rules once. In multiple mode, a
     * CrearPolizasTask runs on a new thread behind a ProgressDialog. Otherwise createPagoPoliza is
     * called row by row with the 1-based position and the count, which it uses in the form title.
     */
    final void createAccountingEntries(boolean multiple) {
        List<PagoRealizadoDto> payments = getSelectedDtos();
        for (PagoRealizadoDto pago : payments) {
            if ("Factoraje".equals(pago.getTipoDocumento())) {
                throw new RuntimeException("Los egresos por Factoraje se contabilizan desde el ingreso que lo generó");
            }
            if ("Depreciacion".equals(pago.getTipoDocumento())) {
                throw new RuntimeException("Los egresos fiscales por depreciación no generan póliza contable");
            }
        }
        // Sorting before both modes means pólizas are produced oldest payment first.
        payments.sort((p1, p2) -> p1.getFechaPago().compareTo(p2.getFechaPago()));
        CuentaPorPagarBancosCrearPolizaXdata xd = getXdataFactory().buildPolizaBancos();
        PolizaTemplates templates = new PolizaTemplates(VentaJsonUtils.parseJsonOrEmpty(xd.getReglasJson()), "Egreso");
        if (multiple) {
            // Background creation needs a concept template. Without one, the run is refused before
            // any thread starts.
            if (!templates.hasPolizaTemplate()) {
                throw new RuntimeException("Configure el concepto para pólizas de Ingresos en Global -> Configuraciones Globales -> Contabilidad");
            }
            ProgressDialog dlg = new ProgressDialog(getWindow());
            // The named thread gets this panel, the dialog, the sorted payments and the shared
            // rules and templates.
            Thread thread = new Thread(new CrearPolizasTask(this, dlg, payments, xd, templates));
            thread.setName("CreacionPolizasPagoMasivasThread");
            thread.start();
            dlg.updateTitleAndMessages("Creación de Pólizas Masivamente", "Creación de Pólizas de Egresos");
        } else {
            // stops at the first payment whose poliza is not created
            for (int i = 0; i < payments.size(); i++) {
                // Each successful call reloads its own payment into the table.
                if (createPagoPoliza(getWindow(), payments.get(i), i + 1, payments.size(), xd, templates, false)) {
                } else {
                    break;
                }
            }
        }
        // The same rows are reselected after the updates. In multiple mode this runs right after
        // the thread starts, while the task may still be working.
        SwingHelper.reselectSelectedRows((JTable) getTable());
    }


	/**
	 * Prefixes for the keys of the unified movement map. CxpLiteral starts every CxP-section key,
	 * and TotalLiteral with GastoLiteral form the non-CxP bank key. The other keys are written as
	 * literals.
	 */
	private static final String TotalLiteral = "__Total__";
	private static final String CxpLiteral = "CancelacionPasivo";
	private static final String GastoLiteral = "Gasto";

	/**
	 * Builds one expense póliza for every selected payment, all in the same currency, and opens it
	 * in the póliza form. Payments are processed oldest first. Each adds movements to six section
	 * lists, and unificadoMovimientoMap merges movements that share a key, so equal items from
	 * different payments become one line with summed amounts. CxP payments charge liability totals
	 * and credit the bank. Other payments charge subtotal, taxes and any difference, and credit
	 * the bank.
	 */
	final void createPolizaUnificada() {
		//Obtenemos el tipo consecutivo
		String tipoConsecutivo = getCatalogoDao().nombrePorClave("__031__");
		// The consecutive-type setting must be "Ejercicio" or "Periodo" and is passed to the form.
		// Any other value stops here with Spring's IllegalArgumentException.
		Assert.isTrue(tipoConsecutivo.equals("Ejercicio") || tipoConsecutivo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

		List<PagoRealizadoDto> selectedDtos = getSelectedDtos();
		// The first selected payment fixes the currency. Example: if the first payment is in USD
		// and another is in MXN, the loop below throws.
		final String moneda = CfdiReportUtils.currencyOrMxn(selectedDtos.get(0).getMoneda(), selectedDtos.get(0).getTipoCambio());
		//verificamos que todos los pagos sean de la misma moneda
		for (PagoRealizadoDto dto : selectedDtos) {
			if (!moneda.equals(CfdiReportUtils.currencyOrMxn(dto.getMoneda(), dto.getTipoCambio()))) {
				throw new RuntimeException("La moneda debe ser la misma en todos los cobros seleccionados");
			}
		}
		//Ordenamos por fecha de pago
		selectedDtos.sort((pr1, pr2) -> pr1.getFechaPago().compareTo(pr2.getFechaPago()));
		// Key "__038__" decides whether retentions get their own CxP lines; otherwise their
		// amounts are added into each beneficiary total. Key "__140__" decides whether a
		// foreign-currency debt gets a single MXN total per beneficiary, or a currency total plus
		// an exchange-difference line.
		final boolean incluyeRetencionesSeparadas = getCatalogoDao().existePorClave("__038__");
		final boolean incluyeRetencionesTotal = getCatalogoDao().existePorClave("__140__");
		// The template JSON under "__157__", read with section "Egreso", renders the póliza
		// concept and numbers the movements at the end.
		final JSONObject objectParams = getCompanyService().findJsonObjectByName("__157__");
		final PolizaTemplates polizaTemplates = new PolizaTemplates(objectParams, "Egreso");
		//Todos los tipos poliza se usará para seleccionar el tipo poliza a utilizar
		final List tipoPolizaList = getCatalogoDao().listClavesPoliza();
		Collections.sort(tipoPolizaList, new NaturalOrderComparator());

		//Cuentas contables activas ordenadas por cuenta
		final List cuentaContableDtos = getCatalogoDao().findCuentasContables(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.inactiva", Boolean.FALSE)}), CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
		//Para reutilizar los templates de pago por beneficiario
		Map<Integer, Map> pagoMovimientoMap = new HashMap<>();
		//Movimientos unificados por clave
		Map<String, PolizaMovimientoDto> unificadoMovimientoMap = new HashMap<>();
		//Listas para cada sección de la póliza
		List<PolizaMovimientoDto> movimientosCompensacionCxP = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosCompensacionCxPImpuestos = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosSubtotalGasto = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosTrasladosRetenciones = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosTotalGasto = new ArrayList<>();
		List<PolizaMovimientoDto> movimientosExtrasGasto = new ArrayList<>();
		// Each payment takes one of two paths. CxP payments work from their liability movements
		// and need every CxP posted and none cancelled. Other types work from their expense CFDI,
		// or from an EgresoDto filled from the payment, and read the bases from the payment's MXN
		// tax JSON.
		for (int i = 0; i < selectedDtos.size(); i++) {
			final PagoRealizadoDto pagoRealizadoDto = selectedDtos.get(i);
			//Dependiendo del tipo documento (CxP u otro) se generan distintos movimientos
			if ("CxP".equals(pagoRealizadoDto.getTipoDocumento())) {
				//Obtenemos todos los movimientos de CxP de este pago
				List<CuentaPorPagarMovimientoDto> cuentaPorPagarMovimientoDtos = getCatalogoDao().findCuentasPorPagarMovimiento(FilterBuilders.eq("e.pagorealizado_id", Integer.valueOf(pagoRealizadoDto.getId())), null, -1, -1);
				//todas las CxP deben estar contabilizadas y sin póliza de cancelación
				for (CuentaPorPagarMovimientoDto movimientoCxP : cuentaPorPagarMovimientoDtos) {
					// Both checks run over every movement of the payment. One unposted or
					// cancelled CxP aborts the whole unified póliza, including the lines already
					// gathered for earlier payments.
					if (movimientoCxP.getCuentaPolizaPasivoId() == 0) {
						throw new RuntimeException("Alguna CxP en el pago no ha sido contabilizada");
					}
					if (movimientoCxP.getCuentaPolizaCancelacionId() > 0) {
						throw new RuntimeException("Alguna CxP en el pago tiene póliza de cancelación de pasivo");
					}
				}
				// Only the first movement's origin is checked, and it decides how the whole
				// payment is handled.
				if (!"CfdiRecibido".equals(cuentaPorPagarMovimientoDtos.get(0).getCuentaOrigen())) {
					throw new RuntimeException("El pago de una cuenta de nómina no se puede unificar");
				}
				// Collects the distinct currencies of the paid CFDIs, recording any peso amount as
				// "MXN". Example: two USD CFDIs give ["USD"], while a USD CFDI and an MXN CFDI
				// give two entries and are refused.
				List<String> currentCfdiMoneda = new ArrayList<>();
				for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
					if (CfdiReportUtils.isPesoAmount(cuentaPorPagarMovimientoDto.getCuentaCfdiMoneda(), cuentaPorPagarMovimientoDto.getCuentaCfdiTipoCambio())) {
						CfdiReportUtils.addIfNotNullAndFlag(currentCfdiMoneda, !currentCfdiMoneda.contains("MXN"), "MXN");
					} else {
						CfdiReportUtils.addIfNotNullAndFlag(currentCfdiMoneda, !currentCfdiMoneda.contains(cuentaPorPagarMovimientoDto.getCuentaCfdiMoneda()), cuentaPorPagarMovimientoDto.getCuentaCfdiMoneda());
					}
				}
				//Para actualizar el tipo de cambio en moneda extranjera, tenemos que revisar si una CxP es en MXN
				if (currentCfdiMoneda.size() > 1) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen cuentas de dos o más monedas diferentes " + currentCfdiMoneda.get(0) + " y " + currentCfdiMoneda.get(1) + ". Contacte a Sistemas Ejemplo para una solución.");
				}
				// remove returns whether "MXN" was present and leaves only the foreign code, if
				// any, for the checks below. Example: a payment in EUR for a USD debt fails the
				// last check, while a payment in USD for a USD debt passes.
				boolean cfdiMxn = currentCfdiMoneda.remove("MXN");
				if (cfdiMxn && !"MXN".equals(moneda)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a Sistemas Ejemplo para una solución.");
				}
				if (!"MXN".equals(moneda) && currentCfdiMoneda.size() == 1 && !currentCfdiMoneda.get(0).equals(moneda)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a Sistemas Ejemplo para una solución.");
				}
				//obtenemos todos los ids de CxP y sus egresos origen
				List<Integer> cxpIds = new ArrayList<>();
				List<Integer> egresoIds = new ArrayList<>();
				for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
					cxpIds.add(cuentaPorPagarMovimientoDto.getCuentaId());
					egresoIds.add(cuentaPorPagarMovimientoDto.getCuentaEgresoId());
				}
				//Obtenemos todos los egresos correspondientes a todas las CxP para poder obtener los impuestos agrupados
				List<EgresoDto> egresoDtos = getCatalogoDao().findEgresos(FilterBuilders.in("e.id", egresoIds), CollectionUtils.toList(new Order[]{Order.asc("e.fechaexpedicion")}), -1, -1);
				// Holds the taxes of each expense CFDI by expense id. The loop after it keeps one
				// CfdiImpuestoDto per unique name, sorted into transfers and retentions in
				// first-seen order.
				Map<Integer, List<CfdiImpuestoDto>> impuestosEgresosMap = TaxUtils.taxesByEgresoId(egresoDtos);
				//obtenemos el nombre de todos los impuestos trasladados y retenciones
				List<String> trasladosNames = new ArrayList<>();
				List<String> retencionesNames = new ArrayList<>();
				Map<String, CfdiImpuestoDto> impuestosMap = new HashMap<>();
				for (Integer egresoId : egresoIds) {
					for (CfdiImpuestoDto cfdiImpuestoDto : impuestosEgresosMap.get(egresoId)) {
						// Type strings are matched exactly, including the spelling "Retension".
						// Taxes of any other type are ignored.
						if ("Traslado".equals(cfdiImpuestoDto.getTipo()) && !trasladosNames.contains(cfdiImpuestoDto.getNombreUnico())) {
							trasladosNames.add(cfdiImpuestoDto.getNombreUnico());
							impuestosMap.put(cfdiImpuestoDto.getNombreUnico(), cfdiImpuestoDto);
						} else if ("Retension".equals(cfdiImpuestoDto.getTipo()) && !retencionesNames.contains(cfdiImpuestoDto.getNombreUnico())) {
							retencionesNames.add(cfdiImpuestoDto.getNombreUnico());
							impuestosMap.put(cfdiImpuestoDto.getNombreUnico(), cfdiImpuestoDto);
						}
					}
				}
				//Letra de los egresos para el pago
				Map<Integer, EgresoDto> egresoIdMap = new HashMap<>();
				// Comma-joined labels of the expense CFDIs in expedition-date order. The result
				// becomes the concept text of every line this payment adds.
				StringBuilder egresoLeteraBuilder = new StringBuilder();
				for (EgresoDto egresoDto : egresoDtos) {
					if (egresoLeteraBuilder.length() > 0) {
						egresoLeteraBuilder.append(", ");
					}
					egresoLeteraBuilder.append(CfdiReportUtils.egresoLabel(egresoDto));
					egresoIdMap.put(egresoDto.getId(), egresoDto);
				}
				//obtenemos todos los beneficiarios de las CxP
				List<Integer> beneficiarios = new ArrayList<>();
				for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
					if (!beneficiarios.contains(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId())) {
						beneficiarios.add(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId());
					}
				}
				//Para agrupar los movimientos según la agrupación deseada, cada lista de cada agrupación será distinta
				Map groupPolizaTemplateCxp = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(CollectionUtils.toList(new Filter[]{FilterFactory.or(FilterFactory.in("e.persona_id", beneficiarios), FilterFactory.isNull("e.persona_id")), FilterFactory.eq("e.tipopoliza", Integer.valueOf(3)), FilterFactory.eq("e.agrupacion", "cxp")}), null, -1, -1));
				Map groupPolizaTemplatePago = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(CollectionUtils.toList(new Filter[]{FilterFactory.or(FilterFactory.eq("e.persona_id", Integer.valueOf(pagoRealizadoDto.getBeneficiarioId())), FilterFactory.isNull("e.persona_id")), FilterFactory.eq("e.tipopoliza", Integer.valueOf(2)), FilterFactory.eq("e.agrupacion", "pago")}), null, -1, -1));

				//El json de impuestos tiene todas las partes de los impuestos incluyendo las retenciones
				JSONObject jsonObject = new JSONObject(pagoRealizadoDto.getImpuestosMxn());
				// The tax JSON parsed just above is read per movement only in mode 1. Example: USD
				// CFDIs paid in MXN give mode 2, and USD CFDIs paid in USD give mode 3. The
				// earlier checks have already refused every other mix.
				int dynamicMode = 0;
				if (cfdiMxn && "MXN".equals(moneda)) {
					dynamicMode = 1; // toda la cuenta se cubre en pesos
				} else if (!cfdiMxn && "MXN".equals(moneda)) {
					dynamicMode = 2; // se realiza en pesos el pago de un cfdi de moneda extranjera
				} else {
					dynamicMode = 3; // se realiza en moneda extranjera el pago del cfdi en moneda extranjera
				}
				//Importes acumulados por beneficiario
				Map<Integer, BigDecimal> cxpImpMxnCambioMoneda = new HashMap<>();
				Map<Integer, BigDecimal> cxpSubtotalCambioMoneda = new HashMap<>();
				Map<String, BigDecimal> baseItemNameMap = null;
				Map<String, BigDecimal> itemNameMap = new HashMap<>();
				if (dynamicMode == 1) {
					for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) { //Del mismo tipo de cambio tanto para impuestos como el total
						// Mode 1 accumulates, per beneficiary, the paid amount plus the MXN
						// retention amounts from the tax JSON when retentions are not separate.
						// Example: 1160 paid with a 100 ISR retention gives 1260 for that
						// beneficiary. With separate retentions it stays at 1160, and the 100 gets
						// its own line.
						BigDecimal cambioMoneda = NumericUtils.safeBg(cxpSubtotalCambioMoneda.get(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId()));
						BigDecimal nuevoCambioMoneda = NumericUtils.bgAdd(cambioMoneda, cuentaPorPagarMovimientoDto.getImportePagado());
						List<CfdiImpuestoDto> cfdiImpuestoDtos = impuestosEgresosMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId());
						//Obtenemos los impuestos de json de impuestos convertidos a MXN, segun el egreso origen de la CxP
						JSONObject jo = TaxUtils.getCuentaEgresoJson(cuentaPorPagarMovimientoDto, jsonObject);
						for (CfdiImpuestoDto cfdiImpuestoDto : cfdiImpuestoDtos) {
							if (jo.has(cfdiImpuestoDto.getNombreUnico())) {
								//agrupamos por nombreUnico
								BigDecimal impuestoMxn = jo.getBigDecimal(cfdiImpuestoDto.getNombreUnico());
								BigDecimal savedImporte = NumericUtils.safeBg(itemNameMap.get(cfdiImpuestoDto.getNombreUnico()));
								// Tax totals by unique name accumulate over every movement of this
								// payment, in MXN as stored in the tax JSON. A name missing from a
								// movement's JSON adds nothing.
								itemNameMap.put(cfdiImpuestoDto.getNombreUnico(), NumericUtils.bgAdd(impuestoMxn, savedImporte));
								//Si las retenciones no van separadas, se suman al importe de la CxP
								if (!incluyeRetencionesSeparadas && "Retension".equals(cfdiImpuestoDto.getTipo())) {
									nuevoCambioMoneda = NumericUtils.bgAdd(nuevoCambioMoneda, impuestoMxn);
								}
							}
						}
						cxpSubtotalCambioMoneda.put(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId(), nuevoCambioMoneda);
					}
					//Creamos un movimiento por cada beneficiario
					for (Integer beneficiarioId : beneficiarios) {
						// There is one charge per beneficiary, keyed with the beneficiary id, so
						// the same beneficiary in a later payment adds into the same line.
						BigDecimal importeMxn = cxpSubtotalCambioMoneda.get(beneficiarioId);
						String item = "@__Total__";
						String unificadoKey = CxpLiteral + "-" + item + "-" + beneficiarioId;
						PolizaMovimientoDto cxpMov = unificadoMovimientoMap.get(unificadoKey);
						if (cxpMov == null) {
							cxpMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
							movimientosCompensacionCxP.add(cxpMov); //Agregamos a la sección cxp
							unificadoMovimientoMap.put(unificadoKey, cxpMov);
						} else {
							PolizaUtils.addPagoCargo(cxpMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					//Cargamos todos los impuestos de los traslados
					for (String trasladoName : trasladosNames) {
						// Transfer taxes become credits keyed only by the tax label, so equal
						// taxes from all CxP payments merge into one line.
						BigDecimal importeMxn = itemNameMap.get(trasladoName);
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(trasladoName);
						String item = "@" + PolizaUtils.impuestoLabel(cfdiImpuestoDto.getSiglas(), cfdiImpuestoDto.getTipo());
						String unificadoKey = CxpLiteral + "-" + item;
						PolizaMovimientoDto impuestosMov = unificadoMovimientoMap.get(unificadoKey);
						if (impuestosMov == null) {
							impuestosMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
							movimientosCompensacionCxPImpuestos.add(impuestosMov); //Agregamos a la sección cxp
							unificadoMovimientoMap.put(unificadoKey, impuestosMov);
						} else {
							PolizaUtils.addPagoAbono(impuestosMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					//agregamos los impuestos de las retenciones siempre y cuando la opción de retenciones separadas esté encendida
					if (incluyeRetencionesSeparadas) {
						// Separate retentions become charges on their own lines, on the opposite
						// side from the transfers.
						for (String retencionName : retencionesNames) {
							BigDecimal importeMxn = itemNameMap.get(retencionName);
							CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(retencionName);
							String item = "@" + PolizaUtils.impuestoLabel(cfdiImpuestoDto.getSiglas(), cfdiImpuestoDto.getTipo());
							String unificadoKey = CxpLiteral + "-" + item;
							PolizaMovimientoDto retencionMov = unificadoMovimientoMap.get(unificadoKey);
							if (retencionMov == null) {
								retencionMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
								movimientosCompensacionCxPImpuestos.add(retencionMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(unificadoKey, retencionMov);
							} else {
								PolizaUtils.addPagoCargo(retencionMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), importeMxn);
							}
						}
					}
					//baseItemNameMap no será usado en en este modo
				} else {
					// Modes 2 and 3 recompute taxes from each expense CFDI instead of using the
					// stored JSON. The share paid is importePagado over the CFDI total; each tax
					// is taken at that share and converted at the CFDI's exchange rate. Example:
					// 580 paid of a 1160 CFDI is 50%, so a tax of 160 gives 80 in the CFDI
					// currency and 1440 MXN at rate 18.
					baseItemNameMap = new HashMap<>(); //impuestos en la moneda del egreso
					itemNameMap = new HashMap<>();     //impuestos con el tipo de cambio del egreso
					for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
						EgresoDto egresoDto = egresoIdMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId()); //se necesita el total del egreso original
						//Porcentaje pagado: Monto Aplicación / Total Egreso
						BigDecimal pagoPercent = NumericUtils.bgPercentOf(cuentaPorPagarMovimientoDto.getImportePagado(), egresoDto.getTotal());
						BigDecimal importePagado = cuentaPorPagarMovimientoDto.getImportePagado();
						// The paid amount is converted at the rate stored on the CxP's CFDI and
						// left unrounded, while the tax amounts below are rounded to two decimals.
						BigDecimal importePagadoMxn = NumericUtils.bgMuliply(cuentaPorPagarMovimientoDto.getImportePagado(), cuentaPorPagarMovimientoDto.getCuentaCfdiTipoCambio());
						//Cada cfdi se pudo haber emitido en diferentes monedas
						for (CfdiImpuestoDto cfdiImpuestoDto : impuestosEgresosMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId())) {
							// Zero-valued taxes are skipped, so they never reach baseItemNameMap
							// or itemNameMap, and the tax loops further down pass over their
							// names.
							if (NumericUtils.eqZero(cfdiImpuestoDto.getValor())) continue;
							//El impuesto proporcional al pago, en la moneda del egreso y convertido con su tipo de cambio
							BigDecimal importe = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(cfdiImpuestoDto.getValor(), pagoPercent));
							BigDecimal itemImporteMxn = CfdiReportUtils.round2(NumericUtils.bgMuliply(importe, egresoDto.getTipoCambio()));
							BigDecimal baseItemImporte = NumericUtils.safeBg(baseItemNameMap.get(cfdiImpuestoDto.getNombreUnico()));
							baseItemNameMap.put(cfdiImpuestoDto.getNombreUnico(), NumericUtils.bgAdd(baseItemImporte, importe));
							BigDecimal itemImporte = NumericUtils.safeBg(itemNameMap.get(cfdiImpuestoDto.getNombreUnico()));
							itemNameMap.put(cfdiImpuestoDto.getNombreUnico(), NumericUtils.bgAdd(itemImporte, itemImporteMxn));
							//Si las retenciones no van separadas, se suman al importe de la CxP
							if (!incluyeRetencionesSeparadas && "Retension".equals(cfdiImpuestoDto.getTipo())) {
								importePagado = NumericUtils.bgAdd(importePagado, importe);
								importePagadoMxn = NumericUtils.bgAdd(importePagadoMxn, itemImporteMxn);
							}
						}
						BigDecimal savedImporte = NumericUtils.safeBg(cxpImpMxnCambioMoneda.get(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId()));
						cxpImpMxnCambioMoneda.put(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId(), NumericUtils.bgAdd(savedImporte, importePagado));
						BigDecimal savedImporteCxC = NumericUtils.safeBg(cxpSubtotalCambioMoneda.get(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId()));
						cxpSubtotalCambioMoneda.put(cuentaPorPagarMovimientoDto.getCuentaBeneficiarioId(), NumericUtils.bgAdd(savedImporteCxC, importePagadoMxn));
					}
					// With flag "__140__" on, there is one MXN charge per beneficiary, keyed with
					// the beneficiary id as in mode 1.
					if (incluyeRetencionesTotal) {
						//Creamos un movimiento por cada beneficiario
						for (Integer beneficiarioId : beneficiarios) {
							BigDecimal importeMxn = cxpSubtotalCambioMoneda.get(beneficiarioId);
							String item = "@__Total__";
							String unificadoKey = CxpLiteral + "-" + item + "-" + beneficiarioId;
							PolizaMovimientoDto cxpMov = unificadoMovimientoMap.get(unificadoKey);
							if (cxpMov == null) {
								cxpMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
								movimientosCompensacionCxP.add(cxpMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(unificadoKey, cxpMov);
							} else {
								PolizaUtils.addPagoCargo(cxpMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, egresoLeteraBuilder.toString(), importeMxn);
							}
						}
					} else {
						// With the flag off, the liability is charged in the CFDI currency under
						// an item suffixed with the first movement's currency code, and the gap to
						// the MXN amount goes to an exchange-difference line. These keys carry no
						// beneficiary id, so all beneficiaries share one total line and one
						// difference line.
						for (Integer beneficiarioId : beneficiarios) {
							BigDecimal importeCuentasPagadas = cxpImpMxnCambioMoneda.get(beneficiarioId);
							BigDecimal importeMxn = cxpSubtotalCambioMoneda.get(beneficiarioId);
							String item = "@__Total__" + cuentaPorPagarMovimientoDtos.get(0).getCuentaCfdiMoneda();
							String unificadoKey = CxpLiteral + "-" + item;
							PolizaMovimientoDto cxpMov = unificadoMovimientoMap.get(unificadoKey);
							if (cxpMov == null) {
								cxpMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, 0, egresoLeteraBuilder.toString(), importeCuentasPagadas, null);
								movimientosCompensacionCxP.add(cxpMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(unificadoKey, cxpMov);
							} else {
								PolizaUtils.addPagoCargo(cxpMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, item, egresoLeteraBuilder.toString(), importeCuentasPagadas);
							}
							//Si los montos son iguales, no habrá diferencial cambiario
							if (NumericUtils.eq(importeCuentasPagadas, importeMxn)) {
								continue;
							}
							//De lo contrario se usa el sentido del cargo o del abono segun el diferencial del tipo de cambio
							String diferenciaCambiariaCuenta = "@__Diferencia__" + cuentaPorPagarMovimientoDtos.get(0).getCuentaCfdiMoneda();
							String diferenciaCambiariaKey = CxpLiteral + "-" + diferenciaCambiariaCuenta;
							PolizaMovimientoDto difCambiariaMov = unificadoMovimientoMap.get(diferenciaCambiariaKey);
							if (difCambiariaMov == null) {
								if (NumericUtils.gt(importeMxn, importeCuentasPagadas)) { //La diferencia es el primer monto menos el segundo
									BigDecimal difereencial = NumericUtils.bgDel(importeMxn, importeCuentasPagadas);
									difCambiariaMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, diferenciaCambiariaCuenta, 0, egresoLeteraBuilder.toString(), difereencial, null);
								} else { //La diferencia es el segundo monto menos el primero
									BigDecimal difereencial = NumericUtils.bgDel(importeCuentasPagadas, importeMxn);
									difCambiariaMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, diferenciaCambiariaCuenta, 0, egresoLeteraBuilder.toString(), difereencial, null);
								}
								movimientosCompensacionCxP.add(difCambiariaMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(diferenciaCambiariaKey, difCambiariaMov);
							} else {
								// A later payment whose difference line already exists adds to it
								// as a charge or a credit, depending on its own comparison, so one
								// line can collect both.
								if (NumericUtils.gt(importeMxn, importeCuentasPagadas)) { //La diferencia es el primer monto menos el segundo
									BigDecimal difereencial = NumericUtils.bgDel(importeMxn, importeCuentasPagadas);
									PolizaUtils.addPagoCargo(difCambiariaMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, diferenciaCambiariaCuenta, egresoLeteraBuilder.toString(), difereencial);
								} else { //La diferencia es el segundo monto menos el primero
									BigDecimal difereencial = NumericUtils.bgDel(importeCuentasPagadas, importeMxn);
									PolizaUtils.addPagoAbono(difCambiariaMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), beneficiarioId, diferenciaCambiariaCuenta, egresoLeteraBuilder.toString(), difereencial);
								}
							}
						}
					}
					//Cargamos todos los impuestos de los traslados base
					for (String trasladoName : trasladosNames) {
						// Names whose share was zero are not in the map and add no line.
						if (!itemNameMap.containsKey(trasladoName)) continue;
						BigDecimal importeMxn = itemNameMap.get(trasladoName);
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(trasladoName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						String item = "@" + clave;
						String unificadoKey = CxpLiteral + "-" + item;
						PolizaMovimientoDto impuestosMov = unificadoMovimientoMap.get(unificadoKey);
						if (impuestosMov == null) {
							impuestosMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
							movimientosCompensacionCxPImpuestos.add(impuestosMov); //Agregamos a la sección cxp
							unificadoMovimientoMap.put(unificadoKey, impuestosMov);
						} else {
							PolizaUtils.addPagoAbono(impuestosMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					//agregamos los impuestos de las retenciones siempre y cuando la opción de retenciones separadas esté encendida
					if (incluyeRetencionesSeparadas) {
						for (String retencionName : retencionesNames) {
							if (!itemNameMap.containsKey(retencionName)) continue;
							BigDecimal importeMxn = itemNameMap.get(retencionName);
							CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(retencionName);
							String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
							String item = "@" + clave;
							String unificadoKey = CxpLiteral + "-" + item;
							PolizaMovimientoDto retencionMov = unificadoMovimientoMap.get(unificadoKey);
							if (retencionMov == null) {
								retencionMov = PolizaUtils.pagoMovimiento(groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), importeMxn, null);
								movimientosCompensacionCxPImpuestos.add(retencionMov); //Agregamos a la sección cxp
								unificadoMovimientoMap.put(unificadoKey, retencionMov);
							} else {
								PolizaUtils.addPagoCargo(retencionMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), importeMxn);
							}
						}
					}
				}
				// Modes 1 and 2 pay in pesos. Taxes are restated on the payment side, and the bank
				// is credited with the payment amount. In mode 2 only, the exchange result is the
				// gap between each CxP converted at its CFDI's rate and the payment amount the
				// movement records.
				if (dynamicMode == 1 || dynamicMode == 2) {
					BigDecimal hab = NumericUtils.ZERO;
					BigDecimal errorHab = NumericUtils.ZERO;
					if (dynamicMode == 2) {
						for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
							EgresoDto egresoDto = egresoIdMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId());
							// Example: 100 paid at a CFDI rate of 17 is 1700. A recorded payment
							// amount of 1800 adds 100 to hab, and one of 1650 adds 50 to errorHab.
							BigDecimal cxpTC = CfdiReportUtils.round2(NumericUtils.bgMuliply(cuentaPorPagarMovimientoDto.getImportePagado(), egresoDto.getTipoCambio()));
							BigDecimal rateDiff = cuentaPorPagarMovimientoDto.getPagoRealizadoMonto();
							if (NumericUtils.gt(rateDiff, cxpTC)) { //La diferencia es el primer monto menos el segundo
								hab = NumericUtils.bgAdd(hab, NumericUtils.bgDel(rateDiff, cxpTC));
							} else {
								if (NumericUtils.gt(cxpTC, rateDiff)) { //La diferencia es el primer monto menos el segundo
									errorHab = NumericUtils.bgAdd(errorHab, NumericUtils.bgDel(cxpTC, rateDiff));
								}
							}
						}
					}
					//Cargamos todos los impuestos de los traslados, para compensar el abono anterior
					for (String trasladoName : trasladosNames) {
						BigDecimal importeMxn = itemNameMap.get(trasladoName);
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(trasladoName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						String item = "Impuestos-" + clave;
						// Keyed as "Impuestos-" plus the label, the same form of key the non-CxP
						// branch builds, so one tax line can collect amounts from both kinds of
						// payment.
						PolizaMovimientoDto impuestosMov = unificadoMovimientoMap.get(item);
						if (impuestosMov == null) {
							impuestosMov = PolizaUtils.pagoMovimiento(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, clave, 0, egresoLeteraBuilder.toString(), importeMxn, "Doble clic para asignar cuenta de " + clave + " pagado");
							movimientosTrasladosRetenciones.add(impuestosMov); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item, impuestosMov);
						} else {
							PolizaUtils.addPagoCargo(impuestosMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, clave, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					//agregamos los impuestos de las retenciones, para compensar el cargo anterior
					for (String retencionName : retencionesNames) {
						BigDecimal importeMxn = itemNameMap.get(retencionName);
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(retencionName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						String item = "Impuestos-" + clave;
						PolizaMovimientoDto retencionMov = unificadoMovimientoMap.get(item);
						if (retencionMov == null) {
							retencionMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, clave, 0, egresoLeteraBuilder.toString(), importeMxn, "Doble clic para asignar cuenta de " + clave + " por enterar");
							movimientosTrasladosRetenciones.add(retencionMov); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item, retencionMov);
						} else {
							PolizaUtils.addPagoAbono(retencionMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, clave, egresoLeteraBuilder.toString(), importeMxn);
						}
					}
					// The first two characters of the form of payment select the bank category,
					// and unknown codes fall back to cash. When the emitter account is present, it
					// is appended to the item and to the hint text.
					NamedDescription formaPagoBanco = PaymentFormCatalog.catalog.find(StringUtils.substring(pagoRealizadoDto.getFormaPago(), 0, 2));
					if (formaPagoBanco == null) {
						formaPagoBanco = PaymentFormCatalog.cash;
					}
					String item = "__Total__" + formaPagoBanco.getName();
					boolean cuentaIncluida = false;
					if (StringUtils.isNotBlank(pagoRealizadoDto.getCuentaEmisorCuenta())) {
						item += ("__" + pagoRealizadoDto.getCuentaEmisorCuenta());
						cuentaIncluida = true;
					}
					// This is a fixed key for every CxP payment, so all their bank credits go to
					// the line the first CxP payment creates, and later ones add through
					// addPagoAbono. The non-CxP branch uses a key that includes the
					// form-of-payment name, so the two kinds never merge.
					String unificadoKey = "Gasto-__Total__";
					PolizaMovimientoDto cargoMovimientoDto1 = unificadoMovimientoMap.get(unificadoKey);
					if (cargoMovimientoDto1 == null) {
						cargoMovimientoDto1 = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), pagoRealizadoDto.getMonto(), "Doble clic para asignar cuenta de " + formaPagoBanco.getDescription() + (cuentaIncluida ? " " + pagoRealizadoDto.getCuentaEmisorCuenta() : ""));
						movimientosTotalGasto.add(cargoMovimientoDto1); //Agregamos
						unificadoMovimientoMap.put(unificadoKey, cargoMovimientoDto1);
					} else {
						PolizaUtils.addPagoAbono(cargoMovimientoDto1, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), pagoRealizadoDto.getMonto());
					}
					// errorHab becomes a charge line ending in _GAN and hab becomes a credit line
					// ending in _PER, each keyed by the payment currency. Both lines can appear
					// when different movements go in opposite directions.
					if (NumericUtils.gtZero(errorHab)) {
						String item2 = "__Total__" + "_" + pagoRealizadoDto.getMoneda() + "_GAN";
						String unificadoKey2 = "Gasto-" + item2;
						PolizaMovimientoDto habMov = unificadoMovimientoMap.get(unificadoKey2);
						if (habMov == null) {
							habMov = PolizaUtils.pagoMovimiento(groupPolizaTemplatePago, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), item2, 0, egresoLeteraBuilder.toString(), errorHab, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + pagoRealizadoDto.getMoneda());
							movimientosTotalGasto.add(habMov);
							unificadoMovimientoMap.put(unificadoKey2, habMov);
						} else {
							PolizaUtils.addPagoCargo(habMov, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item2, egresoLeteraBuilder.toString(), errorHab);
						}
					}
					if (NumericUtils.gtZero(hab)) {
						String item2 = "__Total__" + "_" + pagoRealizadoDto.getMoneda() + "_PER";
						String unificadoKey2 = "Gasto-" + item2;
						PolizaMovimientoDto perMov = unificadoMovimientoMap.get(unificadoKey2);
						if (perMov == null) {
							perMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), item2, 0, egresoLeteraBuilder.toString(), hab, "Doble clic para asignar cuenta de Perdida Cambiaria en " + pagoRealizadoDto.getMoneda());
							movimientosTotalGasto.add(perMov);
							unificadoMovimientoMap.put(unificadoKey2, perMov);
						} else {
							PolizaUtils.addPagoAbono(perMov, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item2, egresoLeteraBuilder.toString(), hab);
						}
					}
				} else { // Pagos en moneda extranjera de cfdi en moneda extranjera
					// Mode 3 pays in the CFDI's own foreign currency. The exchange result compares
					// the base (subtotal less discount, at the paid share) converted at the CFDI
					// rate with the same base at the payment rate. Taxes are converted from their
					// CFDI-currency amounts at the payment rate.
					BigDecimal hab = NumericUtils.ZERO;
					BigDecimal errorHab = NumericUtils.ZERO;
					//Diferencia cambiaria de la base entre el tipo de cambio del egreso y el del pago
					for (CuentaPorPagarMovimientoDto cuentaPorPagarMovimientoDto : cuentaPorPagarMovimientoDtos) {
						EgresoDto egresoDto = egresoIdMap.get(cuentaPorPagarMovimientoDto.getCuentaEgresoId());
						BigDecimal pagoPercent = NumericUtils.bgPercentOf(cuentaPorPagarMovimientoDto.getImportePagado(), egresoDto.getTotal());
						//el subtotal - descuentos del egreso, proporcional al pago
						BigDecimal baseImpuesto = CfdiReportUtils.round2(NumericUtils.bgAmountOfPercent(CfdiReportUtils.subtractAmounts(egresoDto.getSubtotal(), egresoDto.getDescuento()), pagoPercent));
						BigDecimal baseCfdiMxn = CfdiReportUtils.round2(NumericUtils.bgMuliply(baseImpuesto, egresoDto.getTipoCambio()));   //El Tipo Cambio del CFDI
						// Example: a base of 100 at CFDI rate 17 and payment rate 18 gives 1700
						// against 1800, adding 100 to hab. With the rates reversed, it adds 100 to
						// errorHab.
						BigDecimal baseMovMxn = CfdiReportUtils.round2(NumericUtils.bgMuliply(baseImpuesto, pagoRealizadoDto.getTipoCambio())); //El Tipo Cambio del Pago
						if (NumericUtils.gt(baseMovMxn, baseCfdiMxn)) {
							hab = NumericUtils.bgAdd(hab, NumericUtils.bgDel(baseMovMxn, baseCfdiMxn));
						} else if (NumericUtils.gt(baseCfdiMxn, baseMovMxn)) {
							errorHab = NumericUtils.bgAdd(errorHab, NumericUtils.bgDel(baseCfdiMxn, baseMovMxn));
						}
					}
					//agregamos los impuestos de los traslados, para compensar el abono anterior
					for (String trasladoName : trasladosNames) {
						if (!baseItemNameMap.containsKey(trasladoName)) continue;
						BigDecimal importeDlls = CfdiReportUtils.round2(NumericUtils.bgMuliply(baseItemNameMap.get(trasladoName), pagoRealizadoDto.getTipoCambio()));
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(trasladoName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						String item = "Impuestos-" + clave;
						PolizaMovimientoDto impuestosMov = unificadoMovimientoMap.get(item);
						if (impuestosMov == null) {
							impuestosMov = PolizaUtils.pagoMovimiento(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, clave, 0, egresoLeteraBuilder.toString(), importeDlls, "Doble clic para asignar cuenta de " + clave + " pagado");
							movimientosTrasladosRetenciones.add(impuestosMov); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item, impuestosMov);
						} else {
							PolizaUtils.addPagoCargo(impuestosMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, clave, egresoLeteraBuilder.toString(), importeDlls);
						}
					}
					//agregamos los impuestos de las retenciones, para compensar el cargo anterior
					for (String retencionName : retencionesNames) {
						if (!baseItemNameMap.containsKey(retencionName)) continue;
						BigDecimal importeDlls = CfdiReportUtils.round2(NumericUtils.bgMuliply(baseItemNameMap.get(retencionName), pagoRealizadoDto.getTipoCambio()));
						CfdiImpuestoDto cfdiImpuestoDto = impuestosMap.get(retencionName);
						String clave = PolizaUtils.impuestoLabelFromDto(cfdiImpuestoDto);
						String item = "Impuestos-" + clave;
						PolizaMovimientoDto retencionMov = unificadoMovimientoMap.get(item);
						if (retencionMov == null) {
							retencionMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, clave, 0, egresoLeteraBuilder.toString(), importeDlls, "Doble clic para asignar cuenta de " + clave + " por enterar");
							movimientosTrasladosRetenciones.add(retencionMov); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item, retencionMov);
						} else {
							PolizaUtils.addPagoAbono(retencionMov, groupPolizaTemplateCxp, pagoRealizadoDto.getId(), 0, clave, egresoLeteraBuilder.toString(), importeDlls);
						}
					}
					NamedDescription formaPagoBanco = PaymentFormCatalog.catalog.find(StringUtils.substring(pagoRealizadoDto.getFormaPago(), 0, 2));
					if (formaPagoBanco == null) {
						formaPagoBanco = PaymentFormCatalog.cash;
					}
					String item = "__Total__" + formaPagoBanco.getName();
					boolean cuentaIncluida = false;
					if (StringUtils.isNotBlank(pagoRealizadoDto.getCuentaEmisorCuenta())) {
						item += ("__" + pagoRealizadoDto.getCuentaEmisorCuenta());
						cuentaIncluida = true;
					}
					String unificadoKey = "Gasto-__Total__";
					PolizaMovimientoDto cargoMovimientoDto1 = unificadoMovimientoMap.get(unificadoKey);
					if (cargoMovimientoDto1 == null) {
						// Mode 3 credits the bank with the payment's MXN amount instead of its
						// face amount.
						cargoMovimientoDto1 = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item, 0, egresoLeteraBuilder.toString(), pagoRealizadoDto.getMontoMxn(), "Doble clic para asignar cuenta de " + formaPagoBanco.getDescription() + (cuentaIncluida ? " " + pagoRealizadoDto.getCuentaEmisorCuenta() : ""));
						movimientosTotalGasto.add(cargoMovimientoDto1); //Agregamos
						unificadoMovimientoMap.put(unificadoKey, cargoMovimientoDto1);
					} else {
						PolizaUtils.addPagoAbono(cargoMovimientoDto1, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item, egresoLeteraBuilder.toString(), pagoRealizadoDto.getMontoMxn());
					}
					if (NumericUtils.gtZero(errorHab)) {
						String item2 = "__Total__" + "_" + pagoRealizadoDto.getMoneda() + "_GAN";
						String unificadoKey2 = "Gasto-" + item2;
						PolizaMovimientoDto habMov = unificadoMovimientoMap.get(unificadoKey2);
						if (habMov == null) {
							habMov = PolizaUtils.pagoMovimiento(groupPolizaTemplatePago, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), item2, 0, egresoLeteraBuilder.toString(), errorHab, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + pagoRealizadoDto.getMoneda());
							movimientosTotalGasto.add(habMov);
							unificadoMovimientoMap.put(unificadoKey2, habMov);
						} else {
							PolizaUtils.addPagoCargo(habMov, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item2, egresoLeteraBuilder.toString(), errorHab);
						}
					}
					if (NumericUtils.gtZero(hab)) {
						String item2 = "__Total__" + "_" + pagoRealizadoDto.getMoneda() + "_PER";
						String unificadoKey2 = "Gasto-" + item2;
						PolizaMovimientoDto perMov = unificadoMovimientoMap.get(unificadoKey2);
						if (perMov == null) {
							perMov = PolizaUtils.pagoMovimientoAbono(groupPolizaTemplatePago, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), item2, 0, egresoLeteraBuilder.toString(), hab, "Doble clic para asignar cuenta de Perdida Cambiaria en " + pagoRealizadoDto.getMoneda());
							movimientosTotalGasto.add(perMov);
							unificadoMovimientoMap.put(unificadoKey2, perMov);
						} else {
							PolizaUtils.addPagoAbono(perMov, groupPolizaTemplatePago, pagoRealizadoDto.getId(), 0, item2, egresoLeteraBuilder.toString(), hab);
						}
					}
				}
			} else {
				// For a non-CxP payment, a CfdiRecibido uses its expense CFDI's taxes. Other types
				// get an EgresoDto filled from the payment (beneficiary, name, and concept as
				// serie) with zero-valued IVA transfer entries at CatalogConstants.sixteen and
				// eight, so IVA amounts in the payment's own tax JSON still find matching names
				// below.
				Map<String, CfdiImpuestoDto> impuestosMap = new HashMap<>();
				EgresoDto egresoDto0 = null;
				List<CfdiImpuestoDto> allImp = null;
				if ("CfdiRecibido".equals(pagoRealizadoDto.getTipoDocumento())) {
					egresoDto0 = getCatalogoDao().findEgreso(FilterBuilders.byId(pagoRealizadoDto.getEgresoId()));
					allImp = TaxUtils.parseTaxListJson(egresoDto0.getImpuestos());
				} else {
					//Requerimos un objeto egreso para poder tener sus impuestos correspondientes
					egresoDto0 = new EgresoDto();
					egresoDto0.setPersonaId(pagoRealizadoDto.getBeneficiarioId());
					egresoDto0.setPersonaNombre(pagoRealizadoDto.getBeneficiarioNombre());
					egresoDto0.setSerie(pagoRealizadoDto.getConcepto());
					allImp = new ArrayList<>();
					String ivaTrasladado16 = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.sixteen);
					String ivaTrasladado8 = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.eight);
					allImp.add(new CfdiImpuestoDto(ivaTrasladado16, null, "IVA", "Traslado", 1, CatalogConstants.sixteen, false, NumericUtils.ZERO));
					allImp.add(new CfdiImpuestoDto(ivaTrasladado8, null, "IVA", "Traslado", 2, CatalogConstants.eight, false, NumericUtils.ZERO));
				}
				List<CfdiImpuestoDto> trasladados = new ArrayList<>();
				List<CfdiImpuestoDto> retencions = new ArrayList<>();
				// Keeps the first tax seen for each unique name and sorts it into transfers or
				// retentions.
				for (CfdiImpuestoDto imp : allImp) {
					if (impuestosMap.containsKey(imp.getNombreUnico())) continue;
					else impuestosMap.put(imp.getNombreUnico(), imp);
					if ("Traslado".equals(imp.getTipo())) {
						trasladados.add(imp);
					} else if ("Retension".equals(imp.getTipo())) {
						retencions.add(imp);
					}
				}
				//Templates de pago del beneficiario
				Map pagoTemplateDtos = pagoMovimientoMap.get(pagoRealizadoDto.getBeneficiarioId());
				// Payment templates are cached per beneficiary, so several payments to the same
				// beneficiary query the relations once.
				if (pagoTemplateDtos == null) {
					pagoTemplateDtos = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(CollectionUtils.toList(new Filter[]{FilterFactory.or(FilterFactory.eq("e.persona_id", Integer.valueOf(pagoRealizadoDto.getBeneficiarioId())), FilterFactory.isNull("e.persona_id")), FilterFactory.eq("e.tipopoliza", Integer.valueOf(2)), FilterFactory.eq("e.agrupacion", "pago")}), null, -1, -1));
					//por persona o default
					pagoMovimientoMap.put(pagoRealizadoDto.getBeneficiarioId(), pagoTemplateDtos);
				}
				// An expense with a positive id gets its CFDI label as line text. The EgresoDto
				// built from the payment has no positive id, so its lines use the payment concept.
				String letra = egresoDto0.getId() > 0 ? CfdiReportUtils.egresoLabel(egresoDto0) : pagoRealizadoDto.getConcepto();
				//Leemos las partes del json de impuestos
				BasesImpuestos basesImpuestos = TaxUtils.parseBasesImpuestos(pagoRealizadoDto.getImpuestosMxn());
				// cargo sums all tax bases and habono sums all base discounts from the payment's
				// MXN tax JSON. Example: bases of 1000 and 200 with a discount of 50 give cargo
				// 1200 and habono 50.
				BigDecimal cargo = CfdiReportUtils.sumAmounts(NumericUtils.ZERO, basesImpuestos.baseIvaGral, basesImpuestos.baseIvaZfn, basesImpuestos.baseIvaZfs, basesImpuestos.baseIvaCero, basesImpuestos.baseIvaExento, basesImpuestos.baseNoObjeto);
				BigDecimal habono = CfdiReportUtils.sumAmounts(NumericUtils.ZERO, basesImpuestos.descIvaGral, basesImpuestos.descIvaZfn, basesImpuestos.descIvaZfs, basesImpuestos.descIvaCero, basesImpuestos.descIvaExento, basesImpuestos.descNoObjeto);
				PolizaMovimientoDto cargoMovimientoDto = null;
				String item = "Gasto-__Subtotal__";
				cargoMovimientoDto = unificadoMovimientoMap.get(item);
				if (cargoMovimientoDto == null) {
					// All non-CxP subtotals share one key and merge into a single charge. The
					// person id on that line comes from the payment that created it.
					cargoMovimientoDto = PolizaUtils.pagoMovimiento(pagoTemplateDtos, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), "__Subtotal__", 0, letra, cargo, "Doble clic para asignar cuenta de Gastos o Compras");
					movimientosSubtotalGasto.add(cargoMovimientoDto); //Agregamos a la sección subtotal
					unificadoMovimientoMap.put(item, cargoMovimientoDto);
				} else {
					PolizaUtils.addPagoCargo(cargoMovimientoDto, pagoTemplateDtos, pagoRealizadoDto.getId(), pagoRealizadoDto.getBeneficiarioId(), "__Subtotal__", letra, cargo);
				}
				if (NumericUtils.gtZero(habono)) {
					PolizaMovimientoDto abonoMovimientoDto = null;
					String item2 = "Gasto-__Descuento__";
					abonoMovimientoDto = unificadoMovimientoMap.get(item2);
					if (abonoMovimientoDto == null) {
						abonoMovimientoDto = PolizaUtils.pagoMovimientoAbono(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, "__Descuento__", 0, letra, habono, "Doble clic para asignar cuenta de Devoluciones");
						movimientosSubtotalGasto.add(abonoMovimientoDto); //Agregamos a la sección subtotal
						unificadoMovimientoMap.put(item2, abonoMovimientoDto);
					} else {
						PolizaUtils.addPagoAbono(abonoMovimientoDto, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, "__Descuento__", letra, habono);
					}
				}
				// The expected payment is bases minus discounts, plus transfers, minus retentions.
				// Example: cargo 1000, no discount, IVA 160 and an ISR retention of 100 give 1060.
				// A payment of 1100 MXN leaves 40 for the difference line, while a payment of 1060
				// or less adds none.
				BigDecimal impuesto = NumericUtils.bgDel(cargo, habono);
				impuesto = trasladados.stream()
						.map(imp -> basesImpuestos.impuestosMap.getOrDefault(imp.getNombreUnico(), NumericUtils.ZERO))
						.reduce(impuesto, (b1, b2) -> NumericUtils.bgAdd(b1, b2));
				//Restamos las retenciones
				impuesto = retencions.stream()
						.map(imp -> basesImpuestos.impuestosMap.getOrDefault(imp.getNombreUnico(), NumericUtils.ZERO))
						.reduce(impuesto, (b1, b2) -> NumericUtils.bgDel(b1, b2));
				//La diferencia se usa para verificar la deducibilidad
				if (NumericUtils.gt(pagoRealizadoDto.getMontoMxn(), impuesto)) {
					BigDecimal diferencia = NumericUtils.bgDel(pagoRealizadoDto.getMontoMxn(), impuesto);
					//La diferencia significa un gasto no deducible
					String unificadoKey = "Gasto-__Diferencia__";
					PolizaMovimientoDto errorMov = unificadoMovimientoMap.get(unificadoKey);
					if (errorMov == null) {
						errorMov = PolizaUtils.pagoMovimiento(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, "__Diferencia__", 0, letra, diferencia, "Doble clic para asignar cuenta de Gastos no Deducibles");
						movimientosSubtotalGasto.add(errorMov);
						unificadoMovimientoMap.put(unificadoKey, errorMov);
					} else {
						PolizaUtils.addPagoCargo(errorMov, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, "__Diferencia__", letra, diferencia);
					}
				}
				//Iteramos sobre los impuestos trasladados
				for (CfdiImpuestoDto cfdiImpuestoDto : trasladados) {
					// Each transfer above zero becomes a charge under "Impuestos-" plus its label,
					// merged across payments.
					BigDecimal importe = basesImpuestos.impuestosMap.getOrDefault(cfdiImpuestoDto.getNombreUnico(), NumericUtils.ZERO);
					//Si el importe es mayor a cero, colocamos el item con la clave de impuesto
					if (NumericUtils.gtZero(importe)) {
						PolizaMovimientoDto cargoMovimientoDto2 = null;
						impuesto = NumericUtils.bgAdd(impuesto, importe);
						String clave = PolizaUtils.impuestoLabel(cfdiImpuestoDto.getSiglas(), cfdiImpuestoDto.getTipo());
						String item2 = "Impuestos-" + clave;
						cargoMovimientoDto2 = unificadoMovimientoMap.get(item2);
						if (cargoMovimientoDto2 == null) {
							cargoMovimientoDto2 = PolizaUtils.pagoMovimiento(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, clave, 0, letra, importe, "Doble clic para asignar cuenta de " + clave + " Pagado");
							movimientosTrasladosRetenciones.add(cargoMovimientoDto2);
							unificadoMovimientoMap.put(item2, cargoMovimientoDto2);
						} else {
							PolizaUtils.addPagoCargo(cargoMovimientoDto2, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, clave, letra, importe);
						}
					}
				}
				//Iteramos sobre los impuestos retenidos
				for (CfdiImpuestoDto cfdiImpuestoDto : retencions) {
					BigDecimal importe = basesImpuestos.impuestosMap.getOrDefault(cfdiImpuestoDto.getNombreUnico(), NumericUtils.ZERO);
					//Si el importe es mayor a cero, colocamos el item
					if (NumericUtils.gtZero(importe)) {
						PolizaMovimientoDto abonoMovimientoDto2 = null;
						impuesto = NumericUtils.bgDel(impuesto, importe);
						String clave = PolizaUtils.impuestoLabel(cfdiImpuestoDto.getSiglas(), cfdiImpuestoDto.getTipo());
						String item2 = "Impuestos-" + clave;
						abonoMovimientoDto2 = unificadoMovimientoMap.get(item2);
						if (abonoMovimientoDto2 == null) {
							abonoMovimientoDto2 = PolizaUtils.pagoMovimientoAbono(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, clave, 0, letra, importe, "Doble clic para asignar cuenta de " + clave + " por Enterar");
							movimientosTrasladosRetenciones.add(abonoMovimientoDto2); //Agregamos a la sección impuestos
							unificadoMovimientoMap.put(item2, abonoMovimientoDto2);
						} else {
							PolizaUtils.addPagoAbono(abonoMovimientoDto2, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, clave, letra, importe);
						}
					}
				}
				// An MXN amount of zero or less adds no bank line.
				if (NumericUtils.gtZero(pagoRealizadoDto.getMontoMxn())) {
					NamedDescription formaPagoBanco = PaymentFormCatalog.catalog.find(StringUtils.substring(pagoRealizadoDto.getFormaPago(), 0, 2));
					if (formaPagoBanco == null) {
						formaPagoBanco = PaymentFormCatalog.cash;
					}
					String item9 = TotalLiteral + formaPagoBanco.getName();
					boolean cuentaIncluida = false;
					if (StringUtils.isNotBlank(pagoRealizadoDto.getCuentaEmisorCuenta())) {
						item9 += ("__" + pagoRealizadoDto.getCuentaEmisorCuenta());
						cuentaIncluida = true;
					}
					// The key includes the form-of-payment name but not the account. Payments with
					// the same form but different accounts therefore add into the line created by
					// the first of them.
					String unificadoKey = GastoLiteral + "-" + TotalLiteral + formaPagoBanco.getName();
					PolizaMovimientoDto abonoMovimientoDto1 = unificadoMovimientoMap.get(unificadoKey);
					if (abonoMovimientoDto1 == null) {
						abonoMovimientoDto1 = PolizaUtils.pagoMovimientoAbono(pagoTemplateDtos, pagoRealizadoDto.getId(), 0, item9, 0, letra, pagoRealizadoDto.getMontoMxn(), "Doble clic para asignar cuenta de " + formaPagoBanco.getDescription() + (cuentaIncluida ? " " + pagoRealizadoDto.getCuentaEmisorCuenta() : ""));
						movimientosTotalGasto.add(abonoMovimientoDto1); //Agregamos a la sección total
						unificadoMovimientoMap.put(unificadoKey, abonoMovimientoDto1);
					} else {
						PolizaUtils.addPagoAbono(abonoMovimientoDto1, pagoTemplateDtos, pagoRealizadoDto.getId(), 0, item9, letra, pagoRealizadoDto.getMontoMxn());
					}
				}
			}
		}
		// Template fields come from the first payment after sorting, which is the oldest, and its
		// date also becomes the póliza date.
		LocalDate localDate = LocalDateUtils.toLocalDate(selectedDtos.get(0).getFechaPago());
		Map<String, Object> paramsObjects = new HashMap<>();
		paramsObjects.put("${TD}", selectedDtos.get(0).getTipoDocumento());
		paramsObjects.put("${CONT_RFC}", selectedDtos.get(0).getBeneficiarioRfc());
		paramsObjects.put("${CONT_NOMBRE}", selectedDtos.get(0).getBeneficiarioNombre());
		paramsObjects.put("${CONT_CUENTA}", selectedDtos.get(0).getCuentaEmisorCuenta());
		paramsObjects.put("${AÑO}", localDate.getYear());
		paramsObjects.put("${MES}", FormatUtils.TwoDigitsFormat.format(localDate.getMonthValue()));
		paramsObjects.put("${MES_LETRA}", StringUtils.upperCase(localDate.format(LocalDateUtils.StringMonthFormat)));
		paramsObjects.put("${DIA}", FormatUtils.TwoDigitsFormat.format(localDate.getDayOfMonth()));
		paramsObjects.put("${CONCEPTO}", selectedDtos.get(0).getConcepto());
		paramsObjects.put("${FORMA_PAGO}", selectedDtos.get(0).getFormaPago());
		paramsObjects.put("${NO_OPERACION}", selectedDtos.get(0).getNumeroOperacion());
		paramsObjects.put("${CUENTA}", selectedDtos.get(0).getCuentaReceptorCuenta());
		paramsObjects.put("${COMENTARIOS}", StringUtils.trimToEmpty(selectedDtos.get(0).getComentarios()));
		//Creamos la lista de cfdis relacionados
		List cfdiPartidas = findCfdiPartidas(selectedDtos);
		// A new póliza with ejercicio, periodo and numero set to 0, zero totals, and type 2
		// labelled "Egreso". The CFDI lines gathered just above, for all selected payments, throw
		// if the payments mix emitted and received CFDIs.
		PolizaDto polizaDto = new PolizaDto();
		//La poliza
		polizaDto.setFecha(selectedDtos.get(0).getFechaPago());
		polizaDto.setEjercicio(0);
		polizaDto.setPeriodo(0);
		polizaDto.setTipo(2);
		polizaDto.setTipoString("Egreso");
		polizaDto.setNumero(0);
		polizaDto.setConcepto(polizaTemplates.renderPolizaTemplate(paramsObjects));
		polizaDto.setTotalCargo(NumericUtils.ZERO);
		polizaDto.setTotalAbono(NumericUtils.ZERO);
		polizaDto.setClaveMetodo(null);
		polizaDto.setDescripcionMetodo(null);
		polizaDto.setCodigoMoneda(null);
		polizaDto.setDescripcionMoneda(null);
		polizaDto.setTipoCambio(null);
		// The form receives the consecutive type, the póliza keys in natural order, the active
		// accounts and the CFDI lines.
		final PolizaFormPanel rn = new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getAppContext(), tipoConsecutivo, tipoPolizaList, cuentaContableDtos, getAccountingItems(), cfdiPartidas);
		rn.setTitle("Creación de Póliza de Egreso Unificada");
		if ("MXN".equals(moneda)) {
			rn.setFormTitle("Nueva Póliza Unificada para " + Integer.toString(selectedDtos.size()) + " Pagos");
		} else {
			rn.setFormTitle("Nueva Póliza Unificada para " + Integer.toString(selectedDtos.size()) + " Pagos (Moneda: " + moneda + ")");
		}
		List<PolizaMovimientoDto> movimientoDtos = new ArrayList<>();
		movimientoDtos.addAll(movimientosCompensacionCxP);
		movimientoDtos.addAll(movimientosCompensacionCxPImpuestos);
		movimientoDtos.addAll(movimientosSubtotalGasto);
		movimientoDtos.addAll(movimientosTrasladosRetenciones);
		movimientoDtos.addAll(movimientosTotalGasto);
		movimientoDtos.addAll(movimientosExtrasGasto);
		// Movements are numbered in section order, using the same templates and parameters that
		// render the concept.
		PolizaUtils.numberMovimientos(movimientoDtos, polizaTemplates, paramsObjects);
		// The form receives the ids of all selected payments. On save, every one of them is
		// reloaded, since the póliza now links them all.
		if (rn.loadPoliza(TipoPoliza.Pago, CollectionUtils.getIds(selectedDtos), polizaDto, movimientoDtos)) {
			for (PagoRealizadoDto pojo : selectedDtos) {
				PagoRealizadoDto db = getCatalogoDao().findPagoRealizado(FilterBuilders.byId(pojo.getId()));
				getTable().getPojoModel().updatePojo(db);
			}
			SwingHelper.reselectSelectedRows((JTable) getTable());
		}
	}


    /**
     * Writes the IVA check workbook for the selected year and period and opens it. Each entry of
     * the report's "pagos-contabilidad" array gets a row with payment data and its VAT in columns
     * 0–6. When it has a póliza, the póliza data goes in 7–10 and one row per IVA account goes in
     * 11–14. Two formula totals at the bottom compare the cash-flow side with the accounting side.
     */
    final void exportFlowReport(boolean showCfdi) {
        int year = ((NamedObject) yearCombo.getSelectedItem()).getId();
        // A year id of -1 is refused. The date range comes from the selected year and period.
        if (year == -1) throw new RuntimeException("El reporte no se puede generar para todos los años");

        Date[] dates = FormUtils.selectedDates(yearCombo, periodCombo);
        JSONObject report = this.getReportService().getJsonFechasDetalle(dates[0], dates[1], showCfdi);
        // Tax names by code, from setting "__229__", let TaxAmounts sort each payment's tax JSON
        // into its fields.
        Map taxNames = TaxUtils.mapTaxNamesByCode(getCompanyService().findJsonObjectByName("__229__"));

        File file = null;
        try {
            // A temporary file, deleted when the JVM exits, holds the workbook. Errors creating it
            // are rethrown unchecked.
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Workbook wb = ExcelHelper.createWorkbookForFile(file);
        IndexedColorMap indexedColorMap = ExcelHelper.getIndexedColorMap(wb);

        Font font = ExcelHelper.createFont(wb, null, 10, false, false);
        Font fontInvalid = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.RED.getIndex());
        Font fontNoDeducible = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font fontParcial= ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.PINK.getIndex());
        Font fontBold = ExcelHelper.createFont(wb, null, 10, true, false);

        // Each text style has a decimal twin with the same font. A row uses the pair chosen below,
        // so its amount and account cells share one colour.
        CellStyle normalCellStyle = wb.createCellStyle();
        normalCellStyle.setFont(font);

        CellStyle invalidCellStyle = wb.createCellStyle();
        invalidCellStyle.setFont(fontInvalid);

        CellStyle noDeducibleCellStyle = wb.createCellStyle();
        noDeducibleCellStyle.setFont(fontNoDeducible);

        CellStyle parcialCellStyle = wb.createCellStyle();
        parcialCellStyle.setFont(fontParcial);

        CellStyle normalCenteredCellStyle = wb.createCellStyle();
        normalCenteredCellStyle.setFont(font);
        normalCenteredCellStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle boldNormalCellStyle = wb.createCellStyle();
        boldNormalCellStyle.setFont(fontBold);

        CellStyle boldCenteredCellStyle = wb.createCellStyle();
        boldCenteredCellStyle.setFont(fontBold);
        boldCenteredCellStyle.setAlignment(HorizontalAlignment.CENTER);

        CellStyle blueTitle = wb.createCellStyle();
        blueTitle.setFont(fontBold);
        blueTitle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) blueTitle).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), indexedColorMap));
        blueTitle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle yellowTitle = wb.createCellStyle();
        yellowTitle.setFont(fontBold);
        yellowTitle.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) yellowTitle).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), indexedColorMap));
        yellowTitle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        CellStyle dateStyle = wb.createCellStyle();
        dateStyle.setFont(font);
        dateStyle.setDataFormat((short) 14);

        CellStyle integerStyle = wb.createCellStyle();
        integerStyle.setFont(font);
        integerStyle.setDataFormat((short) 1);

        CellStyle decimalStyle = wb.createCellStyle();
        decimalStyle.setFont(font);
        decimalStyle.setDataFormat((short) 4);

        CellStyle decimalInvalidStyle = wb.createCellStyle();
        decimalInvalidStyle.setFont(fontInvalid);
        decimalInvalidStyle.setDataFormat((short) 4);

        CellStyle decimalNoDeducibleStyle = wb.createCellStyle();
        decimalNoDeducibleStyle.setFont(fontNoDeducible);
        decimalNoDeducibleStyle.setDataFormat((short) 4);

        CellStyle decimalParcialStyle = wb.createCellStyle();
        decimalParcialStyle.setFont(fontParcial);
        decimalParcialStyle.setDataFormat((short) 4);

        Sheet sheet1 = ExcelHelper.createSheet(wb, "Hoja 1");
        EmpresaDto company = new EmpresaDto();
        company.setNombre(report.getString("empresa"));
        company.setRfc(report.getString("rfc"));

        String period = ((NamedObject) periodCombo.getSelectedItem()).getName();
        ExcelHelper.writeReportHeader(wb, sheet1, company, "Revisión Contable-Fiscal para IVA", String.format("Periodo %s del %s", period, year));
        // Row 6 holds two merged title bands: columns 0–6 for the payment and 7–14 for the póliza,
        // matching the header cells below.
        sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 0, 6, 6)));
        sheet1.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 7, 6, 14)));

        // Data starts at row 8, below the title band in row 6 and the column headers in row 7.
        int rowNum = 8;
        Row titlesRow = ExcelHelper.getOrCreateRow(sheet1, rowNum-2);
        ExcelHelper.setCellStringStyled(titlesRow, 0, "Información del Egreso", blueTitle);
        ExcelHelper.setCellStringStyled(titlesRow, 7, "Información de la Póliza", yellowTitle);
        AtomicInteger cellNum = new AtomicInteger(0);

        Row headersRow = ExcelHelper.getOrCreateRow(sheet1, rowNum-1);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Beneficiario", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Deducible", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Fecha", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Forma de Pago", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Concepto", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Importe IVA", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Moneda", blueTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Ejercicio", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Periodo", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Número", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Fecha", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Monto", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Cuenta", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Nombre", yellowTitle);
        ExcelHelper.setCellStringStyled(headersRow, cellNum.getAndIncrement(), "Referencia", yellowTitle);

        JSONArray jsonFlow = report.getJSONArray("pagos-contabilidad");
        AtomicInteger accounts = new AtomicInteger(0);
        for (int i = 0, I = jsonFlow.length(); i < I; i++) {
            JSONObject jsonFlowItem = jsonFlow.getJSONObject(i);
            // Lambdas may capture only effectively final locals, so the payment's first row is
            // copied into rowNum_ for the account writer below.
            int rowNum_=rowNum;
            Row row = ExcelHelper.getOrCreateRow(sheet1, rowNum_);
            cellNum.set(0);
            accounts.set(0);
            TaxAmounts tax_ = new TaxAmounts(jsonFlowItem.getString("impuestosMxn"), taxNames);
            // The cash-flow VAT is ivaOther plus iva8 from the MXN tax JSON. The accounting side
            // is the "iva" group total only when the entry has pEjercicio (the póliza columns) and
            // that group; otherwise it is zero.
            BigDecimal ivaSum_ = CfdiReportUtils.sumAmounts(tax_.ivaOther, tax_.iva8);
            BigDecimal ivaAccounting = jsonFlowItem.has("pEjercicio") && jsonFlowItem.has("iva") ? jsonFlowItem.getJSONObject("iva").getBigDecimal("total") : NumericUtils.ZERO;
            // rows whose cash-flow VAT differs from the accounting entry are highlighted
            CellStyle cs, cs2;
            // Example: a VAT of 160 against a póliza total of 150 turns the row red. With matching
            // amounts, deducible "No Aplica" gives orange, "No Deducible" gives pink, and any
            // other value the plain style.
            if (NumericUtils.ne(ivaSum_, ivaAccounting)) {
                cs = invalidCellStyle;
                cs2 = decimalInvalidStyle;
            } else if ("No Aplica".equals(jsonFlowItem.optString("deducible"))) {
                cs = noDeducibleCellStyle;
                cs2 = decimalNoDeducibleStyle;
            }else if ("No Deducible".equals(jsonFlowItem.optString("deducible"))) {
                cs = parcialCellStyle;
                cs2 = decimalParcialStyle;
            }else {
                cs = normalCellStyle;
                cs2 = decimalStyle;
            }
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.optString("beneficiario"), normalCellStyle);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.optString("deducible"), normalCellStyle);
            ExcelHelper.setCellDateStyled(row, cellNum.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, jsonFlowItem.getString("fecha")), dateStyle);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getString("formaPago"), normalCellStyle);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getString("concepto"), normalCellStyle);
            ExcelHelper.setCellDecimalStyled(row, cellNum.getAndIncrement(), ivaSum_, cs2);
            ExcelHelper.setCellStringStyled(row, cellNum.getAndIncrement(), jsonFlowItem.optString("moneda"), normalCellStyle);

            // Without a póliza, only the payment row is written, and the next payment takes the
            // following row.
            if (!jsonFlowItem.has("pEjercicio")) {
                rowNum += 1;
            } else {
                ExcelHelper.setCellDoubleStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getInt("pEjercicio"), integerStyle);
                ExcelHelper.setCellDoubleStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getInt("pPeriodo"), integerStyle);
                ExcelHelper.setCellDoubleStyled(row, cellNum.getAndIncrement(), jsonFlowItem.getInt("pNumero"), integerStyle);
                ExcelHelper.setCellDateStyled(row, cellNum.getAndIncrement(), FormatUtils.parse(FormatUtils.SimpleDateFormat, jsonFlowItem.getString("pFecha")), dateStyle);

                // Writes one tax group's accounts from the current column: amount, account key,
                // name, and the distinct non-blank references joined by commas. It writes one row
                // per account, starting at the payment's row, then moves the column two ahead.
                // accounts keeps the largest account count seen for this payment.
                Consumer<String> taxCons = (taxGroup) -> {
                    if (jsonFlowItem.has(taxGroup)) {
                        JSONObject FM = jsonFlowItem.getJSONObject(taxGroup);
                        JSONObject acc = FM.getJSONObject("cuentas");
                        accounts.set(Math.max(accounts.get(), acc.length()));
                        Set<String> keys = acc.keySet();
                        int ak = 0;
                        for (String c : keys) {
                            JSONObject cta = acc.getJSONObject(c);
                            Row row2 = ExcelHelper.getOrCreateRow(sheet1, rowNum_ + ak++);
                            ExcelHelper.setCellDecimalStyled(row2, cellNum.get(), cta.getBigDecimal("monto"), cs2);
                            ExcelHelper.setCellStringStyled(row2, cellNum.get()+1, c, cs);
                            ExcelHelper.setCellStringStyled(row2, cellNum.get()+2, cta.getString("nombre"), cs);
                            List<String> refs=new ArrayList<>();
                            JSONArray refs_=cta.getJSONArray("ref");
                            for (int r=0;r<refs_.length();r++){
                                if (refs_.getString(r).length()>0) refs.add(refs_.getString(r));
                            }
                            ExcelHelper.setCellStringStyled(row2, cellNum.get()+3, refs.stream().distinct().collect(Collectors.joining(", ")), cs);
                        }
                    }
                    cellNum.set(cellNum.get()+2);
                };

                taxCons.accept("iva");

                // The payment occupies as many rows as it has accounts, and at least one. Example:
                // three accounts use rows r to r+2, and the next payment starts at r+3.
                rowNum += Math.max(accounts.get(), 1);
            }
        }

        Row totalRow= ExcelHelper.getOrCreateRow(sheet1, rowNum+2);
        ExcelHelper.setCellStringStyled(totalRow, 8, "Total Flujo de Efectivo", boldNormalCellStyle);
        // The cash-flow sum covers column 5 from row 6 up to rowNum minus the last payment's
        // account count. Example: a last payment at row 20 with three accounts leaves rowNum at
        // 23, so the range ends at row 20, that payment's own row.
        ExcelHelper.setCellFormulaStyled(totalRow, 10, "SUM(" + ExcelHelper.toRangeAddress(6,5, rowNum-accounts.get(), 5) + ")", decimalStyle);
        Row accountingTotalRow= ExcelHelper.getOrCreateRow(sheet1, rowNum+3);
        ExcelHelper.setCellStringStyled(accountingTotalRow, 8, "Total Contabilidad", boldNormalCellStyle);
        // The account amounts of column 11 are summed over every data row, up to rowNum - 1, so
        // the last item's extra account rows are included.
        ExcelHelper.setCellFormulaStyled(accountingTotalRow, 10, "SUM(" + ExcelHelper.toRangeAddress(6,11, rowNum-1, 11) + ")", decimalStyle);

        file = ExcelHelper.writeWorkbookToFile(wb, file);
        GuiUtils.openFile(file);
    }



    /**
     * Builds the expense póliza for one payment, opens it in the póliza form, and returns whether
     * the form saved it; on save, the payment is reloaded into the table. Movements are numbered
     * from 1 in build order, and the templates renumber them unless ordenar is cleared. row and
     * rows only label the form title. Each document type has its own branch: CFDI-backed CxP,
     * other CxP, refunds on emitted CFDIs, payroll, and received CFDIs or payments without a
     * document.
     */
    final boolean createPagoPoliza(Window window, PagoRealizadoDto pago, int row, int rows,
                                   CuentaPorPagarBancosCrearPolizaXdata xdata,
                                   PolizaTemplates templates, boolean showPoliza) {
        // The póliza keys in natural order and the active accounts by number are both handed to
        // the form.
        List cuentas = getCatalogoDao().listClavesPoliza();
        Collections.sort(cuentas, new NaturalOrderComparator());
        List cuentas2;
        cuentas2 = getCatalogoDao().findCuentasContables(toList(eq("e.inactiva", false)),
                toList(asc("e.cuenta")),
                -1, -1);
        final List<PolizaMovimientoDto> movimientos = new ArrayList<>();
        int movId = 0;
        // ordenar is cleared for non-CFDI CxP and for payroll, whose lines keep the order in which
        // they are built.
        boolean ordenar = true;
        final String moneda = CfdiReportUtils.currencyOrMxn(pago.getMoneda(), pago.getTipoCambio());
        if ("CxP".equals(pago.getTipoDocumento())) {
            // Se debe verificar que todas las CxP usadas para el pago tengan póliza de pasivo contabilizado.
            // ***************************************************************************************************
            List<CuentaPorPagarMovimientoDto> cxps;
            cxps = getCatalogoDao().findCuentasPorPagarMovimiento(FilterBuilders.eq(
                    "e.pagorealizado_id", pago.getId()),
                    null, -1, -1);
            // Every movement must have a liability póliza and none may be cancelled. The first
            // failure throws before any line is built.
            for (CuentaPorPagarMovimientoDto movimiento : cxps) {
                if (movimiento.getCuentaPolizaPasivoId() == 0) {
                    throw new RuntimeException("Alguna CxP en el pago no ha sido contabilizada");
                }
                if (movimiento.getCuentaPolizaCancelacionId() > 0) {
                    throw new RuntimeException("Alguna CxP en el pago tiene póliza de eliminación de pasivo");
                }
            }
            // Only the first movement's origin decides the branch.
            if ("CfdiRecibido".equals(cxps.get(0).getCuentaOrigen())) {
                // Verifiquemos que todas las CxP estén en una sola moneda.
                // ********************************************************
                List<String> monedas = new ArrayList<>();
                // The same currency rules as createPolizaUnificada apply: a single CFDI currency,
                // no foreign payment of a peso debt, and a foreign payment must match the CFDI
                // currency.
                for (CuentaPorPagarMovimientoDto movimiento : cxps) {
                    if (CfdiReportUtils.isPesoAmount(movimiento.getCuentaCfdiMoneda(), movimiento.getCuentaCfdiTipoCambio())) {
                        CfdiReportUtils.addIfNotNullAndFlag(monedas, !monedas.contains("MXN"), "MXN");
                    } else {
                        CfdiReportUtils.addIfNotNullAndFlag(monedas, !monedas.contains(movimiento.getCuentaCfdiMoneda()), movimiento.getCuentaCfdiMoneda());
                    }
                }
                if (monedas.size() > 1) {
                    throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen cuentas de dos o más monedas diferentes " + monedas.get(0) + " y " + monedas.get(1) + ". Contacte a Acme Sistemas para una solución.");
                }
                // all is true when the CFDI currency was MXN. Removing "MXN" leaves only the
                // foreign code, if any.
                boolean all = monedas.remove("MXN");
                if (all && !"MXN".equals(moneda)) {
                    throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a Acme Sistemas para una solución.");
                }
                if (!"MXN".equals(moneda) && monedas.size() == 1 && !monedas.get(0).equals(moneda)) {
                    throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a Acme Sistemas para una solución.");
                }
                // Cargar la información de los egresos.
                // *************************************
                List<Integer> egresoIds = cxps.stream().map(cm -> cm.getCuentaEgresoId()).collect(Collectors.toList());
                // Expense ids follow movement order and can repeat. The tax-name loop tolerates
                // repeats because it skips names already seen.
                Map<Integer, List<CfdiImpuestoDto>> egresoImpuestos = new HashMap<>();
                List<EgresoDto> egresos;
                egresos = getCatalogoDao().findEgresos(FilterBuilders.in("e.id", egresoIds),
                        toList(asc("e.fechaexpedicion")), -1, -1);
                for (EgresoDto egreso : egresos) {
                    egresoImpuestos.put(egreso.getId(), TaxUtils.parseTaxListJson(egreso.getImpuestos()));
                }
                List<String> tuImpuestos = new ArrayList<>();
                List<String> turImpuestos = new ArrayList<>();
                Map<String, CfdiImpuestoDto> impuestos = new HashMap<>();
                for (Integer egresoId : egresoIds) {
                    CfdiImpuestoDto imp;
                    for (int j = 0; j < egresoImpuestos.get(egresoId).size(); j = j + 1) {
                        imp = egresoImpuestos.get(egresoId).get(j);
                        if ("Traslado".equals(imp.getTipo()) && !tuImpuestos.contains(imp.getNombreUnico())) {
                            tuImpuestos.add(imp.getNombreUnico());
                            impuestos.put(imp.getNombreUnico(), imp);
                        } else if ("Retension".equals(imp.getTipo()) && !turImpuestos.contains(imp.getNombreUnico())) {
                            turImpuestos.add(imp.getNombreUnico());
                            impuestos.put(imp.getNombreUnico(), imp);
                        }
                    }
                }

                Map<Integer, EgresoDto> egresoMap = new HashMap<>();
                // Labels of the expense CFDIs in expedition-date order, joined by commas. The
                // result is the concept of every CFDI-backed CxP line.
                StringBuilder conceptos = new StringBuilder();
                for (EgresoDto egreso : egresos) {
                    if (conceptos.length() > 0) {
                        conceptos.append(", ");
                    }
                    conceptos.append(CfdiReportUtils.egresoLabel(egreso));
                    egresoMap.put(egreso.getId(), egreso);
                }

                // El pago puede amparar CxP de diferentes beneficiarios.
                List<Integer> clienteIds = new ArrayList<>();
                for (CuentaPorPagarMovimientoDto cxp : cxps) {
                    if (!clienteIds.contains(cxp.getCuentaBeneficiarioId())) {
                        clienteIds.add(cxp.getCuentaBeneficiarioId());
                    }
                }

                List cuentasCobroPolizas;
                // Liability templates for the CxP beneficiaries or for no person (tipopoliza 3,
                // "cxp"), and payment templates for the payment's beneficiary or for no person
                // (tipopoliza 2, "pago").
                cuentasCobroPolizas = getCatalogoDao().findRelacionesPolizaSimple(toList(
                        or(in("e.persona_id", clienteIds), isNull("e.persona_id")),
                        eq("e.tipopoliza", 3),
                        eq("e.agrupacion", "cxp")),
                        null, -1, -1);
                Map cuentasCobro = PolizaUtils.indexRelaciones(cuentasCobroPolizas);

                List cuentasPagoPolizas;
                cuentasPagoPolizas = getCatalogoDao().findRelacionesPolizaSimple(toList(
                        or(eq("e.persona_id", pago.getBeneficiarioId()), isNull("e.persona_id")),
                        eq("e.tipopoliza", 2),
                        eq("e.agrupacion", "pago")),
                        null, -1, -1);
                Map cuentasPago = PolizaUtils.indexRelaciones(cuentasPagoPolizas);
                // The payment's MXN tax JSON, read per movement in mode 1 only.
                JSONObject json = new JSONObject(pago.getImpuestosMxn());

                // 1: deuda y pago en MXN; 2: deuda en moneda extranjera y pago en MXN; 3: pago en moneda extranjera.
                int compatibilidadCxPyPago;
                if (all && "MXN".equals(moneda)) {
                    compatibilidadCxPyPago = 1;
                } else if (!all && "MXN".equals(moneda)) {
                    compatibilidadCxPyPago = 2;
                } else {
                    compatibilidadCxPyPago = 3;
                }

                String movConcepto;
                Map<Integer, BigDecimal> importes = new HashMap<>(), importesMxn = new HashMap<>();
                Map<String, BigDecimal> montoImpuestosAlt = null, cxpMontoImpuestos;
                // Mode 1 uses the stored MXN tax amounts per movement. When isPasivarRetenciones
                // is false, each retention is added into the beneficiary's total. Example: 1160
                // paid with an ISR retention of 100 gives a charge of 1260 for that beneficiary.
                if (compatibilidadCxPyPago == 1) {
                    cxpMontoImpuestos = new HashMap<>();
                    for (CuentaPorPagarMovimientoDto cxp : cxps) {
                        BigDecimal importeBg = safeBg(importesMxn.get(cxp.getCuentaBeneficiarioId()));
                        importeBg = bgAdd(importeBg, cxp.getImportePagado());
                        List<CfdiImpuestoDto> _impuestos = egresoImpuestos.get(cxp.getCuentaEgresoId());

                        JSONObject cxpJson = TaxUtils.getCuentaEgresoJson(cxp, json);

                        for (CfdiImpuestoDto impuesto : _impuestos) {
                            if (!cxpJson.has(impuesto.getNombreUnico())) {
                                continue;
                            }
                            BigDecimal monto = cxpJson.getBigDecimal(impuesto.getNombreUnico());
                            BigDecimal previos = safeBg(cxpMontoImpuestos.get(impuesto.getNombreUnico()));
                            cxpMontoImpuestos.put(impuesto.getNombreUnico(), bgAdd(monto, previos));
                            if (!xdata.isPasivarRetenciones() && "Retension".equals(impuesto.getTipo())) {
                                importeBg = bgAdd(importeBg, monto);
                            }
                        }
                        importesMxn.put(cxp.getCuentaBeneficiarioId(), importeBg);
                    }
                    BigDecimal total = ZERO;
                    // One charge per beneficiary in first-seen order, then a credit per transfer
                    // tax, then a charge per retention when retentions are kept separate.
                    for (Integer clienteId : clienteIds) {
                        BigDecimal importeBg = importesMxn.get(clienteId);
                        movId = movId + 1;
                        movConcepto = "@__Total__";
                        PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimiento(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), importeBg, null);
                        movimientos.add(movimiento);
                        total = bgAdd(total, importeBg);
                    }
                    for (String impuestoMxn : tuImpuestos) {
                        BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                        CfdiImpuestoDto impto = impuestos.get(impuestoMxn);
                        String impuestoString = PolizaUtils.impuestoLabel(impto.getSiglas(), impto.getTipo());
                        movConcepto = "@" + impuestoString;
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento;
                        movimiento = PolizaUtils.pagoMovimientoAbono(cuentasCobro, pago.getId(), 0, movConcepto, movId, conceptos.toString(), importeBg, null);
                        movimientos.add(movimiento);
                    }
                    if (xdata.isPasivarRetenciones()) {
                        for (String impuestoMxn : turImpuestos) {
                            BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                            CfdiImpuestoDto impto = impuestos.get(impuestoMxn);
                            String impuestoString = PolizaUtils.impuestoLabel(impto.getSiglas(), impto.getTipo());
                            movConcepto = "@" + impuestoString;
                            movId = movId + 1;
                            PolizaMovimientoDto movimiento;
                            movimiento = PolizaUtils.pagoMovimiento(cuentasCobro, pago.getId(), 0, movConcepto, movId, conceptos.toString(), importeBg, null);
                            movimientos.add(movimiento);
                        }
                    }
                } else {
                    // Modes 2 and 3 take each tax at the paid share of its CFDI. montoImpuestosAlt
                    // keeps the CFDI-currency amounts and cxpMontoImpuestos the MXN amounts at the
                    // CFDI rate. Per beneficiary, importes collects totals in the CFDI currency
                    // and importesMxn the totals at the CxP's CFDI rate. Example: 500 paid of a
                    // 1000 CFDI with 160 of tax at rate 17 gives 80 and 1360 MXN.
                    montoImpuestosAlt = new HashMap<>();
                    cxpMontoImpuestos = new HashMap<>();
                    for (CuentaPorPagarMovimientoDto cxp : cxps) {
                        EgresoDto egreso = egresoMap.get(cxp.getCuentaEgresoId());
                        BigDecimal proporcion = bgPercentOf(cxp.getImportePagado(), egreso.getTotal());
                        BigDecimal _importe = cxp.getImportePagado();
                        BigDecimal _importeMxn = bgMuliply(cxp.getImportePagado(), cxp.getCuentaCfdiTipoCambio());
                        for (CfdiImpuestoDto impuesto : egresoImpuestos.get(cxp.getCuentaEgresoId())) {
                            if (eqZero(impuesto.getValor())) {
                                continue;
                            }
                            BigDecimal monto = CfdiReportUtils.round2(bgAmountOfPercent(impuesto.getValor(), proporcion));
                            BigDecimal montoMxn = CfdiReportUtils.round2(bgMuliply(monto, egreso.getTipoCambio()));
                            BigDecimal previo;
                            previo = safeBg(montoImpuestosAlt.get(impuesto.getNombreUnico()));
                            montoImpuestosAlt.put(impuesto.getNombreUnico(), bgAdd(previo, monto));
                            previo = safeBg(cxpMontoImpuestos.get(impuesto.getNombreUnico()));
                            cxpMontoImpuestos.put(impuesto.getNombreUnico(), bgAdd(previo, montoMxn));
                            if (!xdata.isPasivarRetenciones() && "Retension".equals(impuesto.getTipo())) {
                                _importe = bgAdd(_importe, monto);
                                _importeMxn = bgAdd(_importeMxn, montoMxn);
                            }
                        }
                        importes.put(cxp.getCuentaBeneficiarioId(), bgAdd(safeBg(importes.get(cxp.getCuentaBeneficiarioId())), _importe));
                        importesMxn.put(cxp.getCuentaBeneficiarioId(), bgAdd(safeBg(importesMxn.get(cxp.getCuentaBeneficiarioId())), _importeMxn));
                    }
                    // When isMonExtEnPesos is true, there is a single MXN charge per beneficiary.
                    // Otherwise there is a charge in the CFDI currency per beneficiary, plus an
                    // exchange-difference line for the gap to the MXN amount.
                    if (xdata.isMonExtEnPesos()) {
                        for (Integer clienteId : clienteIds) {
                            movConcepto = "@__Total__";
                            BigDecimal importeBg = importesMxn.get(clienteId);
                            movId = movId + 1;
                            PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimiento(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), importeBg, null);
                            movimientos.add(movimiento);
                        }
                    } else {
                        for (Integer clienteId : clienteIds) {
                            movConcepto = "@__Total__" + cxps.get(0).getCuentaCfdiMoneda();
                            BigDecimal importeBg = importes.get(clienteId);
                            BigDecimal importeMxnBg = importesMxn.get(clienteId);
                            movId = movId + 1;
                            PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimiento(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), importeBg, null);
                            movimientos.add(movimiento);
                            // Example as coded: 100 in the CFDI currency and 1800 MXN give a
                            // charge of 1700. If the MXN figure is lower, the gap becomes a
                            // credit. Equal figures add no line.
                            movConcepto = "@__Diferencia__" + cxps.get(0).getCuentaCfdiMoneda();
                            if (gt(importeMxnBg, importeBg)) {
                                BigDecimal diferencia = bgDel(importeMxnBg, importeBg);
                                movId = movId + 1;
                                movimiento = PolizaUtils.pagoMovimiento(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), diferencia, null);
                                movimientos.add(movimiento);
                            } else if (lt(importeMxnBg, importeBg)) {
                                BigDecimal diferencia = bgDel(importeBg, importeMxnBg);
                                movId = movId + 1;
                                movimiento = PolizaUtils.pagoMovimientoAbono(cuentasCobro, pago.getId(), clienteId, movConcepto, movId, conceptos.toString(), diferencia, null);
                                movimientos.add(movimiento);
                            }
                        }
                    }
                    // Only tax names that received a non-zero amount above get lines.
                    for (String impuestoMxn : tuImpuestos) {
                        if (!cxpMontoImpuestos.containsKey(impuestoMxn)) {
                            continue;
                        }
                        BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                        String impuestoString = PolizaUtils.impuestoLabelFromDto(impuestos.get(impuestoMxn));
                        movConcepto = "@" + impuestoString;
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimientoAbono(cuentasCobro, pago.getId(), 0, movConcepto, movId, conceptos.toString(), importeBg, null);
                        movimientos.add(movimiento);
                    }
                    if (xdata.isPasivarRetenciones()) {
                        for (String impuestoMxn : turImpuestos) {
                            if (!cxpMontoImpuestos.containsKey(impuestoMxn)) {
                                continue;
                            }
                            BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                            String impuestoString = PolizaUtils.impuestoLabelFromDto(impuestos.get(impuestoMxn));
                            movConcepto = "@" + impuestoString;
                            movId = movId + 1;
                            PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimiento(cuentasCobro, pago.getId(), 0, movConcepto, movId, conceptos.toString(), importeBg, null);
                            movimientos.add(movimiento);
                        }
                    }
                }
                // Mode 3 compares each CxP's base at the CFDI rate with the same base at the
                // payment rate. A higher payment-rate figure adds to perdida, and a lower one adds
                // to ganancia. Example: a base of 100 at rates 17 and 18 gives 1700 and 1800, so
                // perdida is 100.
                if (compatibilidadCxPyPago != 1 && compatibilidadCxPyPago != 2) {
                    // Pago en moneda extranjera: diferencias cambiarias entre el tipo de cambio del CFDI y el del pago.
                    BigDecimal movImporteMxnBg;
                    BigDecimal perdida = ZERO, ganancia = ZERO;
                    for (CuentaPorPagarMovimientoDto cxp : cxps) {
                        EgresoDto egreso = egresoMap.get(cxp.getCuentaEgresoId());
                        BigDecimal proporcion = bgPercentOf(cxp.getImportePagado(), egreso.getTotal());
                        BigDecimal movImporteBg = CfdiReportUtils.round2(bgAmountOfPercent(CfdiReportUtils.subtractAmounts(egreso.getSubtotal(), egreso.getDescuento()), proporcion));
                        BigDecimal CxpImporteMxn = CfdiReportUtils.round2(bgMuliply(movImporteBg, egreso.getTipoCambio()));
                        BigDecimal cobroImporteMxn = CfdiReportUtils.round2(bgMuliply(movImporteBg, pago.getTipoCambio()));
                        if (gt(cobroImporteMxn, CxpImporteMxn)) {
                            perdida = bgAdd(perdida, bgDel(cobroImporteMxn, CxpImporteMxn));
                        } else if (gt(CxpImporteMxn, cobroImporteMxn)) {
                            ganancia = bgAdd(ganancia, bgDel(CxpImporteMxn, cobroImporteMxn));
                        }
                    }
                    for (String impuestoMxn : tuImpuestos) {
                        if (!montoImpuestosAlt.containsKey(impuestoMxn)) {
                            continue;
                        }
                        // Taxes are converted from their CFDI-currency amounts at the payment rate
                        // and rounded to two decimals.
                        movImporteMxnBg = CfdiReportUtils.round2(bgMuliply(montoImpuestosAlt.get(impuestoMxn), pago.getTipoCambio()));
                        String impuestoCodigo = PolizaUtils.impuestoLabelFromDto(impuestos.get(impuestoMxn));
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimiento(cuentasPago, pago.getId(), 0, impuestoCodigo, movId, conceptos.toString(), movImporteMxnBg, "Doble clic para asignar cuenta de " + impuestoCodigo + " pagado");
                        movimientos.add(movimiento);
                    }
                    for (String impuestoMxn : turImpuestos) {
                        if (!montoImpuestosAlt.containsKey(impuestoMxn)) {
                            continue;
                        }
                        movImporteMxnBg = CfdiReportUtils.round2(bgMuliply(montoImpuestosAlt.get(impuestoMxn), pago.getTipoCambio()));
                        String impuestoCodigo = PolizaUtils.impuestoLabelFromDto(impuestos.get(impuestoMxn));
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimientoAbono(cuentasPago, pago.getId(), 0, impuestoCodigo, movId, conceptos.toString(), movImporteMxnBg, "Doble clic para asignar cuenta de " + impuestoCodigo + " por enterar");
                        movimientos.add(movimiento);
                    }

                    NamedDescription paymentCategory = PaymentFormCatalog.catalog.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
                    if (paymentCategory == null) {
                        paymentCategory = PaymentFormCatalog.cash;
                    }
                    movConcepto = "__Total__" + paymentCategory.getName();
                    boolean cat = false;
                    if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                        movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                        cat = true;
                    }
                    movId = movId + 1;
                    // The bank credit uses the payment's MXN amount.
                    PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimientoAbono(cuentasPago, pago.getId(), 0, movConcepto, movId, conceptos.toString(), pago.getMontoMxn(), "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : ""));
                    movimientos.add(movimiento);

                    // Only one exchange line is written: ganancia as a charge if it is above zero,
                    // otherwise perdida as a credit.
                    if (gtZero(ganancia)) {
                        movConcepto = "__Total___" + pago.getMoneda() + "_GAN";
                        movId = movId + 1;
                        movimiento = PolizaUtils.pagoMovimiento(cuentasPago, pago.getId(), pago.getBeneficiarioId(), movConcepto, movId, conceptos.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + pago.getMoneda());
                        movimientos.add(movimiento);
                    } else if (gtZero(perdida)) {
                        movConcepto = "__Total___" + pago.getMoneda() + "_PER";
                        movId = movId + 1;
                        movimiento = PolizaUtils.pagoMovimientoAbono(cuentasPago, pago.getId(), pago.getBeneficiarioId(), movConcepto, movId, conceptos.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + pago.getMoneda());
                        movimientos.add(movimiento);
                    }
                } else {
                    BigDecimal perdida = ZERO, ganancia = ZERO;
                    // In mode 2, each CxP converted at its CFDI rate is compared with the payment
                    // amount the movement records. Paying more adds to perdida and paying less
                    // adds to ganancia. Example: 100 at rate 17 is 1700, and a recorded 1800 gives
                    // perdida 100. Mode 1 leaves both at zero.
                    if (compatibilidadCxPyPago == 2) {
                        for (CuentaPorPagarMovimientoDto cxp : cxps) {
                            EgresoDto egreso = egresoMap.get(cxp.getCuentaEgresoId());
                            BigDecimal cxpImporteMxn = CfdiReportUtils.round2(bgMuliply(cxp.getImportePagado(), egreso.getTipoCambio()));
                            BigDecimal pagoRealizadoMonto = cxp.getPagoRealizadoMonto();
                            if (gt(pagoRealizadoMonto, cxpImporteMxn)) {
                                perdida = bgAdd(perdida, bgDel(pagoRealizadoMonto, cxpImporteMxn));
                            } else if (gt(cxpImporteMxn, pagoRealizadoMonto)) {
                                ganancia = bgAdd(ganancia, bgDel(cxpImporteMxn, pagoRealizadoMonto));
                            }
                        }
                    }
                    // The payment-side tax lines take the MXN amounts collected above: transfers
                    // as charges, retentions as credits.
                    for (String impuestoMxn : tuImpuestos) {
                        BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                        String impuestoCodigo = PolizaUtils.impuestoLabelFromDto(impuestos.get(impuestoMxn));
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimiento(cuentasPago, pago.getId(), 0, impuestoCodigo, movId, conceptos.toString(), importeBg, "Doble clic para asignar cuenta de " + impuestoCodigo + " pagado");
                        movimientos.add(movimiento);
                    }
                    for (String impuestoMxn : turImpuestos) {
                        BigDecimal importeBg = cxpMontoImpuestos.get(impuestoMxn);
                        String impuestoCodigo = PolizaUtils.impuestoLabelFromDto(impuestos.get(impuestoMxn));
                        movId = movId + 1;
                        PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimientoAbono(cuentasPago, pago.getId(), 0, impuestoCodigo, movId, conceptos.toString(), importeBg, "Doble clic para asignar cuenta de " + impuestoCodigo + " por enterar");
                        movimientos.add(movimiento);
                    }

                    NamedDescription paymentCategory = PaymentFormCatalog.catalog.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
                    if (paymentCategory == null) {
                        paymentCategory = PaymentFormCatalog.cash;
                    }
                    movConcepto = "__Total__" + paymentCategory.getName();
                    boolean cat = false;
                    if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                        movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                        cat = true;
                    }
                    movId = movId + 1;
                    // Modes 1 and 2 pay in pesos, so the face amount is used for the bank credit.
                    PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimientoAbono(cuentasPago, pago.getId(), 0, movConcepto, movId, conceptos.toString(), pago.getMonto(), "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : ""));
                    movimientos.add(movimiento);

                    if (gtZero(ganancia)) {
                        movConcepto = "__Total___" + pago.getMoneda() + "_GAN";
                        movId = movId + 1;
                        movimiento = PolizaUtils.pagoMovimiento(cuentasPago, pago.getId(), pago.getBeneficiarioId(), movConcepto, movId, conceptos.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + pago.getMoneda());
                        movimientos.add(movimiento);
                    } else if (gtZero(perdida)) {
                        movConcepto = "__Total___" + pago.getMoneda() + "_PER";
                        movId = movId + 1;
                        movimiento = PolizaUtils.pagoMovimientoAbono(cuentasPago, pago.getId(), pago.getBeneficiarioId(), movConcepto, movId, conceptos.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + pago.getMoneda());
                        movimientos.add(movimiento);
                    }
                }
            } else {
                // CxP de otro origen: se usan las cuentas generales de CxP y de pago.
                Map cuentasCxp = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(toList(
                        isNull("e.persona_id"),
                        eq("e.tipopoliza", 3),
                        eq("e.agrupacion", "cxp")),
                        null, -1, -1));
                Map cuentasPago = PolizaUtils.indexRelaciones(getCatalogoDao().findRelacionesPolizaSimple(toList(
                        isNull("e.persona_id"),
                        eq("e.tipopoliza", 2),
                        eq("e.agrupacion", "pago")),
                        null, -1, -1));
                movId = movId + 1;
                // Two lines of the full payment amount, a liability charge and a bank credit, kept
                // in this order because ordenar is cleared.
                movimientos.add(PolizaUtils.pagoMovimiento(cuentasCxp, pago.getId(), 0, "@__Total__", movId, pago.getConcepto(), pago.getMonto(), null));
                NamedDescription paymentCategory = PaymentFormCatalog.catalog.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
                if (paymentCategory == null) {
                    paymentCategory = PaymentFormCatalog.cash;
                }
                String movConcepto = "__Total__" + paymentCategory.getName();
                boolean cat = false;
                if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                    movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                    cat = true;
                }
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimientoAbono(cuentasPago, pago.getId(), 0, movConcepto, movId, pago.getConcepto(), pago.getMonto(), "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : "")));
                ordenar = false;
            }
        } else if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
            String movConcepto;

            // Antes que nada, cargamos el CFDI Ingreso.
            // *****************************************
            IngresoDto ingreso;
            // Refund on an emitted CFDI. The relations come from the client's "cobro" entries
            // (tipopoliza 1) plus the default "pago" entries (tipopoliza 2), merged into one
            // index.
            ingreso = getCatalogoDao().findIngreso(FilterBuilders.byId(pago.getIngresoId()));
            List<CfdiImpuestoDto> impuestos;
            impuestos = TaxUtils.parseTaxListJson(ingreso.getImpuestos());
            // Datos de pólizas.
            // *****************
            List cfdiCuentas = getCatalogoDao().findRelacionesPolizaSimple(toList(
                    eq("e.persona_id", pago.getBeneficiarioId()),
                    eq("e.tipopoliza", 1),
                    eq("e.agrupacion", "cobro")),
                    null, -1, -1);
            cfdiCuentas.addAll(getCatalogoDao().findRelacionesPolizaSimple(toList(
                    isNull("e.persona_id"),
                    eq("e.tipopoliza", 2),
                    eq("e.agrupacion", "pago")),
                    null, -1, -1));
            Map cfdiCuentaMap = PolizaUtils.indexRelaciones(cfdiCuentas);

            // Calculate CFDI totals
            // *********************
            String concepto = CfdiReportUtils.ingresoLabel(ingreso);
            // Bases and discounts per IVA class are summed over every group of the payment's tax
            // JSON. "pag_mxn", "imp" and "desc_imp" are skipped, and any other key goes into
            // cfdiMontoMap.
            BigDecimal cfdiIvaGralBg = ZERO, cfdiIvaZfnBg = ZERO, cfdiIvaZfsBg = ZERO, cfdiIvaCeroBg = ZERO, cfdiIvaExentoBg = ZERO, cfdiIvaNoObjetoBg = ZERO, cfdiDescIvaGralBg = ZERO, cfdiDescIvaZfnBg = ZERO, cfdiDescIvaZfsBg = ZERO, cfdiDescIvaCeroBg = ZERO, cfdiDescIvaExentoBg = ZERO, cfdiDescIvaNoObjetoBg = ZERO;
            JSONObject json, json2;
            Map<String, BigDecimal> cfdiMontoMap = new HashMap<>();
            BigDecimal montoBg = pago.getMonto();
            json = new JSONObject(pago.getImpuestosMxn());
            // The JSON has two levels: an object per outer key, each holding amounts by name.
            for (String fchStr : json.keySet()) {
                json2 = json.getJSONObject(fchStr);
                for (String key2 : json2.keySet()) {
                    if ("pag_mxn".equals(key2) || "imp".equals(key2) || "desc_imp".equals(key2)) {
                        continue;
                    }
                    if ("base_iva_gral".equals(key2)) {
                        cfdiIvaGralBg = bgAdd(cfdiIvaGralBg, json2.getBigDecimal(key2));
                    } else if ("base_iva_zfn".equals(key2)) {
                        cfdiIvaZfnBg = bgAdd(cfdiIvaZfnBg, json2.getBigDecimal(key2));
                    } else if ("base_iva_zfs".equals(key2)) {
                        cfdiIvaZfsBg = bgAdd(cfdiIvaZfsBg, json2.getBigDecimal(key2));
                    } else if ("base_iva_cero".equals(key2)) {
                        cfdiIvaCeroBg = bgAdd(cfdiIvaCeroBg, json2.getBigDecimal(key2));
                    } else if ("base_iva_exento".equals(key2)) {
                        cfdiIvaExentoBg = bgAdd(cfdiIvaExentoBg, json2.getBigDecimal(key2));
                    } else if ("base_no_objeto".equals(key2)) {
                        cfdiIvaNoObjetoBg = bgAdd(cfdiIvaNoObjetoBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_gral".equals(key2)) {
                        cfdiDescIvaGralBg = bgAdd(cfdiDescIvaGralBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_zfn".equals(key2)) {
                        cfdiDescIvaZfnBg = bgAdd(cfdiDescIvaZfnBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_zfs".equals(key2)) {
                        cfdiDescIvaZfsBg = bgAdd(cfdiDescIvaZfsBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_cero".equals(key2)) {
                        cfdiDescIvaCeroBg = bgAdd(cfdiDescIvaCeroBg, json2.getBigDecimal(key2));
                    } else if ("desc_iva_exento".equals(key2)) {
                        cfdiDescIvaExentoBg = bgAdd(cfdiDescIvaExentoBg, json2.getBigDecimal(key2));
                    } else if ("desc_no_objeto".equals(key2)) {
                        cfdiDescIvaNoObjetoBg = bgAdd(cfdiDescIvaNoObjetoBg, json2.getBigDecimal(key2));
                    } else {
                        cfdiMontoMap.put(key2, bgAdd(safeBg(cfdiMontoMap.get(key2)), json2.getBigDecimal(key2)));
                    }
                }
            }

            // For a foreign currency, every sum and the payment amount are converted at the
            // payment rate and rounded to two decimals. Example: a general-rate base of 100 at
            // rate 18 becomes 1800.
            if (!"MXN".equals(moneda)) {
                cfdiIvaGralBg = CfdiReportUtils.round2(bgMuliply(cfdiIvaGralBg, pago.getTipoCambio()));
                cfdiIvaZfnBg = CfdiReportUtils.round2(bgMuliply(cfdiIvaZfnBg, pago.getTipoCambio()));
                cfdiIvaZfsBg = CfdiReportUtils.round2(bgMuliply(cfdiIvaZfsBg, pago.getTipoCambio()));
                cfdiIvaCeroBg = CfdiReportUtils.round2(bgMuliply(cfdiIvaCeroBg, pago.getTipoCambio()));
                cfdiIvaExentoBg = CfdiReportUtils.round2(bgMuliply(cfdiIvaExentoBg, pago.getTipoCambio()));
                cfdiIvaNoObjetoBg = CfdiReportUtils.round2(bgMuliply(cfdiIvaNoObjetoBg, pago.getTipoCambio()));

                cfdiDescIvaGralBg = CfdiReportUtils.round2(bgMuliply(cfdiDescIvaGralBg, pago.getTipoCambio()));
                cfdiDescIvaZfnBg = CfdiReportUtils.round2(bgMuliply(cfdiDescIvaZfnBg, pago.getTipoCambio()));
                cfdiDescIvaZfsBg = CfdiReportUtils.round2(bgMuliply(cfdiDescIvaZfsBg, pago.getTipoCambio()));
                cfdiDescIvaCeroBg = CfdiReportUtils.round2(bgMuliply(cfdiDescIvaCeroBg, pago.getTipoCambio()));
                cfdiDescIvaExentoBg = CfdiReportUtils.round2(bgMuliply(cfdiDescIvaExentoBg, pago.getTipoCambio()));
                cfdiDescIvaNoObjetoBg = CfdiReportUtils.round2(bgMuliply(cfdiDescIvaNoObjetoBg, pago.getTipoCambio()));

                montoBg = CfdiReportUtils.round2(bgMuliply(montoBg, pago.getTipoCambio()));
                for (String key2 : cfdiMontoMap.keySet().stream().collect(Collectors.toList())) {
                    cfdiMontoMap.put(key2, CfdiReportUtils.round2(bgMuliply(cfdiMontoMap.get(key2), pago.getTipoCambio())));
                }
            }

            // Bases are charged under "__Descuento__" items and discounts under "__Subtotal__"
            // items, one line per IVA class above zero, matching the hints for returns and for
            // income.
            if (gtZero(cfdiIvaGralBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__", movId, concepto, cfdiIvaGralBg, "Doble clic para asignar cuenta de Devoluciones a la Tasa General"));
            }
            if (gtZero(cfdiIvaZfnBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__Zfn", movId, concepto, cfdiIvaZfnBg, "Doble clic para asignar cuenta de Devoluciones en la Zona Fronteriza Norte"));
            }
            if (gtZero(cfdiIvaZfsBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__Zfs", movId, concepto, cfdiIvaZfsBg, "Doble clic para asignar cuenta de Devoluciones en la Zona Fronteriza Sur"));
            }
            if (gtZero(cfdiIvaCeroBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__Cero", movId, concepto, cfdiIvaCeroBg, "Doble clic para asignar cuenta de Devoluciones a la Tasa Cero"));
            }
            if (gtZero(cfdiIvaExentoBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__Exento", movId, concepto, cfdiIvaExentoBg, "Doble clic para asignar cuenta de Devoluciones Exentas"));
            }
            if (gtZero(cfdiIvaNoObjetoBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Descuento__NoObjeto", movId, concepto, cfdiIvaNoObjetoBg, "Doble clic para asignar cuenta de Devoluciones No Objeto de Impuestos"));
            }
            if (gtZero(cfdiDescIvaGralBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__", movId, concepto, cfdiDescIvaGralBg, "Doble clic para asignar cuenta de Ingresos a la Tasa General"));
            }
            if (gtZero(cfdiDescIvaZfnBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__Zfn", movId, concepto, cfdiDescIvaZfnBg, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza Norte"));
            }
            if (gtZero(cfdiDescIvaZfsBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__Zfs", movId, concepto, cfdiDescIvaZfsBg, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza Sur"));
            }
            if (gtZero(cfdiDescIvaCeroBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__Cero", movId, concepto, cfdiDescIvaCeroBg, "Doble clic para asignar cuenta de Ingresos a la Tasa Cero"));
            }
            if (gtZero(cfdiDescIvaExentoBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__Exento", movId, concepto, cfdiDescIvaExentoBg, "Doble clic para asignar cuenta de Ingresos Exentas"));
            }
            if (gtZero(cfdiDescIvaNoObjetoBg)) {
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__NoObjeto", movId, concepto, cfdiDescIvaNoObjetoBg, "Doble clic para asignar cuenta de Ingresos No Objeto de Impuestos"));
            }
            // Tax lines use each tax's full value from the emitted CFDI, not a share of it.
            // Transfers are charges, and every other type is a credit.
            for (CfdiImpuestoDto imp : impuestos) {
                if (gtZero(imp.getValor())) {
                    PolizaMovimientoDto movimiento;
                    String id = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
                    if ("Traslado".equals(imp.getTipo())) {
                        movConcepto = "Doble clic para asignar cuenta de " + id + " Pagado";
                        movId = movId + 1;
                        movimiento = PolizaUtils.pagoMovimiento(cfdiCuentaMap, pago.getId(), 0, id, movId, concepto, imp.getValor(), movConcepto);
                    } else {
                        movConcepto = "Doble clic para asignar cuenta de " + id + " por Enterar";
                        movId = movId + 1;
                        movimiento = PolizaUtils.pagoMovimientoAbono(cfdiCuentaMap, pago.getId(), 0, id, movId, concepto, imp.getValor(), movConcepto);
                    }
                    movimientos.add(movimiento);
                }
            }
            NamedDescription paymentCategory = PaymentFormCatalog.catalog.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
            if (paymentCategory == null) {
                paymentCategory = PaymentFormCatalog.cash;
            }
            movConcepto = "__Total__" + paymentCategory.getName();
            boolean cat = false;
            if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                cat = true;
            }
            movId = movId + 1;
            // The bank credit uses montoBg, the payment amount after any conversion.
            PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimientoAbono(cfdiCuentaMap, pago.getId(), 0, movConcepto, movId, concepto, montoBg, "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : ""));
            movimientos.add(movimiento);
        } else if ("Nomina".equals(pago.getTipoDocumento())) {
            // Payroll: the relations, income records, perceptions and deductions come from the
            // payroll xdata for this payment. Taxes from all income records are listed without
            // merging, so each one becomes its own credit.
            String movConcepto;

            // Antes que nada, cargamos los datos de la nómina.
            // ************************************************
            CuentaPorPagarBancosCrearPolizaNominaXdata nomina = getXdataFactory().buildPolizaNominaById(pago.getId());
            // Datos de pólizas.
            // *****************
            Map nominaCuentasMap = PolizaUtils.indexRelaciones(nomina.getRelaciones());
            List<CfdiImpuestoDto> impuestos = new ArrayList<>();
            for (IngresoDto ingreso : nomina.getIngresos()) {
                impuestos.addAll(TaxUtils.parseTaxListJson(ingreso.getImpuestos()));
            }
            // Importe acumulado y descripción por clave.
            Map<String, MutablePair<BigDecimal, String>>
                    percepciones = new HashMap<>(), deducciones = new HashMap<>();
            // Perceptions and deductions are summed per key (gravado plus exento), keeping the
            // description of the first entry. Example: key 001 for two employees with 5000 and
            // 3000 totals 8000.
            for (PercepcionConsultaDto percepcion : nomina.getPercepciones()) {
                if (!percepciones.containsKey(percepcion.getClave())) {
                    percepciones.put(percepcion.getClave(), MutablePair.of(ZERO, percepcion.getDescripcion()));
                }
                MutablePair<BigDecimal, String> par = percepciones.get(percepcion.getClave());
                par.setLeft(CfdiReportUtils.sumAmounts(par.getLeft(), percepcion.getImporteGravado(), percepcion.getImporteExento()));
            }
            for (DeduccionConsultaDto deduccion : nomina.getDeducciones()) {
                if (!deducciones.containsKey(deduccion.getClave())) {
                    deducciones.put(deduccion.getClave(), MutablePair.of(ZERO, deduccion.getDescripcion()));
                }
                MutablePair<BigDecimal, String> par = deducciones.get(deduccion.getClave());
                par.setLeft(CfdiReportUtils.sumAmounts(par.getLeft(), deduccion.getImporteGravado(), deduccion.getImporteExento()));
            }
            List<String> fchKeys = percepciones.keySet().stream().collect(Collectors.toList()),
                    fchKeys2 = deducciones.keySet().stream().collect(Collectors.toList());
            // Keys are sorted in natural order, so key 2 comes before key 10.
            Collections.sort(fchKeys, new NaturalOrderComparator());
            Collections.sort(fchKeys2, new NaturalOrderComparator());
            for (String fchKey : fchKeys) {
                MutablePair<BigDecimal, String> fch = percepciones.get(fchKey);
                if (lteZero(fch.getLeft())) {
                    continue;
                }
                // Keys listed in the xdata breakdown get one line per employee entry, carrying the
                // person id; other keys get a single summed line. Totals of zero or less are
                // skipped. Each movement's concept is replaced by the description.
                if (!xdata.getDesglosePercepciones().contains(fchKey)) {
                    movId = movId + 1;
                    movimientos.add(PolizaUtils.pagoMovimiento(nominaCuentasMap, pago.getId(), 0, fch.getRight(), movId, pago.getConcepto(), fch.getLeft(), String.format("Doble clic para asignar cuenta de %s", fch.getRight())));
                    movimientos.get(movimientos.size() - 1).setConcepto(fch.getRight());
                } else {
                    // Desglose por empleado.
                    for (PercepcionConsultaDto percepcion : nomina.getPercepciones().stream().filter(p -> p.getClave().equals(fchKey)).collect(Collectors.toList())) {
                        movId = movId + 1;
                        movimientos.add(PolizaUtils.pagoMovimiento(nominaCuentasMap, pago.getId(), percepcion.getPersonaId(), fch.getRight(), movId, pago.getConcepto(), CfdiReportUtils.sumAmounts(percepcion.getImporteExento(), percepcion.getImporteGravado()), String.format("Doble clic para asignar cuenta de %s para %s", fch.getRight(), percepcion.getPersonaNombre())));
                        movimientos.get(movimientos.size() - 1).setConcepto(fch.getRight());
                    }
                }
            }
            for (String fchKey : fchKeys2) {
                MutablePair<BigDecimal, String> fch = deducciones.get(fchKey);
                if (lteZero(fch.getLeft())) {
                    continue;
                }
                // Deductions follow the same pattern as perceptions, but as credits.
                if (!xdata.getDesgloseDeducciones().contains(fchKey)) {
                    movId = movId + 1;
                    movimientos.add(PolizaUtils.pagoMovimientoAbono(nominaCuentasMap, pago.getId(), 0, fch.getRight(), movId, pago.getConcepto(), fch.getLeft(), String.format("Doble clic para asignar cuenta de %s", fch.getRight())));
                    movimientos.get(movimientos.size() - 1).setConcepto(fch.getRight());
                } else {
                    // Desglose por empleado.
                    for (DeduccionConsultaDto deduccion : nomina.getDeducciones().stream().filter(p -> p.getClave().equals(fchKey)).collect(Collectors.toList())) {
                        movId = movId + 1;
                        movimientos.add(PolizaUtils.pagoMovimientoAbono(nominaCuentasMap, pago.getId(), deduccion.getPersonaId(), fch.getRight(), movId, pago.getConcepto(), CfdiReportUtils.sumAmounts(deduccion.getImporteExento(), deduccion.getImporteGravado()), String.format("Doble clic para asignar cuenta de %s para %s", fch.getRight(), deduccion.getPersonaNombre())));
                        movimientos.get(movimientos.size() - 1).setConcepto(fch.getRight());
                    }
                }
            }
            for (CfdiImpuestoDto imp : impuestos) {
                if (gtZero(imp.getValor())) {
                    PolizaMovimientoDto movimiento;
                    String id = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
                    movId = movId + 1;
                    movimiento = PolizaUtils.pagoMovimientoAbono(nominaCuentasMap, pago.getId(), 0, id, movId, pago.getConcepto(), imp.getValor(), "Doble clic para asignar cuenta de " + id);
                    movimientos.add(movimiento);
                }
            }
            NamedDescription paymentCategory = PaymentFormCatalog.catalog.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
            if (paymentCategory == null) {
                paymentCategory = PaymentFormCatalog.cash;
            }
            movConcepto = "__Total__" + paymentCategory.getName();
            boolean cat = false;
            if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                movConcepto = movConcepto + "__" + pago.getCuentaEmisorCuenta();
                cat = true;
            }
            movId = movId + 1;
            // The payroll bank hint uses the category name, where the other branches use its
            // description.
            PolizaMovimientoDto movimiento = PolizaUtils.pagoMovimientoAbono(nominaCuentasMap, pago.getId(), 0, movConcepto, movId, pago.getConcepto(), pago.getMonto(), "Doble clic para asignar cuenta de " + paymentCategory.getName() + (cat ? " " + pago.getCuentaEmisorCuenta() : ""));
            movimientos.add(movimiento);
            ordenar = false;
        } else {
            // Pago de CFDI Recibido(s) o de otro origen.
            // ******************************************
            List<EgresoDto> egresos;
            List<CfdiImpuestoDto> impuestos;

            // CfdiRecibido loads one expense. CfdisRecibidos loads all alternate expenses by
            // expedition date and combines their taxes.
            if ("CfdiRecibido".equals(pago.getTipoDocumento())) {
                egresos = toList(getCatalogoDao().findEgreso(FilterBuilders.byId(pago.getEgresoId())));
                impuestos = TaxUtils.parseTaxListJson(egresos.get(0).getImpuestos());
            } else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
                List<Integer> ids = getCatalogoDao().listIdsPagoRealizadoAlternos(pago.getId());
                egresos = getCatalogoDao().findEgresos(FilterBuilders.in("e.id", ids), toList(asc("e.fechaexpedicion")), -1, -1);
                impuestos = new ArrayList<>();
                for (EgresoDto egreso : egresos) {
                    impuestos.addAll(TaxUtils.parseTaxListJson(egreso.getImpuestos()));
                }
            } else {
                // Sin CFDI: un egreso con los datos del pago y traslados de IVA en cero.
                egresos = new ArrayList<>();
                EgresoDto egreso = new EgresoDto();
                egreso.setPersonaId(pago.getBeneficiarioId());
                egreso.setPersonaNombre(pago.getBeneficiarioNombre());
                egreso.setSerie(pago.getConcepto());
                egresos.add(egreso);

                impuestos = new ArrayList<>();
                String ivaKey16 = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.sixteen);
                String ivaKey8 = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.eight);
                impuestos.add(new CfdiImpuestoDto(ivaKey16, null, "IVA", "Traslado", 1, CatalogConstants.sixteen, false, ZERO));
                impuestos.add(new CfdiImpuestoDto(ivaKey8, null, "IVA", "Traslado", 2, CatalogConstants.eight, false, ZERO));
            }
            Map<String, CfdiImpuestoDto> impuestoMap = new HashMap<>();
            List<CfdiImpuestoDto> tus = new ArrayList<>(), turs = new ArrayList<>();
            for (CfdiImpuestoDto imp : impuestos) {
                if (impuestoMap.containsKey(imp.getNombreUnico())) {
                    continue;
                }
                impuestoMap.put(imp.getNombreUnico(), imp);
                if ("Traslado".equals(imp.getTipo())) {
                    tus.add(imp);
                } else if ("Retension".equals(imp.getTipo())) {
                    turs.add(imp);
                }
            }
            List<Integer> personaIds = new ArrayList<>();
            Map<Integer, StringBuilder> nombreCuentas = new HashMap<>();
            Map<Integer, BigDecimal> acumulados = new HashMap<>();
            BigDecimal subtotal = ZERO;
            StringBuilder descuentosConceptos = new StringBuilder("CFDI ");
            BigDecimal descuentos = ZERO;
            Map<String, StringBuilder> nombreCuentaImpuestos = new HashMap<>();
            Map<String, BigDecimal> montoCuentaImpuestos = new HashMap<>();
            Map<Integer, String> nombrePersonas = new HashMap<>();
            String concepto;
            // A single expense with id 0 means there is no CFDI, so the payment concept is used.
            // Otherwise the labels are joined by commas with the prefix "CFDI ".
            if (egresos.size() == 1 && egresos.get(0).getId() == 0) {
                concepto = pago.getConcepto();
            } else {
                concepto = egresos.stream().map(cm -> CfdiReportUtils.egresoLabel(cm)).collect(Collectors.joining(", ", "CFDI ", ""));
            }
            // Each expense reads its own group of the payment's tax JSON, keyed by the expense id
            // as text. A group must therefore exist for every expense, including the one built
            // from the payment.
            JSONObject impuestos2 = new JSONObject(pago.getImpuestosMxn());
            for (EgresoDto egreso : egresos) {
                JSONObject egresoJson = new JSONObject();
                egresoJson.put(Integer.toString(egreso.getId()), impuestos2.getJSONObject(Integer.toString(egreso.getId())));
                String cfdiConcepto = CfdiReportUtils.egresoLabel(egreso);
                BasesImpuestos bases = TaxUtils.sumBasesImpuestos(egresoJson);
                BigDecimal baseGral = CfdiReportUtils.sumAmounts(ZERO, bases.baseIvaGral, bases.baseIvaZfn, bases.baseIvaZfs, bases.baseIvaCero, bases.baseIvaExento, bases.baseNoObjeto);
                BigDecimal montoDescuento = CfdiReportUtils.sumAmounts(ZERO, bases.descIvaGral, bases.descIvaZfn, bases.descIvaZfs, bases.descIvaCero, bases.descIvaExento, bases.descNoObjeto);

                subtotal = CfdiReportUtils.sumAmounts(subtotal, baseGral);
                descuentos = CfdiReportUtils.sumAmounts(descuentos, montoDescuento);

                // Per person, the base and the CFDI labels accumulate, and the first expense of a
                // person fixes its name. Example: two CFDIs from one supplier with bases of 1000
                // and 500 give one subtotal line of 1500 labelled with both.
                if (personaIds.contains(egreso.getPersonaId())) {
                    acumulados.put(egreso.getPersonaId(), bgAdd(acumulados.get(egreso.getPersonaId()), baseGral));
                    nombreCuentas.get(egreso.getPersonaId()).append(", ");
                    nombreCuentas.get(egreso.getPersonaId()).append(cfdiConcepto);
                } else {
                    personaIds.add(egreso.getPersonaId());
                    acumulados.put(egreso.getPersonaId(), baseGral);
                    StringBuilder sb = new StringBuilder();
                    if (egreso.getId() > 0) {
                        sb.append("CFDI ");
                    }
                    sb.append(cfdiConcepto);
                    nombreCuentas.put(egreso.getPersonaId(), sb);
                    nombrePersonas.put(egreso.getPersonaId(), egreso.getPersonaNombre());
                }
                if (gtZero(montoDescuento)) {
                    // Mayor que el prefijo "CFDI ".
                    if (descuentosConceptos.length() > 5) {
                        descuentosConceptos.append(", ");
                    }
                    descuentosConceptos.append(cfdiConcepto);
                }
                // Tax amounts, and the labels of the CFDIs that carry them, are gathered by tax
                // key. Zero amounts are skipped.
                for (String key : (Set<String>) (Set) bases.impuestosMap.keySet()) {
                    BigDecimal monto = bases.impuestosMap.get(key);
                    if (eqZero(monto)) {
                        continue;
                    }
                    if (!nombreCuentaImpuestos.containsKey(key)) {
                        StringBuilder sb = new StringBuilder();
                        if (egreso.getId() > 0) {
                            sb.append("CFDI ");
                        }
                        sb.append(cfdiConcepto);
                        nombreCuentaImpuestos.put(key, sb);
                        montoCuentaImpuestos.put(key, monto);
                    } else {
                        nombreCuentaImpuestos.get(key).append(", " + cfdiConcepto);
                        montoCuentaImpuestos.put(key, CfdiReportUtils.sumAmounts(montoCuentaImpuestos.get(key), monto));
                    }
                }
            }
            // Payment templates for all persons involved or for no person (tipopoliza 2, "pago").
            List pagoCuentas = getCatalogoDao().findRelacionesPolizaSimple(toList(
                    or(in("e.persona_id", personaIds), isNull("e.persona_id")),
                    eq("e.tipopoliza", 2),
                    eq("e.agrupacion", "pago")),
                    null, -1, -1);
            Map pagoCuentaMap = PolizaUtils.indexRelaciones(pagoCuentas);

            String cuentaLabel;
            // One subtotal charge per person, in first-seen order.
            for (Integer personaId : personaIds) {
                BigDecimal montoBg = acumulados.get(personaId);
                String nombrePersona = nombrePersonas.getOrDefault(personaId, "");
                String cuentaConcepto = nombreCuentas.get(personaId).toString();
                cuentaLabel = "__Subtotal__";
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(pagoCuentaMap, pago.getId(), personaId, cuentaLabel, movId, cuentaConcepto, montoBg, "Doble clic para asignar cuenta de Gastos o Compras " + nombrePersona));
            }

            if (gtZero(descuentos)) {
                cuentaLabel = "__Descuento__";
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimientoAbono(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, descuentosConceptos.toString(), descuentos, "Doble clic para asignar cuenta de Devoluciones"));
            }

            // Saldo esperado: subtotal menos descuentos, más traslados, menos retenciones.
            BigDecimal neto = CfdiReportUtils.subtractAmounts(subtotal, descuentos);
            BigDecimal conTraslados = tus.stream()
                    .map(tu -> montoCuentaImpuestos.getOrDefault(tu.getNombreUnico(), ZERO))
                    .reduce(neto, (a, b) -> bgAdd(a, b));
            BigDecimal saldoPorPagar = turs.stream()
                    .map(tur -> montoCuentaImpuestos.getOrDefault(tur.getNombreUnico(), ZERO))
                    .reduce(conTraslados, (a, b) -> bgDel(a, b));

            // Example: subtotal 1000, discount 100, IVA 144 and no retentions give 1044. A payment
            // of 1100 MXN adds a charge of 56 for the difference; a payment of 1044 or less adds
            // none.
            if (gt(pago.getMontoMxn(), saldoPorPagar)) {
                BigDecimal MontoProvision = bgDel(pago.getMontoMxn(), saldoPorPagar);
                cuentaLabel = "__Diferencia__";
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimiento(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, concepto, MontoProvision, "Doble clic para asignar cuenta de Gastos no Deducibles"));
            }

            // Transfers become charges and retentions become credits, each labelled with the CFDIs
            // that carry it.
            for (CfdiImpuestoDto imp : tus) {
                BigDecimal montoBg = montoCuentaImpuestos.getOrDefault(imp.getNombreUnico(), ZERO);
                if (gtZero(montoBg)) {
                    cuentaLabel = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
                    String impuestoConcepto = nombreCuentaImpuestos.get(imp.getNombreUnico()).toString();
                    movId = movId + 1;
                    movimientos.add(PolizaUtils.pagoMovimiento(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, impuestoConcepto, montoBg, "Doble clic para asignar cuenta de " + cuentaLabel + " Pagado"));
                    saldoPorPagar = CfdiReportUtils.sumAmounts(saldoPorPagar, montoBg);
                }
            }

            for (CfdiImpuestoDto imp : turs) {
                BigDecimal montoBg = montoCuentaImpuestos.getOrDefault(imp.getNombreUnico(), ZERO);
                if (gtZero(montoBg)) {
                    cuentaLabel = PolizaUtils.impuestoLabel(imp.getSiglas(), imp.getTipo());
                    String impuestoConcepto = nombreCuentaImpuestos.get(imp.getNombreUnico()).toString();
                    movId = movId + 1;
                    movimientos.add(PolizaUtils.pagoMovimientoAbono(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, impuestoConcepto, montoBg, "Doble clic para asignar cuenta de " + cuentaLabel + " por Enterar"));
                    saldoPorPagar = CfdiReportUtils.subtractAmounts(saldoPorPagar, montoBg);
                }
            }

            // The bank credit is the MXN payment amount. A zero amount adds no bank line.
            if (gtZero(pago.getMontoMxn())) {
                NamedDescription paymentCategory = PaymentFormCatalog.catalog.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
                if (paymentCategory == null) {
                    paymentCategory = PaymentFormCatalog.cash;
                }
                cuentaLabel = "__Total__" + paymentCategory.getName();
                boolean cat = false;
                if (StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
                    cuentaLabel = cuentaLabel + "__" + pago.getCuentaEmisorCuenta();
                    cat = true;
                }
                movId = movId + 1;
                movimientos.add(PolizaUtils.pagoMovimientoAbono(pagoCuentaMap, pago.getId(), 0, cuentaLabel, movId, concepto, pago.getMontoMxn(), "Doble clic para asignar cuenta de " + paymentCategory.getDescription() + (cat ? " " + pago.getCuentaEmisorCuenta() : "")));
            }
        }
        // Template values from this payment render the póliza concept and, when ordenar holds,
        // number the lines.
        LocalDate pdate = toLocalDate(pago.getFechaPago());
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("${TD}", pago.getTipoDocumento());
        dataMap.put("${CONT_RFC}", pago.getBeneficiarioRfc());
        dataMap.put("${CONT_NOMBRE}", pago.getBeneficiarioNombre());
        dataMap.put("${CONT_CUENTA}", pago.getCuentaEmisorCuenta());
        dataMap.put("${AÑO}", pdate.getYear());
        dataMap.put("${MES}", TwoDigitsFormat.format(pdate.getMonthValue()));
        dataMap.put("${MES_LETRA}", StringUtils.upperCase(pdate.format(StringMonthFormat)));
        dataMap.put("${DIA}", TwoDigitsFormat.format(pdate.getDayOfMonth()));
        dataMap.put("${CONCEPTO}", pago.getConcepto());
        dataMap.put("${FORMA_PAGO}", pago.getFormaPago());
        dataMap.put("${NO_OPERACION}", pago.getNumeroOperacion());
        dataMap.put("${CUENTA}", pago.getCuentaReceptorCuenta());
        dataMap.put("${COMENTARIOS}", StringUtils.trimToEmpty(pago.getComentarios()));

        List partidas = findCfdiPartidas(toList(pago));

        // Ahora generamos la póliza.
        // **************************
        final PolizaDto poliza;
        poliza = new PolizaDto();
        poliza.setFecha(pago.getFechaPago());
        poliza.setEjercicio(0);
        poliza.setPeriodo(0);
        poliza.setTipo(2);
        poliza.setTipoString("Egreso");
        poliza.setNumero(0);
        String concepto = templates.renderPolizaTemplate(dataMap);
        poliza.setConcepto(concepto);
        poliza.setTotalCargo(ZERO);
        poliza.setTotalAbono(ZERO);
        poliza.setClaveMetodo(null);
        poliza.setDescripcionMetodo(null);
        poliza.setCodigoMoneda(null);
        poliza.setDescripcionMoneda(null);
        poliza.setTipoCambio(null);

        // Non-CFDI CxP and payroll keep the numbering they were built with.
        if (ordenar) {
            PolizaUtils.numberMovimientos(movimientos, templates, dataMap);
        }
        PolizaFormPanel p = new PolizaFormPanel(getWindow(), getCompanyService(), getCatalogoDao(), getRecordService(), getAppContext(), xdata.getTipoConsecutivo(), cuentas, cuentas2, getAccountingItems(), partidas);
        p.setTitle("Creación de Póliza de Egreso para " + pago.getConcepto());
        // Several CFDIs can have several issuers, so the title shows "(Varios)" instead of a name.
        String nombre = "CfdisRecibidos".equals(pago.getTipoDocumento()) ? "(Varios)" : trimToEmpty(pago.getBeneficiarioNombre());
        if ("MXN".equals(moneda)) {
            p.setFormTitle("Cuenta " + Integer.toString(row) + " de " + Integer.toString(rows) + ". Beneficiario: " + nombre);
        } else {
            p.setFormTitle("Cuenta " + Integer.toString(row) + " de " + Integer.toString(rows) + ". Beneficiario: " + nombre + " (Moneda: " + moneda + ", TC: " + FormatUtils.MillionFormatSixDigits.format(pago.getTipoCambio()) + ")");
        }
        // false from the form means nothing was saved, and the row-by-row loop in
        // createAccountingEntries stops on it.
        if (!p.loadPoliza(TipoPoliza.Pago, pago.getId(), poliza, movimientos, showPoliza)) {
            return false;
        }
        // The stored payment, now carrying its póliza, replaces the table row.
        pago = getCatalogoDao().findPagoRealizado(FilterBuilders.byId(pago.getId()));
        getTable().getPojoModel().updatePojo(pago);
        return true;
    }


    /**
     * Selector for aplicaPara. It is built from the accounting items on first use and then reused
     * without being rebuilt.
     */
    NamedObjectSelectorDialog pagoState;

    /**
     * Writes the payments check workbook for the selected year and period. Each entry of the
     * report's "pagos" array gets one row: the ISR base in one of four columns by deductibility,
     * then the tax amounts, then bases and discounts per IVA class. A totals row of SUM formulas
     * follows. With more than one accounting item the user picks one; otherwise null is passed to
     * the report service.
     */
    final void exportReport(boolean deductibilidad) {
        int y = ((NamedObject)yearCombo.getSelectedItem()).getId();
        if (y == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los a\u00f1os");
        }
        Date[] range = FormUtils.selectedDates(yearCombo, periodCombo);
        NamedObject p = (NamedObject)periodCombo.getSelectedItem();
        String aplicaPara = null;
        if (getAccountingItems().size() > 1) {
            if (pagoState == null) {
                // The ids are the items' hash codes, and only the selected name is used
                // afterwards.
                pagoState = new NamedObjectSelectorDialog(getWindow(),
                    getAccountingItems().stream().map(c -> new NamedObject(c.hashCode(), c)).collect(Collectors.toList()));
                pagoState.setTitle("Selector...");
                pagoState.setFormTitle("Seleccionar Aplica Para");
                pagoState.setFormDescription("Indique una opci\u00f3n");
            }
            if (!pagoState.showDialog()) {
                return;
            }
            aplicaPara = pagoState.getSelected().getName();
        }

        JSONObject jobj = getReportService().getJsonMovimientosResumen(aplicaPara, range[0], range[1], deductibilidad);
        File file = null;
        try {
            file = File.createTempFile("cofac", ".xlsx");
            file.deleteOnExit();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        Workbook wb = ExcelHelper.openWorkbookFile(file);
        int rowIndex = 0;
        int colIndex = 0;
        final Font fontf = ExcelHelper.createFont(wb, null, 10, false, false);
        final Font ffontred = ExcelHelper.createColoredFont(wb, null, 10, false, false, IndexedColors.RED.getIndex());
        final Font headerfont = ExcelHelper.createFont(wb, null, 10, true, false);
        CellStyle matrixstyle = wb.createCellStyle(); matrixstyle.setFont(fontf);
        CellStyle notestyle = wb.createCellStyle(); notestyle.setFont(ffontred);
        CellStyle stylec = wb.createCellStyle(); stylec.setFont(fontf); stylec.setAlignment(HorizontalAlignment.CENTER);
        wb.createCellStyle().setFont(headerfont);
        CellStyle style1 = wb.createCellStyle(); style1.setFont(headerfont); style1.setAlignment(HorizontalAlignment.CENTER);
        CellStyle datestyle = wb.createCellStyle();
        datestyle.setFont(fontf); datestyle.setDataFormat((short)14);
        CellStyle intstyle = wb.createCellStyle();
        intstyle.setFont(fontf); intstyle.setDataFormat((short)1);
        CellStyle floatstyle = wb.createCellStyle();
        floatstyle.setFont(fontf); floatstyle.setDataFormat((short) 4);
        CellStyle floatstyleb = wb.createCellStyle();
        floatstyleb.setFont(headerfont); floatstyleb.setDataFormat((short)4);
        Sheet sheet = ExcelHelper.createSheet(wb, "Hoja 1");
        colIndex = 0;
        // Widths are in 1/256 of a character: columns 0–1 get 11 characters, 2–5 get 20, and the
        // loop gives 6 through 29 eleven each.
        sheet.setColumnWidth(colIndex++, 256*11);
        sheet.setColumnWidth(colIndex++, 256*11); // Fecha
        sheet.setColumnWidth(colIndex++, 256*20);
        sheet.setColumnWidth(colIndex++, 256*20);
        sheet.setColumnWidth(colIndex++, 256*20);
        sheet.setColumnWidth(colIndex++, 256*20);
        for (int i = colIndex; i < 30; i++) {
            sheet.setColumnWidth(colIndex++, 256*11);
        }

        colIndex = 0;
        EmpresaDto emp = new EmpresaDto();
        emp.setNombre(jobj.getString("empresa"));
        emp.setRfc(jobj.getString("rfc"));
        ExcelHelper.writeReportHeader(wb, sheet, emp, "Revisi\u00f3n de Pagos",
            "Periodo " + p + " del " + y);
        // Header row 6 has 17 labels in columns 0–16, leaves column 17 blank, and puts 12 base and
        // discount labels in 18–29. Data starts at row 7.
        rowIndex = 6; colIndex = 0;
        Row rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "TD", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Fecha", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Beneficiario", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Concepto", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Deducible", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "CFDI", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base ISR (Deducible)", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base ISR (Personales)", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base ISR (No Deducible)", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base ISR (No Aplica)", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "IVA 16", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "IVA 8", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "RET ISR", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "RET IVA", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "IEPS", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "ISH", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Otros Impuestos", style1);
        colIndex ++;
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA 16", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA 16", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA 8 ZFN", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA ZFN", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA 8 ZFS", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA 8 ZFS", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA 0", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA 0", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA Exento", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA Exento", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Base IVA No Objeto", style1);
        ExcelHelper.setCellStringStyled(rxls, colIndex++, "Desc IVA No Objeto", style1);
        JSONArray pagos = jobj.getJSONArray("pagos");
        int lastpago = 0;
        for (int i = 0; i < pagos.length(); i++) {
            JSONObject pago = pagos.getJSONObject(i);
            // Consecutive entries that share "i" take a row each. Rows after the first one skip
            // the five payment columns and fill only the CFDI and amounts.
            int ipago = pago.getInt("i");
            rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex++);
            colIndex = 0;
            // los datos del pago solo se escriben en la primera fila de cada pago
            if (ipago != lastpago) {
                ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("t"), matrixstyle);
                ExcelHelper.setCellDateStyled(rxls, colIndex++, FormatUtils.parse(FormatUtils.FullDateTimeFormat, pago.getString("f")), datestyle);
                ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("b"), matrixstyle);
                ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("c"), matrixstyle);
                ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("d"), matrixstyle);
                lastpago = ipago;
            }
            else {
                colIndex += 5;
            }
            ExcelHelper.setCellStringStyled(rxls, colIndex++, pago.optString("cfdi"), matrixstyle);
            // The ISR base column depends on "d": Personales goes to column 7, No Deducible to 8,
            // No Aplica to 9, and any other value to 6. Every path leaves colIndex at 10. Example:
            // "Personales" skips 6, writes 7, then jumps two to 10.
            if (!"Personales".equals(pago.optString("d")) && !"No Deducible".equals(pago.optString("d")) && !"No Aplica".equals(pago.optString("d"))) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex++, pago.getBigDecimal("isr"), floatstyle);
                colIndex += 3;
            }
            else if ("Personales".equals(pago.optString("d"))) {
                colIndex += 1;
                ExcelHelper.setCellDecimalStyled(rxls, colIndex++, pago.getBigDecimal("isr"), floatstyle);
                colIndex += 2;
            }
            else if ("No Deducible".equals(pago.optString("d"))) {
                colIndex += 2;
                ExcelHelper.setCellDecimalStyled(rxls, colIndex++, pago.getBigDecimal("isr"), floatstyle);
                colIndex += 1;
            }
            else {
                colIndex += 3;
                ExcelHelper.setCellDecimalStyled(rxls, colIndex++, pago.getBigDecimal("isr"), floatstyle);
            }
            // Taxes 10–16 are written only when present, but the index always advances, so missing
            // values leave empty cells in place.
            if (pago.has("iva16")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("iva16"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("iva8")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("iva8"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("retisr")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("retisr"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("retiva")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("retiva"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("ieps")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("ieps"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("ish")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("ish"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("otros")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("otros"), floatstyle);
            }
            // The jump of two skips blank column 17, and bases and discounts then fill columns
            // 18–29.
            colIndex += 2;
            if (pago.has("baseIva16")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIva16"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIva16")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIva16"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIva8Zfn")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIva8Zfn"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIva8Zfn")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIva8Zfn"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIva8Zfs")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIva8Zfs"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIva8Zfs")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIva8Zfs"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIva0")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIva0"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIva0")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIva0"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIvaEx")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIvaEx"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIvaEx")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIvaEx"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("baseIvaNo")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("baseIvaNo"), floatstyle);
            }
            colIndex += 1;
            if (pago.has("descIvaNo")) {
                ExcelHelper.setCellDecimalStyled(rxls, colIndex, pago.getBigDecimal("descIvaNo"), floatstyle);
            }
        }
        // Totals go two rows below the data. Each sum runs from rowIndex minus the entry count to
        // rowIndex - 1, which are exactly the data rows, since each entry took one row. Example:
        // four entries in rows 7–10 leave rowIndex at 11, so the totals go in row 12 and sum rows
        // 7 to 10.
        rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex + 1); colIndex = 5;
        // The pre-increment starts at column 6, and the 11 formulas from here cover columns 6–16.
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        // Skips blank column 17, so the 12 formulas that follow cover columns 18–29.
        ++colIndex;
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        ExcelHelper.setCellFormulaStyled(rxls, ++colIndex, "SUM(" + ExcelHelper.toRangeAddress(rowIndex - pagos.length(), colIndex, rowIndex-1, colIndex) + ")", floatstyleb);
        rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex + 3);
        colIndex = 0;
        // When the company RFC in the report has 13 characters, the personal-expenses note goes
        // first and the taxes note moves down one row.
        if (emp.getRfc().length() == 13) {
            ExcelHelper.setCellStringStyled(rxls, colIndex, "* Se incluyen gastos PERSONALES", notestyle);
            rxls = ExcelHelper.getOrCreateRow(sheet, rowIndex + 4);
        }
        ExcelHelper.setCellStringStyled(rxls, colIndex, "* IEPS, ISH y Otros Impuestos pueden estar considerados para ISR", notestyle);
        GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(wb, file));
    }



    /**
     * Writes the ISR check workbook with the same layout as exportFlowReport: payment data in
     * columns 0–6, póliza data in 7–10, and one row per "gastos" account in 11–14. Rows turn red
     * when the ISR amount plus any non-deductible figure differs from the póliza's expense total,
     * and are otherwise coloured by deductibility.
     */
    final void generateReport(boolean soloPagados) {
        int year = ((NamedObject) this.yearCombo.getSelectedItem()).getId();
        if (year == -1) {
            throw new RuntimeException("El reporte no se puede generar para todos los a\u00f1os");
        }
        Date[] fechas = FormUtils.selectedDates(this.yearCombo, this.periodCombo);
        JSONObject pagos = getReportService().getJsonFechasResumen(fechas[0], fechas[1], soloPagados);
        // Tax names by code from "__229__" feed each TaxAmounts.
        final Map impuestos = TaxUtils.mapTaxNamesByCode(getCompanyService().findJsonObjectByName("__229__"));

        File xlsxFile;
        try {
            xlsxFile = File.createTempFile("cofac", ".xlsx");
            xlsxFile.deleteOnExit();
        } catch (Exception err) {
            throw new RuntimeException(err);
        }
        Workbook book = ExcelHelper.createWorkbookForFile(xlsxFile);
        IndexedColorMap colorMap = ExcelHelper.getIndexedColorMap(book);
        // Fuentes
        Font standardFont = ExcelHelper.createFont(book, null, 10, false, false);
        Font redFont = ExcelHelper.createColoredFont(book, null, 10, false, false, IndexedColors.RED.getIndex());
        Font ambarFont = ExcelHelper.createColoredFont(book, null, 10, false, false, IndexedColors.ORANGE.getIndex());
        Font rosaFont = ExcelHelper.createColoredFont(book, null, 10, false, false, IndexedColors.PINK.getIndex());
        Font boldFont = ExcelHelper.createFont(book, null, 10, true, false);
        // Estilos de celdas
        CellStyle globalStyle = book.createCellStyle();
        globalStyle.setFont(standardFont);
        CellStyle globalRedStyle = book.createCellStyle();
        globalRedStyle.setFont(redFont);
        CellStyle globalAmberStyle = book.createCellStyle();
        globalAmberStyle.setFont(ambarFont);
        CellStyle globalPinkStyle = book.createCellStyle();
        globalPinkStyle.setFont(rosaFont);
        CellStyle centeredGlobalStyle = book.createCellStyle();
        centeredGlobalStyle.setFont(standardFont);
        centeredGlobalStyle.setAlignment(HorizontalAlignment.CENTER);
        // Estilos de cabecera
        CellStyle boldStyle = book.createCellStyle();
        boldStyle.setFont(boldFont);
        CellStyle boldCentered = book.createCellStyle();
        boldCentered.setFont(boldFont);
        boldCentered.setAlignment(HorizontalAlignment.CENTER);
        CellStyle backHead = book.createCellStyle();
        backHead.setFont(boldFont);
        backHead.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) backHead).setFillForegroundColor(new XSSFColor(Color.decode("#A9E2F3"), colorMap));
        backHead.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle backHeadYellow = book.createCellStyle();
        backHeadYellow.setFont(boldFont);
        backHeadYellow.setAlignment(HorizontalAlignment.CENTER);
        ((XSSFCellStyle) backHeadYellow).setFillForegroundColor(new XSSFColor(Color.decode("#F5DA81"), colorMap));
        backHeadYellow.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // Estilos para datos
        CellStyle dateStyle = book.createCellStyle();
        dateStyle.setFont(standardFont);
        dateStyle.setDataFormat((short) 14);
        CellStyle numberStyle = book.createCellStyle();
        numberStyle.setFont(standardFont);
        numberStyle.setDataFormat((short) 1);
        CellStyle numberDecimal = book.createCellStyle();
        numberDecimal.setFont(standardFont);
        numberDecimal.setDataFormat((short) 4);
        CellStyle redNumberDecimal = book.createCellStyle();
        redNumberDecimal.setFont(redFont);
        redNumberDecimal.setDataFormat((short) 4);
        CellStyle ambarNumberDecimal = book.createCellStyle();
        ambarNumberDecimal.setFont(ambarFont);
        ambarNumberDecimal.setDataFormat((short) 4);
        CellStyle pinkNumberDecimal = book.createCellStyle();
        pinkNumberDecimal.setFont(rosaFont);
        pinkNumberDecimal.setDataFormat((short) 4);
        Sheet hojaDePagos = ExcelHelper.createSheet(book, "Hoja 1");
        // Cabecera global
        EmpresaDto emisor = new EmpresaDto();
        emisor.setNombre(pagos.getString("empresa"));
        emisor.setRfc(pagos.getString("rfc"));
        String periodo = ((NamedObject) this.periodCombo.getSelectedItem()).getName();
        ExcelHelper.writeReportHeader(book, hojaDePagos, emisor,
                "Revisión Contable-Fiscal para ISR",
                String.format("Periodo %s del %s", periodo, year));
        // Separa las dos secciones
        hojaDePagos.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 0, 6, 6)));
        hojaDePagos.addMergedRegion(CellRangeAddress.valueOf(ExcelHelper.toRangeAddress(6, 7, 6, 14)));
        Row head0 = ExcelHelper.getOrCreateRow(hojaDePagos, 6);
        ExcelHelper.setCellStringStyled(head0, 0, "Información del Egreso", backHead);
        ExcelHelper.setCellStringStyled(head0, 7, "Información de la Póliza", backHeadYellow);
        // Cabecera de datos
        AtomicInteger iCol = new AtomicInteger(0);
        Row head1 = ExcelHelper.getOrCreateRow(hojaDePagos, 7);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Beneficiario", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Deducible", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Fecha", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Forma de Pago", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Concepto", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Importe ISR", backHead);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Moneda", backHead);
        // Datos de la contabilidad
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Ejercicio", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Periodo", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Número", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Fecha", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Monto", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Cuenta", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Nombre", backHeadYellow);
        ExcelHelper.setCellStringStyled(head1, iCol.getAndIncrement(), "Referencia", backHeadYellow);
        JSONArray listaDePagos = pagos.getJSONArray("pagos-contabilidad");
        int nPagos = listaDePagos.length();
        int iRow = 8;
        AtomicInteger maxPolizas = new AtomicInteger(0);
        // Imprime las lineas de pagos-contabilidad
        Map<String, Boolean> aplica = new HashMap<>();
        for (int i = 0; i < nPagos; i++) {
            JSONObject pago = listaDePagos.getJSONObject(i);
            int rowOffset = iRow;
            Row row = ExcelHelper.getOrCreateRow(hojaDePagos, rowOffset);
            iCol.set(0);
            maxPolizas.set(0);
            TaxAmounts impuestosMap = new TaxAmounts(pago.getString("impuestosMxn"), impuestos);
            BigDecimal subsimp = null;
            BigDecimal importeExento = null;
            BigDecimal importeDeducible;
            // Gravado-based deduction. Example: taxableGross 1000, exemptGross 200 and
            // profitSharing 0 give 1200. A taxableNet of 50 makes subsimp 50, and the payment then
            // takes two extra rows.
            if (impuestosMap.usesGravadoDeduction) {
                importeDeducible = CfdiReportUtils.sumAmounts(impuestosMap.taxableGross, impuestosMap.exemptGross, impuestosMap.profitSharing);
                if (NumericUtils.gtZero(impuestosMap.taxableNet) || NumericUtils.gtZero(impuestosMap.exemptNet)) {
                    subsimp = CfdiReportUtils.sumAmounts(impuestosMap.taxableNet, impuestosMap.exemptNet);
                }
                importeExento = CfdiReportUtils.sumAmounts(impuestosMap.exemptGross, impuestosMap.exemptNet);
            } else {
                // Net tax plus IEPS, ISH and other taxes. IVA (ivaOther plus iva8) is added only
                // for regimes whose flag is set.
                importeDeducible = CfdiReportUtils.sumAmounts(impuestosMap.getNetTax(), impuestosMap.iepsTotal, impuestosMap.ishTotal, impuestosMap.otherTaxTotal);
                // Each regime flag is looked up once per aplicaPara value per export. A value
                // outside the six cases, including an empty one, is stored as false.
                if (!aplica.containsKey(pago.optString("aplicaPara"))) {
                    boolean debeAplicar = false;
                    switch (pago.optString("aplicaPara")) {
                        case "Actividad Empresarial":
                            debeAplicar = getCatalogoDao().existePorClave("__347__");
                            break;
                        case "Servicios Profesionales":
                            debeAplicar = getCatalogoDao().existePorClave("__350__");
                            break;
                        case "Arrendamiento":
                            debeAplicar = getCatalogoDao().existePorClave("__348__");
                            break;
                        case "Simplificado de Confianza":
                            debeAplicar = getCatalogoDao().existePorClave("__352__");
                            break;
                        case "Incorporación Fiscal":
                            debeAplicar = getCatalogoDao().existePorClave("__349__");
                            break;
                        case "Personas Morales":
                            debeAplicar = getCatalogoDao().existePorClave("__351__");
                            break;
                    }
                    aplica.put(pago.optString("aplicaPara"), debeAplicar);
                }
                if (aplica.get(pago.optString("aplicaPara"))) {
                    importeDeducible = CfdiReportUtils.sumAmounts(importeDeducible, impuestosMap.ivaOther, impuestosMap.iva8);
                }
            }
            // The accounting side is the "gastos" total when a póliza and that group exist, and
            // zero otherwise. A payment without a póliza therefore turns red whenever its amount
            // is not zero.
            BigDecimal calculaMontoCuenta = pago.has("pEjercicio") && pago.has("gastos") ? pago.getJSONObject("gastos").getBigDecimal("total") : NumericUtils.ZERO;
            CellStyle stRegular;
            CellStyle stImporte;
            boolean alertaDuplicado = NumericUtils.ne(CfdiReportUtils.sumAmounts(importeDeducible, subsimp), calculaMontoCuenta);
            if (alertaDuplicado) {
                stRegular = globalRedStyle;
                stImporte = redNumberDecimal;
            } else if ("No Aplica".equals(pago.optString("deducible"))) {
                stRegular = globalAmberStyle;
                stImporte = ambarNumberDecimal;
            } else if ("No Deducible".equals(pago.optString("deducible"))) {
                stRegular = globalPinkStyle;
                stImporte = pinkNumberDecimal;
            } else {
                stRegular = globalStyle;
                stImporte = numberDecimal;
            }
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.optString("beneficiario"), globalStyle);
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.optString("deducible"), globalStyle);
            ExcelHelper.setCellDateStyled(row, iCol.getAndIncrement(), FormatUtils.parse(FormatUtils.FullDateTimeSecsFormat, pago.getString("fecha")), dateStyle);
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.getString("formaPago"), globalStyle);
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.getString("concepto"), globalStyle);
            ExcelHelper.setCellDecimalStyled(row, iCol.getAndIncrement(), importeDeducible, stImporte);
            ExcelHelper.setCellStringStyled(row, iCol.getAndIncrement(), pago.optString("moneda"), globalStyle);
            // A payment takes one row, or three when subsimp exists. In that case the No Deducible
            // amount and the exempt amount go in column 5 of the next two rows, labelled in column
            // 6.
            int maxlines = 1;
            if (subsimp != null) {
                Row rowBenef = ExcelHelper.getOrCreateRow(hojaDePagos, rowOffset + 1);
                ExcelHelper.setCellDecimalStyled(rowBenef, 5, subsimp, stImporte);
                ExcelHelper.setCellStringStyled(rowBenef, 6, "No Deducible", globalStyle);
                Row rowExento = ExcelHelper.getOrCreateRow(hojaDePagos, rowOffset + 2);
                ExcelHelper.setCellDecimalStyled(rowExento, 5, importeExento, stImporte);
                ExcelHelper.setCellStringStyled(rowExento, 6, "Exento", globalStyle);
                maxlines += 2;
            }
            // Without a póliza, the payment advances by its own line count.
            if (!pago.has("pEjercicio")) {
                iRow += maxlines;
            } else {
                ExcelHelper.setCellDoubleStyled(row, iCol.getAndIncrement(), pago.getInt("pEjercicio"), numberStyle);
                ExcelHelper.setCellDoubleStyled(row, iCol.getAndIncrement(), pago.getInt("pPeriodo"), numberStyle);
                ExcelHelper.setCellDoubleStyled(row, iCol.getAndIncrement(), pago.getInt("pNumero"), numberStyle);
                ExcelHelper.setCellDateStyled(row, iCol.getAndIncrement(), FormatUtils.parse(FormatUtils.SimpleDateFormat, pago.getString("pFecha")), dateStyle);
                // The same account writer as in exportFlowReport, for the "gastos" group.
                // maxPolizas keeps the largest account count for this payment.
                Consumer<String> cuentas = key -> {
                    if (pago.has(key)) {
                        JSONObject cuentasJ = pago.getJSONObject(key).getJSONObject("cuentas");
                        maxPolizas.set(Math.max(maxPolizas.get(), cuentasJ.length()));
                        int polCount = 0;
                        for (String cta : cuentasJ.keySet()) {
                            JSONObject pJson = cuentasJ.getJSONObject(cta);
                            Row polizaRow = ExcelHelper.getOrCreateRow(hojaDePagos, rowOffset + polCount++);
                            ExcelHelper.setCellDecimalStyled(polizaRow, iCol.get(), pJson.getBigDecimal("monto"), stImporte);
                            ExcelHelper.setCellStringStyled(polizaRow, iCol.get() + 1, cta, stRegular);
                            ExcelHelper.setCellStringStyled(polizaRow, iCol.get() + 2, pJson.getString("nombre"), stRegular);
                            // elimina posibles duplicados en las referencias
                            List<String> refs = new ArrayList<>();
                            JSONArray refJ = pJson.getJSONArray("ref");
                            for (int rIndex = 0; rIndex < refJ.length(); rIndex++) {
                                if (refJ.getString(rIndex).length() > 0) {
                                    refs.add(refJ.getString(rIndex));
                                }
                            }
                            ExcelHelper.setCellStringStyled(polizaRow, iCol.get() + 3, refs.stream().distinct().collect(Collectors.joining(", ")), stRegular);
                        }
                    }
                    iCol.set(iCol.get() + 2);
                };
                cuentas.accept("gastos");
                // The payment uses the larger of its own line count and its account count.
                // Example: subsimp rows (three lines) with two accounts advance three rows, while
                // five accounts advance five.
                iRow += Math.max(maxlines, maxPolizas.get());
            }
        }
        Row ffJo = ExcelHelper.getOrCreateRow(hojaDePagos, iRow + 2);
        ExcelHelper.setCellStringStyled(ffJo, 8, "Total Flujo de Efectivo", boldStyle);
        // The cash-flow total covers column 5 from row 6 to iRow minus the last payment's account
        // count, as in exportFlowReport.
        String tFlujo = "SUM(" + ExcelHelper.toRangeAddress(6, 5, iRow - maxPolizas.get(), 5) + ")";
        ExcelHelper.setCellFormulaStyled(ffJo, 10, tFlujo, numberDecimal);
        Row conJo = ExcelHelper.getOrCreateRow(hojaDePagos, iRow + 3);
        ExcelHelper.setCellStringStyled(conJo, 8, "Total Contabilidad", boldStyle);
        // The póliza amounts of column 11 are summed over every data row, up to iRow - 1, so the
        // last payment's extra account rows are included.
        String tCon = "SUM(" + ExcelHelper.toRangeAddress(6, 11, iRow - 1, 11) + ")";
        ExcelHelper.setCellFormulaStyled(conJo, 10, tCon, numberDecimal);
        GuiUtils.openFile(ExcelHelper.writeWorkbookToFile(book, xlsxFile));
    }
}
