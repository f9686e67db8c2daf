package com.belnovio.cofac.Con.cobros;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.DtoCopier;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.partidas.table.ColumnBuilder;
import com.belnovio.cofac.filter.swing.FilterPropertyWrapper;
import com.belnovio.cofac.Con.actions.CompanyObservingAction;
import com.belnovio.cofac.Con.actions.DeleteAction;
import com.belnovio.cofac.Con.actions.NavigatorFilterAction;
import com.belnovio.cofac.Con.actions.PojoPagedPanel;
import com.belnovio.cofac.Con.actions.ResetAction;
import com.belnovio.cofac.ui.base.bancos.panels.PagoDetailPanel;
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

/**
 * Paged view of payments made, filtered by year, month period and status combos plus the
 * search-panel filters. Any change notified to it through propertyChange resets the view.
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

    protected JComboBox yearCombo;
    protected JComboBox periodCombo;
    protected JComboBox statusCombo;
    MonedaDto moneda;
    List<MonedaDto> monedas;
    PagoDetailPanel pagoDetailPanel;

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
        // "Todas" (id 0) is selected first, so by default getFilters adds no status filter.
        statusCombo.setSelectedIndex(0);

        JPanel pnl = new JPanel(new MigLayout("insets 0"));
        pnl.add(GuiUtils.createBoldLabel("Año"));
        pnl.add(GuiUtils.createBoldLabel("Periodo"));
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
        p.add(new JLabel(), "width 100%");
        // getContentComponent must be a JSplitPane here, otherwise the cast throws
        // ClassCastException while the button panel is built.
        p.add(GuiUtils.reporteForm(new JToggleButton(new NavigatorFilterAction(this, (JSplitPane) getContentComponent(), getPropertySupport(), getSearchPanel()))));
        // The listener is attached only after the combos are filled and preselected. Filling a
        // combo fires selection events, and a listener added earlier would reset the view during
        // construction.
        PagoResetListener prl = new PagoResetListener(this);
        yearCombo.addItemListener(prl);
        periodCombo.addItemListener(prl);
        statusCombo.addItemListener(prl);       
        return p;
    }

    @Override
    protected JPanel createPagingPanel(JPanel panel) {
        JPanel p = new JPanel(new MigLayout("insets 0"));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new PartidasAction2(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new CaptureBalancesAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new ExportarPagosMenuAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new IsrAuditDropDownAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new IvaAuditDropDownAction(this))));
        // The extra report buttons go into this panel, which the parent then fills with its paging
        // controls.
        return super.createPagingPanel(p);
    } 
    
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
        // Column 6 is fechaPago, so the table opens sorted by payment date, newest first. Adding
        // or removing a column before it shifts this index.
        table.getPojoModel().addSort(6, PojoTableModel.SORT_DIR.DESC);
        
        // total monto de seleccion
        LabelWithValueHeaderLabel l = new LabelWithValueHeaderLabel("Monto Seleccionado:", "0");
        table.addHeaderLabel(l);
        // The header label starts at "0" and is updated by the listener whenever the row selection
        // changes.
        table.getSelectionModel().addListSelectionListener(new TotalMontoSelectionListener(this, l)); 
        
        Color yellow = new Color(0xffff99);
        Color defColor = UIManager.getColor("Table.foreground");
        Color bkColor = UIManager.getColor("Table.background");
        Color altColor = new Color(230, 230, 255);        
        table.setCellColorer(new PagoRealizadoColorer(this, table, bkColor, altColor, yellow, defColor));           
        return table;
    }
    
    boolean loaded;
    
    final boolean createSearchPanel() {
        return loaded;
    }
    
    private void setLoaded(boolean b) {
        this.loaded = b;
    }

    String cachedConfigValue;
        
    @Override
    protected void reloadData() {
        // Clearing the cached value makes the next refreshPageInfo read the config again, so each
        // reload sees a current value.
        cachedConfigValue = null;
        super.reloadData();
    }
    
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
        filters.add(new FilterPropertyWrapper("Cuenta Emisor", new TextFilterProperty("emi.cuenta", this, "e.cuentaemisor_id")));
        filters.add(new FilterPropertyWrapper("CFDI Pago Serie", new TextFilterProperty("pa.serie", this)));
        filters.add(new FilterPropertyWrapper("CFDI Pago Folio", new TextFilterProperty("pa.folio", this)));
        filters.add(new FilterPropertyWrapper("Comentarios", new TextFilterProperty("e.comentarios", this)));   
        
        // The póliza number filter is offered only when the company keeps accounting.
        if (getSession().getEmpresa().isContabilidad()) {            
            filters.add(new FilterPropertyWrapper("No. de Póliza", new IntegerFilterProperty("pol.numero", this)));        
        }
        return filters;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any property change resets the view, whichever property fired it.
        reset();
    }
    
    @Override
    protected List<Filter> getFilters() {
        List<Filter> filters = super.getFilters();
        // The parent may return null, so a fresh list is used before the date and status filters
        // are appended.
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // construir filtro por mes/año
        CfdiReportUtils.addIfNotNull(filters, FormUtils.buildFilter(yearCombo, periodCombo, "e.fechapago"));        
        // filtro adicional
        NamedObject no = (NamedObject) statusCombo.getSelectedItem();
        // These ids match the status items added in createButtonPanel. Id 0 ("Todas") adds no
        // filter, 1 keeps payments without a póliza, and 2 keeps payments without an issuer
        // account. Changing an item's id changes which filter it applies.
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
        return getPojoService().countByFilters(filters);
    }

    @Override
    protected List<PagoRealizadoDto> loadPojos(List<Filter> filters, List<Order> orders, int firstRow, int capPage) {
        // findPage takes the page size before the first row, the reverse of this method's
        // parameter order.
        return getPojoService().findPage(filters, orders, capPage, firstRow);
    }
        
    @Override
    protected List<String> getAccountingItems() {        
        // Fills the config cache before the parent builds the accounting items.
        refreshPageInfo();
        return super.getAccountingItems();        
    }
    
    /**
     * Reads the "__004__" config value at most once between reloads and keeps it in
     * cachedConfigValue.
     */
    private String refreshPageInfo() {
        if (cachedConfigValue == null) {
            cachedConfigValue = getPojoService().getConfigValue("__004__");
        }
        return cachedConfigValue;
    }
    
    @Override
    protected void onAdd() {
        PaymentCaptureDialog2 dialog = new PaymentCaptureDialog2(getWindow(), getCompanyService(), getPojoService(), getCatalogService(), getCachedText(), getAccountingItems());
        PagoRealizadoDto dto = new PagoRealizadoDto();
        dto.setBeneficiarioId(0);
        dto.setConcepto(null);
        // aplicaPara is preset only when exactly one accounting item exists. With none or several
        // it stays null for the user to choose.
        String aplicaPara = getAccountingItems().size() == 1 ? getAccountingItems().get(0) : null;
        dto.setAplicaPara(aplicaPara);
        dto.setDeducible(null);
        dto.setFechaPago(new Date());
        // A new payment defaults to cash, MXN, today's date and a zero amount. No exchange rate is
        // set.
        dto.setFormaPago(DescriptionCatalog.toKey(PaymentFormCatalog.cash));
        dto.setMoneda("MXN");
        dto.setTipoCambio(null);
        dto.setNumeroOperacion(null);
        dto.setMonto(NumericUtils.ZERO);
        
        // Nothing changes in the table unless the dialog reports success.
        if (dialog.loadPayment(dto)) {
            // agregar a la tabla
            PagoRealizadoDto payment = getPojoService().save(FilterBuilders.byId(dialog.getPaymentId()));
            // The new payment goes in as the first row instead of reloading the page.
            getTable().getPojoModel().insertPojo(payment, 0); 
        }
    }    
    
    /**
     * Clones the selected payment: its data is copied into a new DTO and opened in the capture
     * dialog. The source row is left as it is.
     */
    final void resetPageIndex() {
        // clonacion por copia
        PagoRealizadoDto dto = DtoCopier.copyPagoRealizado(getSelectedDto());
        // Clears the copied id so the clone does not carry the source payment's identity.
        dto.setId(0);        
        PaymentCaptureDialog2 dialog = new PaymentCaptureDialog2(getWindow(), getCompanyService(), getPojoService(), getCatalogService(), getCachedText(), getAccountingItems());
        if (dialog.loadPayment(dto)) {
            // agregar a la tabla
            PagoRealizadoDto payment = getPojoService().save(FilterBuilders.byId(dialog.getPaymentId()));
            getTable().getPojoModel().insertPojo(payment, 0); 
            // Selects the inserted clone so later actions work on it.
            getTable().setRowSelectionInterval(0, 0);
        }
    }    
}
