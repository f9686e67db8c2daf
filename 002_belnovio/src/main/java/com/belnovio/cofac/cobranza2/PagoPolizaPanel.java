package com.belnovio.cofac.cobranza2;

import com.belnovio.payroll.catalog.CatalogConstants;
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

/**
 * Panel para administrar los pagos realizados a proveedores, beneficiarios,
 * empleados, etc
 */
public class PagoPolizaPanel extends BaseReportPanel<PagoRealizadoDto> implements PropertyChangeListener {

    protected JComboBox yearCombo;
    protected JComboBox periodCombo;
    protected JComboBox statusCombo;

    List<String> applicableRegimes;
    MonedaDto currency;
    List<MonedaDto> currencies;
    OptionSelectorDialog selectorDialog;
    boolean locked;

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

    @Override
    protected JPanel createToolbar(JPanel panel) {
        yearCombo = GuiUtils.createAutocompletionComboBox();
        periodCombo = GuiUtils.createAutocompletionComboBox();
        statusCombo = GuiUtils.createAutocompletionComboBox();
        PeriodoUtils.fillYears(yearCombo, true);
        PeriodoUtils.fillPeriods(periodCombo, true);

        // The ids 0 and 1 are the values buildFilters tests. Index 0 is selected here, so
        // getSelectedItem is never null when filters are built.
        statusCombo.addItem(new NamedObject(0, "Todas"));
        statusCombo.addItem(new NamedObject(1, "Por Contabilizar"));
        statusCombo.setSelectedIndex(0);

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
        workPanel.add(new JLabel(), "width 100%");
        
        workPanel.add(GuiUtils.reporteForm(new JToggleButton(new SplitPaneToggleAction(this, (JSplitPane) getSplitPane(), getMasterPanel(), getDetailPanel()))));

        // One shared listener serves all three combos, so changing year, period or status each
        // triggers the same refresh.
        FilterChangeListener listener = new FilterChangeListener(this);
        yearCombo.addItemListener(listener);
        periodCombo.addItemListener(listener);
        statusCombo.addItemListener(listener);

        return workPanel;
    }

    @Override
    protected JPanel createBottomToolbar(JPanel panel) {
        JPanel p = new JPanel(new MigLayout("insets 0"));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new ShowDetailAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new PrintVoucherAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new AttachFileAction(this))));

        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new IsrReviewMenuAction(this))));
        p.add(GuiUtils.reporteForm(GuiUtils.createButton(new IvaReviewMenuAction(this))));
        
        // The extra buttons are placed in their own panel, which the base class then wraps into
        // the bottom toolbar.
        return super.createBottomToolbar(p);
    }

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
        // The expedition date has two keys because it comes from either the issued (ing) or the
        // received (egr) CFDI, depending on the payment.
        columnList.add(new KeyedPojoColumn("cfdiFechaExpedicion", "Exp", "Fecha de expedición del CFDI que ampara el pago o devolución directa",
                FormatUtils.SimpleDateFormat).setKeys("ing.fechaexpedicion", "egr.fechaexpedicion"));

        columnList.add(new KeyedPojoColumn("formaPago", "Forma Pago", "Forma en que el cliente realizó el pago").setKeys("e.formapago"));
        columnList.add(new KeyedPojoColumn("numeroOperacion", "No. Operación", "Número de referencia, de cheque o cualquier otra referencia").setKeys("e.numerooperacion"));

        columnList.add(new KeyedPojoColumn("monto", "Monto", "Monto total pagado", FormatUtils.MillionFormatSixDigits).setKeys("e.monto"));
        columnList.add(new KeyedPojoColumn("moneda", "Moneda", "Moneda en que el cliente realizó el pago").setKeys("e.moneda"));
        columnList.add(new KeyedPojoColumn("tipoCambio", "T.C.", "Tipo de cambio de la moneda si es extranjera", FormatUtils.MillionFormatSixDigits).setKeys("e.tipocambio"));

        columnList.add(new KeyedPojoColumn("cuentaEmisorCuenta", "Cuenta Emisor", "Cuenta bancaria de la empresa").setKeys("emi.cuenta"));
        columnList.add(new KeyedPojoColumn("cuentaReceptorCuenta", "Cuenta Receptor", "Cuenta bancaria del beneficiario").setKeys("rec.cuenta"));
        // The CFDI Pago column has two keys, serie and folio, and the filter panel lists them as
        // separate text filters.
        columnList.add(new KeyedPojoColumn("recibidoSerieFolio", "CFDI Pago",
                "Indica la serie y folio del CFDI de pago emitido por el acreedor o proveedor").setKeys("pa.serie", "pa.folio"));

        columnList.add(new KeyedPojoColumn("comentarios", "Comentarios").setKeys("e.comentarios"));
        columnList.add(new KeyedPojoColumn("poliza", "Póliza", "Indica la póliza de egreso para este pago/devolución").setKeys("e.poliza_id"));

        PojoTable table = new PojoTable(PagoRealizadoDto.class, columnList.toArray(new PojoColumn[columnList.size()]), false, true);
        // Column 6 is fechaPago, counting from tipoDocumento at 0, so the table starts with the
        // newest payments first. Inserting or reordering columns above it changes which column
        // this sorts.
        table.getPojoModel().addSort(6, com.belnovio.swing.table.model.PojoTableModel.SORT_DIR.DESC);
        final LabelWithValueHeaderLabel selectedTotalLabel = new LabelWithValueHeaderLabel("Monto Seleccionado:", "0");
        table.addHeaderLabel(selectedTotalLabel);
        // The header label holds the total of the selected payments. It starts at "0" and is
        // updated by the selection listener.
        table.getSelectionModel().addListSelectionListener(new SelectionListener(this, selectedTotalLabel));

        Color VERY_LIGHT_YELLOW = new Color(0xffff99);

        Color gridForeGroundColor = UIManager.getColor("Table.foreground");
        Color gridBackGroundColor = UIManager.getColor("Table.background");
        Color alternateRowColor = new Color(230, 230, 255);

        // The colorer receives the table together with the base, alternate, highlight and text
        // colors. It is attached after the table is built, so it can read the table's rows.
        table.setCellColorer(new RowColorer(this, table, gridBackGroundColor, alternateRowColor, VERY_LIGHT_YELLOW, gridForeGroundColor));

        return table;
    }

    final boolean getLocked() {
        return locked;
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    protected void clearCache() {
        // Drop the cached regimes before the base cache is cleared, so they are refetched together
        // with the rest.
        applicableRegimes = null;
        super.clearCache();
    }

    @Override
    protected List<FilterEntry> createFilterProperties() {
        List<FilterEntry> filterProperties = new ArrayList<>();
        // These are the fixed document types offered for the TD filter on e.tipodocumento.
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

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The filter properties are built with this panel. Any property change they report reloads
        // the table through reset.
        reset();
    }

    @Override
    protected List<Filter> buildFilters() {
        List<Filter> filters = super.buildFilters();
        // The base class may return null. A fresh list is created here so that the period and
        // status filters can still be added.
        if (filters == null) {
            filters = new ArrayList<>();
        }
        // The year and period filter always applies to the payment date (e.fechapago), whatever
        // the status selection.
        CurrencyUtils.addFilters(filters, PeriodoUtils.buildFilter(yearCombo, periodCombo, "e.fechapago"));
        NamedObject no = (NamedObject) statusCombo.getSelectedItem();
        // Status 0 ("Todas") adds no filter. Status 1 ("Por Contabilizar") keeps only payments
        // whose póliza is still null. These ids must match the items added to statusCombo in
        // createToolbar.
        if (no.getId() > 0) {
            if (no.getId() == 1) {
                Filter f = FilterFactory.isNul("e.poliza_id");
                filters.add(f);
            }
        }
        return filters;
    }

    @Override
    protected int countRecords(List<Filter> filters) {
        return getPagosService().countPagosRealizados(filters);
    }

    @Override
    protected List<PagoRealizadoDto> fetchRecords(List<Filter> filters, List<Order> orders, int pageIndex, int pageSize) {
        return getPagosService().findPagosRealizados(filters, orders, pageSize, pageIndex);
    }

    /**
     * The regimes are fetched once and cached. clearCache sets the cache back to null, so the next
     * add or copy fetches them again.
     */
    private void ensureApplicableRegimes() {
        if (applicableRegimes == null) {
            applicableRegimes = fetchApplicableRegimes();
        }
    }

    @Override
    protected void addNewRecord() {
        ensureApplicableRegimes();
        PaymentCaptureDialog3 dialog = new PaymentCaptureDialog3(getOwnerFrame(), getCatalogService(), getPagosService(), getEmpresaService(), applicableRegimes);
        PagoRealizadoDto pager = new PagoRealizadoDto();
        pager.setBeneficiarioId(0);
        pager.setConcepto(null);
        // A regime is preselected only when exactly one applies. With none or several, the user
        // must choose in the dialog.
        pager.setAplicaPara(applicableRegimes.size() == 1 ? applicableRegimes.get(0) : null);
        pager.setDeducible(null);
        pager.setFechaPago(new Date());
        pager.setFormaPago(ConceptRegistry.keyOf(CatalogConstants.FORMA_PAGO_DEFAULT));
        pager.setMoneda("MXN");
        pager.setTipoCambio(null);
        pager.setNumeroOperacion(null);
        pager.setMonto(NumericUtils.ZERO);
        // The table changes only when loadPayment returns true. Otherwise nothing is inserted.
        if (dialog.loadPayment(pager)) {
            // The saved row is read back from the service by the id the dialog reports. It is then
            // put at row 0, so it appears at the top without reloading the page.
            PagoRealizadoDto inserted = getPagosService().findPagoRealizado(FilterBuilder.filterById(dialog.getPaymentId()));
            getTable().getPojoModel().insertPojo(inserted, 0);
        }
    }

    final void copySelectedPayment() {
        PagoRealizadoDto selected = PaymentMapper.copy(getSelectedPojo());
        // The id is cleared on the value returned by PaymentMapper.copy, not on the selected row
        // itself. The dialog then receives a payment with id 0 and otherwise the selected
        // payment's data.
        selected.setId(0);
        ensureApplicableRegimes();

        PaymentCaptureDialog3 dialog = new PaymentCaptureDialog3(getOwnerFrame(), getCatalogService(), getPagosService(), getEmpresaService(), applicableRegimes);
        if (dialog.loadPayment(selected)) {
            PagoRealizadoDto inserted = getPagosService().findPagoRealizado(FilterBuilder.filterById(dialog.getPaymentId()));
            getTable().getPojoModel().insertPojo(inserted, 0);
            // The copy is selected after insertion, so the detail and selection total follow the
            // new row.
            getTable().setRowSelectionInterval(0, 0);
        }
    }

}
