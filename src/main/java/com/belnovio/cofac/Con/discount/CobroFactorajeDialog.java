/*
 * Captures or edits a customer charge settled through factoring, where a factoring company pays
 * the receivables less a commission it bills on its own expense CFDI, and saves the charge
 * together with a payment to that company. createContent builds the form and a table with one
 * movement row per receivable, and loadCobro fills both from a stored or blank charge and only
 * then attaches the listeners. Item events from four combos and property events from the two
 * selectors then drive the handlers that recompute exchange rates, prorated taxes, commissions and
 * totals. Every handler that changes a row's paid amount or commission sets factor paid = paid
 * minus commission. onConfirm validates the form, writes the factor amounts into each row's tax
 * JSON and passes charge, rows and payment to RecordService in one save or update call.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.SpeiCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.Con.dialogs2.AmountCaptureDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.ui.DateTimePanel2;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.HtmlMessages;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.helper.CellRendererFactory;
import com.belnovio.swing.table.model.PojoColumn;
import com.belnovio.swing.table.model.PojoDataSource;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Registered as the item listener of the aplica-para, payment-form, currency and chain-type
 * combos. The handlers below share the form fields, the table rows and impuestosJson rather than
 * passing values to each other.
 */
public class CobroFactorajeDialog extends FormDialog implements ItemListener {
    CatalogoDao catalogoDao;
    RecordService recordService;
    DataAccess dataAccess;
    String emisorRfc;
    List<String> aplicaParaOptions;
    /**
     * Receivables being charged, keyed by account id. Every table row's cuentaId must be a key
     * here, because recalcularImportes, editarMovimiento and onConfirm use the looked-up account
     * without a null check.
     */
    Map<Integer, CuentaPorCobrarDto> cuentasPorId;
    List<MonedaDto> monedas;
    /**
     * Tax and line-item lists per receivable, keyed like cuentasPorId, passed to TaxUtils and
     * ImporteMovimientoDialog to prorate a row's taxes against its paid amount.
     */
    Map<Integer, List<CfdiImpuestoDto>> impuestosPorCuenta;
    Map<Integer, List<PartidaIngresoDto>> partidasPorCuenta;
    /**
     * Turns an issuing-place string from a receivable or CFDI into the int that the TaxUtils fill
     * calls and ImporteMovimientoDialog take.
     */
    Function<String, Integer> lugarExpedicionParser;
    /**
     * Passed unchanged to every TaxUtils fill call and to ImporteMovimientoDialog.
     */
    boolean usaTipoCambio;
    AutoCompletePanel<PersonaDto> proveedorSelector;
    AutoCompletePanel<EgresoDto> cfdiSelector;
    JTextField conceptoFactorField;
    JComboBox deducibleCombo;
    JTextField formaPagoFactorField;
    JTextField monedaFactorField;
    BigDecimalTextField tipoCambioFactorField;
    BigDecimalTextField comisionesField;
    /**
     * Taxes of the selected factor CFDI: an object whose only key is the CFDI id as decimal text,
     * mapping to that CFDI's tax JSON. It is created in onCfdiSelected or loadCobro, edited by
     * editarImpuestosCfdi, and stored on the payment as its MXN taxes.
     */
    JSONObject impuestosJson;
    JTextField conceptoField;
    JComboBox aplicaParaCombo;
    JComboBox acumulableCombo;
    DateTimePanel2 fechaPagoField;
    JComboBox formaPagoCombo;
    ActionEventDisableableComboBox monedaCombo;
    BigDecimalTextField tipoCambioField;
    BigDecimalTextField montoPagadoField;
    BigDecimalTextField realPagadoFactorField;
    JTextField numeroOperacionField;
    JComboBox cuentaFactorCombo;
    JComboBox cuentaContribuyenteCombo;
    JComboBox tipoCadenaCombo;
    JTextField certificadoPagoField;
    JTextField cadenaPagoField;
    JTextField selloPagoField;
    JTextField comentariosField;
    /**
     * Rows are CuentaPorCobrarMovimientoDto objects that are changed in place and written back
     * with replacePojo so that the table repaints.
     */
    PojoTable<CuentaPorCobrarMovimientoDto> movimientosTable;
    /**
     * Taken from the first receivable in the constructor and written to every saved charge.
     */
    int clienteId;
    /**
     * Zero until a stored charge is loaded or a new one is saved; onConfirm chooses between save
     * and update on this value, and getCobroId exposes it.
     */
    int cobroId;
    /**
     * Zero when the loaded charge had no factor payment, so the payment is sent with id 0.
     */
    int pagoId;

    /**
     * cuentasPorId maps account ids to the accounts being charged and must not be empty. The tax
     * and line-item maps use the same ids.
     */
    public CobroFactorajeDialog(Window window, DataAccess dataAccess, CatalogoDao catalogoDao, RecordService recordService, String emisorRfc, List<String> aplicaParaOptions, Map<Integer, CuentaPorCobrarDto> cuentasPorId,
                                List<MonedaDto> monedas, Map<Integer, List<CfdiImpuestoDto>> impuestosPorCuenta, Map<Integer, List<PartidaIngresoDto>> partidasPorCuenta,
                                Function<String, Integer> lugarExpedicionParser, boolean usaTipoCambio) {
        super(window);
        this.dataAccess = dataAccess;
        this.catalogoDao = catalogoDao;
        this.recordService = recordService;
        this.emisorRfc = emisorRfc;
        this.aplicaParaOptions = aplicaParaOptions;
        this.cuentasPorId = cuentasPorId;
        this.monedas = monedas;
        this.impuestosPorCuenta = impuestosPorCuenta;
        this.partidasPorCuenta = partidasPorCuenta;
        this.lugarExpedicionParser = lugarExpedicionParser;
        this.usaTipoCambio = usaTipoCambio;
        // iterator().next() throws NoSuchElementException on an empty map. The client id and the
        // form title come from whichever account the map yields first, and the dialog keeps that
        // single client id for all rows.
        CuentaPorCobrarDto cuenta = cuentasPorId.values().iterator().next();
        clienteId = cuenta.getClienteId();
        setTitle("Capturar Cobro Mediante Factoraje");
        setFormTitle("Cobro Mediante Factoraje para: " + cuenta.getClienteNombre());
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        // Suppliers are persons flagged as proveedor, sorted by name; they feed the
        // factoring-company selector.
        List proveedores = catalogoDao.findPersonas(FilterBuilders.eq("e.proveedor", Boolean.TRUE), CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
        // Only bank accounts whose persona_id is null are listed, and they fill the contributor
        // account combo below.
        List cuentasBancarias = catalogoDao.findCuentasBancarias(CollectionUtils.toList(new Filter[]{FilterFactory.isNull("e.persona_id")}), CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}),
                -1, -1);
        // The label formatter and the CFDI text provider get this dialog so they can read its
        // state when rendering a choice.
        proveedorSelector = new AutoCompletePanel<>(PersonaDto.class, proveedores,
                new PojoColumn[]{new DefaultPojoColumn("rfc", "RFC").setSize("80"), new DefaultPojoColumn("nombre", "Nombre").setSize("500")}, new PersonaLabelFormatter(this));
        // Starts with an empty list; loadCfdisDeProveedor fills it once a supplier is known.
        cfdiSelector = new AutoCompletePanel<>(EgresoDto.class, new ArrayList(), new PojoColumn[]{new DefaultPojoColumn("serie", "Serie").setSize("60"),
                new DefaultPojoColumn("folio", "Folio").setSize("60"), new DefaultPojoColumn("total", "Total", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)).setSize("80"),
                new DefaultPojoColumn("uuid", "UUID").setSize("250")}, new EgresoTextProvider(this));
        conceptoFactorField = GuiUtils.createTextField();
        deducibleCombo = GuiUtils.createAutocompletionComboBox();
        formaPagoFactorField = GuiUtils.createTextField();
        monedaFactorField = GuiUtils.createTextField();
        // Exchange-rate and commission fields take six decimals, matching the six-digit format the
        // table uses for these values.
        tipoCambioFactorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        comisionesField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        conceptoField = GuiUtils.createTextField();
        aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
        acumulableCombo = GuiUtils.createAutocompletionComboBox();
        fechaPagoField = new DateTimePanel2();
        formaPagoCombo = GuiUtils.createComboBox();
        monedaCombo = new ActionEventDisableableComboBox();
        tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoPagadoField = GuiUtils.createBigDecimal();
        realPagadoFactorField = GuiUtils.createBigDecimal();
        numeroOperacionField = GuiUtils.createTextField();
        cuentaFactorCombo = GuiUtils.createComboBox();
        cuentaContribuyenteCombo = GuiUtils.createComboBox();
        tipoCadenaCombo = GuiUtils.createComboBox();
        certificadoPagoField = GuiUtils.createTextField();
        cadenaPagoField = GuiUtils.createTextField();
        selloPagoField = GuiUtils.createTextField();
        comentariosField = GuiUtils.createTextField();
        // The two trailing boolean arguments are passed as false.
        movimientosTable = new PojoTable(CuentaPorCobrarMovimientoDto.class, new PojoColumn[]{new DefaultPojoColumn("cuentaConcepto", "CxC", "Concepto de la cuenta por cobrar"),
                new DefaultPojoColumn("moneda", "Moneda"),
                new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("parcialidad", "Parcialidad", "No. de parcialidad"),
                new DefaultPojoColumn("saldoAnterior", "Saldo Ant.", "Saldo anterior", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("importePagado", "Pagado a CxC", "Importe considerado como lo pagado a la cuenta", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("saldoInsoluto", "Saldo Ins", "Saldo insoluto", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("importePagadoMxn", "Pagado MXN", "Importe pagado en pesos mexicanos", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("importePagadoFactor", "Pagado Factor", "Importe real pagado por el factor", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits)),
                new DefaultPojoColumn("importeComisionesFactor", "Comisiones", "Importe de las comisiones del factor retenidas por el factor", CellRendererFactory.of(FormatUtils.MillionFormatSixDigits))},
                false, false);
        // Row actions still act on the first selected row.
        movimientosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A small preferred viewport size; the real height comes from the "height 100" constraint
        // when the scroll pane is added.
        movimientosTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        // With sorting off, view row indexes equal model indexes, which editarMovimiento and
        // assignCommissions rely on when they pass getSelectedRow to getPojo.
        movimientosTable.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane pane = new JScrollPane(movimientosTable);
        // Once the JScrollPane is built, the table's parent is its viewport, so this whitens the
        // empty area under the rows. It must follow the pane's construction, since before that the
        // table has no parent.
        movimientosTable.getParent().setBackground(Color.white);
        // The blank first entry stands for no aplica-para value; refreshAplicaParaLists and
        // onConfirm turn it into null with stripToNull and trimToNull.
        aplicaParaCombo.addItem("");
        for (String aplicaPara : aplicaParaOptions) {
            aplicaParaCombo.addItem(aplicaPara);
        }
        aplicaParaCombo.setSelectedIndex(0);
        // Items are the catalog keys produced by DescriptionCatalog.toKey; onFormaPagoChanged maps
        // the selected key back through PaymentFormCatalog.catalog.find.
        PaymentFormCatalog.listPaymentFormsAlt().forEach(description -> formaPagoCombo.addItem(DescriptionCatalog.toKey(description)));
        new ComboBoxAutoCompletion(formaPagoCombo);
        // Currency items are bare codes such as MXN, and several handlers compare the selection
        // with the literal "MXN".
        for (MonedaDto moneda : monedas) {
            monedaCombo.addItem(moneda.getCodigo());
        }
        // A blank first chain type means no SPEI data; onTipoCadenaChanged and onConfirm treat it
        // as none.
        tipoCadenaCombo.addItem("");
        SpeiCatalog.TRANSFER_REGISTRY.fillComboBoxWithKeys(tipoCadenaCombo);
        new ComboBoxAutoCompletion(tipoCadenaCombo);
        // Index 0 holds a placeholder with id 0 and no object. Callers test getSelectedIndex() > 0
        // before using the selected account, and the id 0 is saved as no account.
        cuentaContribuyenteCombo.addItem(new NamedObject(0, ""));
        // The raw list from findCuentasBancarias is cast to CuentaBancariaDto; each item keeps the
        // account object so onConfirm can validate its number.
        for (CuentaBancariaDto cuenta : (List<CuentaBancariaDto>) cuentasBancarias) {
            cuentaContribuyenteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
        }
        // Account combo on a growing column followed by its add and modify buttons; panel1 repeats
        // the layout for the contributor account.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[fill,grow]3[]3[]"));
        panel.add(cuentaFactorCombo, "growx");
        panel.add(GuiUtils.createButton(new AddSourceAccountAction(this)));
        panel.add(GuiUtils.createButton(new ModifySourceAccountAction(this)));
        JPanel panel1 = new JPanel(new MigLayout("insets 0", "[fill,grow]3[]3[]"));
        panel1.add(cuentaContribuyenteCombo, "growx");
        panel1.add(GuiUtils.createButton(new AddTargetAccountAction(this)));
        panel1.add(GuiUtils.createButton(new ModifyTargetAccountAction(this)));
        // Eight columns: the left four hold the charge fields and the right four the factor
        // commission fields, so the separators below span four columns and the rest of the row.
        JPanel panel2 = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[100!] 20 []5[130!]5[]5[120!]"));
        panel2.add(GuiUtils.createBoldLabel("NOTA: el monto total pagado (así como lo pagado de cada cuenta) debe incluir la comisión del Factor, ya que es considerado el ingreso completo."),
                "span, wrap");
        panel2.add(GuiUtils.createSimpleLabel("La columna 'Pagado Factor' es el monto realmente pagado por el factor y se calcula automáticamente por CoFac cada que detecta un cambio en lo 'Pagado a CxC' o 'Comisiones.'"),
                "span, wrap");
        panel2.add(GuiUtils.createSimpleLabel("La columna 'Comisiones' es el monto de las comisiones que el factor retuvo por esa cuenta. La suma de 'Pagado Factor' y 'Comisiones' deben ser igual a 'Pagado a CxC'."),
                "span, wrap");
        panel2.add(DefaultComponentFactory.getInstance().createSeparator("Información sobre el Cobro"), "span 4, growx");
        panel2.add(DefaultComponentFactory.getInstance().createSeparator("Información sobre la Comisión del Factor"), "span, growx, wrap");
        panel2.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        panel2.add(conceptoField, "span 3, growx");
        panel2.add(GuiUtils.createBoldLabel("Empresa Factor (*)"), "right");
        panel2.add(proveedorSelector, "span, growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
        panel2.add(aplicaParaCombo, "span 2, growx");
        panel2.add(GuiUtils.createBoldLabel("CFDI Emitido (*)"), "skip 1, right");
        panel2.add(cfdiSelector, "span, growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Acumulable Por"), "right");
        panel2.add(acumulableCombo, "span 3, growx");
        panel2.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        panel2.add(conceptoFactorField, "span, growx, wrap");
        panel2.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
        panel2.add(fechaPagoField, "growx");
        panel2.add(GuiUtils.createSimpleLabel("hh:mm:ss"), "gapleft 20");
        panel2.add(GuiUtils.createSimpleLabel("Deducible"), "skip 1, right");
        panel2.add(deducibleCombo, "span, growx, wrap");
        panel2.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        panel2.add(formaPagoCombo, "span 3, growx");
        panel2.add(GuiUtils.createSimpleLabel("Forma de Pago"), "right");
        panel2.add(GuiUtils.setReadOnly(formaPagoFactorField), "growx");
        panel2.add(GuiUtils.createSimpleLabel("Comisiones"), "right");
        panel2.add(GuiUtils.setReadOnly(comisionesField), "growx, wrap");
        panel2.add(GuiUtils.createBoldLabel("Moneda (*)"), "right");
        panel2.add(monedaCombo, "growx");
        panel2.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        panel2.add(tipoCambioField, "growx");
        panel2.add(GuiUtils.createSimpleLabel("Moneda"), "right");
        panel2.add(GuiUtils.setReadOnly(monedaFactorField), "growx");
        panel2.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        panel2.add(GuiUtils.setReadOnly(tipoCambioFactorField), "growx, wrap");
        panel2.add(GuiUtils.createBoldLabel("Pagado Total a CxC's"), "right");
        panel2.add(montoPagadoField, "growx");
        panel2.add(GuiUtils.createSimpleLabel("No. de Operación"), "right");
        panel2.add(numeroOperacionField, "growx, wrap");
        panel2.add(GuiUtils.createBoldLabel("Real Pagado por Factor"), "right");
        panel2.add(GuiUtils.setReadOnly(realPagadoFactorField), "growx");
        // skip 3 moves the tax button under the factor columns.
        panel2.add(GuiUtils.createButton(new TaxBreakdownAction(this)), "skip 3, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Cuenta del Factor"), "right");
        panel2.add(panel, "span 3, growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Cuenta del Contribuyente"), "right");
        panel2.add(panel1, "span 3, growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Tipo Cadena"), "right");
        panel2.add(tipoCadenaCombo, "growx");
        panel2.add(GuiUtils.createSimpleLabel("Certificado de Pago"), "right");
        panel2.add(certificadoPagoField, "growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Cadena de Pago"), "right");
        panel2.add(cadenaPagoField, "growx");
        panel2.add(GuiUtils.createSimpleLabel("Sello de Pago"), "right");
        panel2.add(selloPagoField, "growx, wrap");
        panel2.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        panel2.add(comentariosField, "span 3, growx, wrap");
        JPanel panel3 = new JPanel(new MigLayout("insets 0", "[]5[]"));
        panel3.add(GuiUtils.createButton(new ModifyChargeAction2(this)));
        panel3.add(GuiUtils.createButton(new AssignCommissionsAction(this)));
        panel2.add(panel3, "span 4, wrap");
        // The movement table gets a fixed height of 100 pixels and spans all columns.
        panel2.add(pane, "span, grow, height 100, wrap 15");
        panel2.add(createAcceptCancelPanel(), "span, center");
        addWindowListener(new WindowActivationAdapter(this));
        // Enter moves focus along the charge fields and ends on the accept button; editable combos
        // bind their editor component, since that is what holds the focus.
        bindEnterNavigation(conceptoField, aplicaParaCombo);
        bindEnterNavigation((JComponent) aplicaParaCombo.getEditor().getEditorComponent(), acumulableCombo);
        bindEnterNavigation((JComponent) acumulableCombo.getEditor().getEditorComponent(), fechaPagoField.getDatePicker().getEditor());
        bindEnterNavigation(fechaPagoField.getDatePicker().getEditor(), fechaPagoField.getTimeField());
        bindEnterNavigation(fechaPagoField.getTimeField(), formaPagoCombo);
        bindEnterNavigation((JComponent) formaPagoCombo.getEditor().getEditorComponent(), monedaCombo);
        bindEnterNavigation(monedaCombo, tipoCambioField);
        bindEnterNavigation(tipoCambioField, montoPagadoField);
        bindEnterNavigation(montoPagadoField, numeroOperacionField);
        bindEnterNavigation(numeroOperacionField, comentariosField);
        bindEnterNavigation(comentariosField, getAcceptButton());
        // A second Enter chain runs through the factor fields: supplier search, CFDI search,
        // factor concept, deducible, accept.
        bindEnterNavigation(proveedorSelector.getSearchField(), cfdiSelector.getSearchField());
        bindEnterNavigation(cfdiSelector.getSearchField(), conceptoFactorField);
        bindEnterNavigation(conceptoFactorField, deducibleCombo);
        bindEnterNavigation((JComponent) deducibleCombo.getEditor().getEditorComponent(), getAcceptButton());
        return panel2;
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        // A JComboBox fires DESELECTED for the old item and SELECTED for the new one; only
        // SELECTED passes, so each change is handled once, and clearing a combo to no selection
        // runs no handler.
        if (event.getStateChange() == ItemEvent.SELECTED) {
            if (event.getSource() == aplicaParaCombo) {
                refreshAplicaParaLists();
            } else if (event.getSource() == formaPagoCombo) {
                onFormaPagoChanged();
            } else if (event.getSource() == monedaCombo) {
                onMonedaChanged();
            } else if (event.getSource() == tipoCadenaCombo) {
                onTipoCadenaChanged();
            }
        }
    }

    private void refreshAplicaParaLists() {
        // Both dependent combos are emptied and refilled, so their previous selections are lost on
        // every aplica-para change; only the blank entry stays when aplica-para is blank.
        acumulableCombo.removeAllItems();
        acumulableCombo.addItem("");
        deducibleCombo.removeAllItems();
        deducibleCombo.addItem("");
        String aplicaPara = StringUtils.stripToNull((String) aplicaParaCombo.getSelectedItem());
        if (aplicaPara != null) {
            // The items depend on the issuer RFC as well as on the aplica-para value.
            TaxUtils.fillIncomeTypeItems(emisorRfc, aplicaPara, acumulableCombo);
            TaxUtils.fillDeductionTypeItems(emisorRfc, aplicaPara, deducibleCombo);
        }
    }

    private void onFormaPagoChanged() {
        // The selected key is looked up in the payment-form catalog and its name parsed as an int;
        // a null selection or a non-numeric name makes this throw.
        int parseInt = Integer.parseInt(PaymentFormCatalog.catalog.find((String) formaPagoCombo.getSelectedItem()).getName());
        // The factor account combo is enabled for codes 2 to 6, 28 and 29, the contributor combo
        // for 2 to 5, 28 and 29, and the chain type only for 3. For code 6 the factor account
        // stays enabled while the contributor account is disabled and reset.
        cuentaFactorCombo.setEnabled((parseInt >= 2 && parseInt <= 6) || parseInt == 28 || parseInt == 29);
        // A disabled combo is reset to its placeholder at index 0 so that no hidden account is
        // saved or validated by onConfirm.
        if (!cuentaFactorCombo.isEnabled() && cuentaFactorCombo.getSelectedIndex() > 0) {
            cuentaFactorCombo.setSelectedIndex(0);
        }
        cuentaContribuyenteCombo.setEnabled((parseInt >= 2 && parseInt <= 5) || parseInt == 28 || parseInt == 29);
        if (!cuentaContribuyenteCombo.isEnabled() && cuentaContribuyenteCombo.getSelectedIndex() > 0) {
            cuentaContribuyenteCombo.setSelectedIndex(0);
        }
        tipoCadenaCombo.setEnabled(parseInt == 3);
        // The old value is null, so PropertyChangeSupport fires even when the code is the same as
        // before.
        firePropertyChange("formaPago", null, Integer.valueOf(parseInt));
        // Re-applies the editability of the certificate, chain and seal fields from the current
        // chain type.
        onTipoCadenaChanged();
    }

    private void onMonedaChanged() {
        String selectedItem = (String) monedaCombo.getSelectedItem();
        // MXN needs no rate, so the field is cleared and locked; any other currency resets the
        // rate to zero and unlocks it, so the user has to enter the rate again after each currency
        // change.
        if ("MXN".equals(selectedItem)) {
            tipoCambioField.setValue(null);
            tipoCambioField.setEditable(false);
        } else {
            tipoCambioField.setValue(NumericUtils.ZERO);
            tipoCambioField.setEditable(true);
        }
        // Runs with the rate just reset, which recalcularImportes treats as one for a foreign
        // currency.
        recalcularImportes();
        // When CfdiReportUtils treats the charge as a peso amount, the total adds each row's MXN
        // amount, otherwise each row's paid amount in its own currency. onConfirm applies the same
        // rule when it compares this total.
        boolean esPeso = CfdiReportUtils.isPesoAmount(selectedItem, tipoCambioField.getValue());
        BigDecimal total = NumericUtils.ZERO;
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            CuentaPorCobrarMovimientoDto pojo = movimientosTable.getPojoModel().getPojo(i);
            if (esPeso) {
                total = NumericUtils.bgAdd(total, pojo.getImportePagadoMxn(), new BigDecimal[0]);
            } else {
                total = NumericUtils.bgAdd(total, pojo.getImportePagado(), new BigDecimal[0]);
            }
        }
        // Replaces whatever total the user typed with the sum of the rows.
        montoPagadoField.setValue(total);
    }

    final void recalcularImportes() {
        String selectedItem = (String) monedaCombo.getSelectedItem();
        // A missing or zero rate becomes one, so the ratio below and the prorated taxes never use
        // a zero charge rate.
        BigDecimal tipoCambioCobro = NumericUtils.safeBg(tipoCambioField.getValue());
        if (NumericUtils.eqZero(tipoCambioCobro)) {
            tipoCambioCobro = NumericUtils.ONE;
        }
        // Every row is recomputed, not only the rows whose currency differs from the charge.
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            CuentaPorCobrarMovimientoDto pojo = movimientosTable.getPojoModel().getPojo(i);
            CuentaPorCobrarDto cuenta = cuentasPorId.get(pojo.getCuentaId());
            // Rate per row: MXN row with MXN charge gets null; a row in the charge currency gets
            // one; an MXN row under a foreign charge gets one; anything else gets charge rate
            // divided by the receivable's own rate. The branch order matters, because the second
            // test also matches two MXN values.
            if ("MXN".equals(pojo.getMoneda()) && "MXN".equals(selectedItem)) {
                pojo.setTipoCambio(null);
            } else if (selectedItem.equals(pojo.getMoneda())) {
                pojo.setTipoCambio(NumericUtils.ONE);
            } else if ("MXN".equals(pojo.getMoneda())) {
                pojo.setTipoCambio(NumericUtils.ONE);
            } else {
                // Rounded to six decimals. Example: a charge rate of 20 and a receivable rate of
                // 21.5 give 20 / 21.5 = 0.9302325…, stored as 0.930233.
                pojo.setTipoCambio(NumericUtils.bgRound(NumericUtils.bgDivide(tipoCambioCobro, cuenta.getTipoCambio()), 6));
            }
            // Document subtotal, discount, currency and issuing place come from the receivable,
            // while the charge currency and rate come from the form.
            BigDecimal docSubtotal = cuenta.getDocSubtotal();
            BigDecimal docDescuento = cuenta.getDocDescuento();
            String moneda = cuenta.getMoneda();
            BigDecimal tipoCambioMovimiento = pojo.getTipoCambio();
            int intValue = lugarExpedicionParser.apply(cuenta.getIngresoLugarExpedicion()).intValue();
            // The row's own tax JSON object is handed in, along with the receivable's tax and
            // line-item lists and the row's paid amount.
            TaxUtils.fillTaxesJsonProrated(pojo.getImpuestosJson(), docSubtotal, docDescuento, selectedItem, tipoCambioCobro, moneda, tipoCambioMovimiento,
                    impuestosPorCuenta.get(Integer.valueOf(pojo.getCuentaId())), partidasPorCuenta.get(Integer.valueOf(pojo.getCuentaId())), pojo.getImportePagado(), intValue, usaTipoCambio);
            // The MXN amount is summed from the tax JSON filled just above, so this call has to
            // follow the fill.
            pojo.setImportePagadoMxn(TaxUtils.sumTaxesFromJsonWithList(pojo.getImpuestosJson(), impuestosPorCuenta.get(Integer.valueOf(pojo.getCuentaId()))));
            // Writes the changed row back so the table shows the new rate and MXN amount.
            movimientosTable.getPojoModel().replacePojo(pojo, i);
        }
    }

    final void onTipoCadenaChanged() {
        String tipoCadena = StringUtils.trimToNull((String) tipoCadenaCombo.getSelectedItem());
        // A blank chain type clears the three SPEI fields and locks them; a chosen type only
        // unlocks them and keeps any text already typed.
        if (tipoCadena == null) {
            certificadoPagoField.setText(null);
            cadenaPagoField.setText(null);
            selloPagoField.setText(null);
        }
        certificadoPagoField.setEditable(tipoCadena != null);
        cadenaPagoField.setEditable(tipoCadena != null);
        selloPagoField.setEditable(tipoCadena != null);
    }

    final void loadCfdisDeProveedor() {
        PersonaDto proveedor = proveedorSelector.getValue();
        // Without a supplier the CFDI selector loses its selection and items and is disabled.
        if (proveedor == null) {
            if (cfdiSelector.getValue() != null) {
                cfdiSelector.select(null, true);
            }
            if (cfdiSelector.getItems().size() > 0) {
                cfdiSelector.getItems().clear();
            }
            cfdiSelector.setEnabled(false);
        } else {
            // Lists the supplier's CFDIs with status Vigente, no bank status and a total above
            // zero, oldest first by issue date.
            List egresos = catalogoDao.findEgresos(((((Filters.on().eq("e.persona_id", Integer.valueOf(proveedor.getId())))
                    .eq("e.status", "Vigente")).isNull("e.statusbanco")).gt("e.total", NumericUtils.ZERO)).get(), Orders.on().asc("e.fechaexpedicion").get(), -1, -1);
            // The current CFDI selection is cleared before its items are replaced.
            if (cfdiSelector.getValue() != null) {
                cfdiSelector.select(null, true);
            }
            cfdiSelector.getItems().clear();
            cfdiSelector.getItems().addAll(egresos);
            cfdiSelector.setEnabled(true);
        }
    }

    final void onCfdiSelected() {
        EgresoDto egreso = cfdiSelector.getValue();
        // The factor account list always starts empty; it is refilled only when a CFDI is chosen.
        cuentaFactorCombo.removeAllItems();
        // Stays 1 unless the single-row case below has already split the commission.
        int recalcular = 1;
        if (egreso != null) {
            // The factor concept is set again on every CFDI choice, replacing any text the user
            // typed.
            conceptoFactorField.setText("Retención por Factoraje CFDI " + CfdiReportUtils.egresoLabel(egreso));
            formaPagoFactorField.setText(egreso.getFormaPago());
            // Puts the caret at the start so a long payment-form value shows from its beginning.
            formaPagoFactorField.select(0, 0);
            monedaFactorField.setText(egreso.getMoneda());
            tipoCambioFactorField.setValue(egreso.getTipoCambio());
            // The whole CFDI total counts as the factor's commission.
            comisionesField.setValue(egreso.getTotal());
            // The CFDI's taxes are parsed from its stored JSON and, with its line items, filled
            // into a fresh object keyed by the CFDI id, which replaces any earlier impuestosJson.
            List impuestosEgreso = TaxUtils.parseTaxListJson(egreso.getImpuestos());
            List partidas = catalogoDao.listPartidasEgreso(egreso.getId());
            String moneda = egreso.getMoneda();
            BigDecimal tipoCambio = egreso.getTipoCambio();
            int intValue = lugarExpedicionParser.apply(egreso.getLugarExpedicion()).intValue();
            JSONObject extra = new JSONObject();
            TaxUtils.fillTaxesJson(extra, egreso.getSubtotal(), egreso.getDescuento(), moneda, tipoCambio, impuestosEgreso, partidas, egreso.getTotal(), intValue, usaTipoCambio);
            impuestosJson = new JSONObject();
            impuestosJson.put(Integer.toString(egreso.getId()), extra);
            // With a single account the whole commission of the CFDI is charged to it
            if (movimientosTable.getRowCount() == 1) {
                CuentaPorCobrarMovimientoDto pojo = movimientosTable.getPojoModel().getPojo(0);
                pojo.setImporteComisionesFactor(egreso.getTotal());
                pojo.setImportePagadoFactor(NumericUtils.bgDel(pojo.getImportePagado(), egreso.getTotal(), new BigDecimal[0]));
                movimientosTable.getPojoModel().replacePojo(pojo, 0);
                recalcular = 0;
            }
            // Lists the bank accounts of the CFDI's person, sorted by account, behind the id-0
            // placeholder.
            List cuentas = catalogoDao.findCuentasBancarias(Filters.on().eq("e.persona_id", Integer.valueOf(egreso.getPersonaId())).get(), Orders.on().asc("e.cuenta").get(), -1, -1);
            cuentaFactorCombo.addItem(new NamedObject(0, ""));
            for (CuentaBancariaDto cuentaBancaria : (List<CuentaBancariaDto>) cuentas) {
                cuentaFactorCombo.addItem(new NamedObject(cuentaBancaria.getId(), cuentaBancaria.getBancoNombre() + "/" + cuentaBancaria.getCuenta(), cuentaBancaria));
            }
        } else {
            // Clearing the CFDI empties the read-only factor fields and leaves the factor concept
            // and impuestosJson as they were.
            formaPagoFactorField.setText(null);
            monedaFactorField.setText(null);
            tipoCambioFactorField.setValue(null);
            comisionesField.setValue(null);
        }
        if (recalcular != 0) {
            // With several rows, or no CFDI, every row goes back to commission zero and factor
            // paid equal to paid; assignCommissions then spreads the CFDI total by hand.
            for (int indice = 0; indice < movimientosTable.getRowCount(); indice++) {
                CuentaPorCobrarMovimientoDto pojo = movimientosTable.getPojoModel().getPojo(indice);
                pojo.setImportePagadoFactor(pojo.getImportePagado());
                pojo.setImporteComisionesFactor(NumericUtils.ZERO);
                movimientosTable.getPojoModel().replacePojo(pojo, indice);
            }
        }
        // The read-only total is the sum of every row's factor-paid amount, starting from zero.
        realPagadoFactorField.setValue((Number) movimientosTable.getPojoModel().getPojos().stream().map(p -> p.getImportePagadoFactor()).reduce(NumericUtils.ZERO,
                (acum, valor) -> NumericUtils.bgAdd(acum, valor, new BigDecimal[0])));
    }

    final void focusConcepto() {
        conceptoField.requestFocus();
    }

    public boolean loadCobro(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> movimientos, PagoRealizadoDto pago) {
        // Must come first: every field and combo filled below is created in createContent.
        buildLayout();
        cobroId = cobro.getId();
        // With no stored payment pagoId stays 0, and onConfirm sends the payment as new.
        pagoId = pago != null ? pago.getId() : 0;
        conceptoField.setText(cobro.getConcepto());
        aplicaParaCombo.setSelectedItem(cobro.getAplicaPara());
        // Listeners are not attached yet, so the aplica-para and payment-form handlers are called
        // directly to fill dependent lists and set enabled states.
        refreshAplicaParaLists();
        // Selected only after refreshAplicaParaLists has filled the list for the stored
        // aplica-para value.
        acumulableCombo.setSelectedItem(cobro.getAcumulable());
        fechaPagoField.setDateTime(cobro.getFechaPago());
        formaPagoCombo.setSelectedItem(cobro.getFormaPago());
        onFormaPagoChanged();
        // onMonedaChanged is not called here, so the stored rate, total and row amounts are kept;
        // only the rate field's editability is set by hand.
        monedaCombo.setSelectedItem(cobro.getMoneda());
        tipoCambioField.setEditable(!"MXN".equals(cobro.getMoneda()));
        tipoCambioField.setValue(cobro.getTipoCambio());
        montoPagadoField.setValue(cobro.getMonto());
        // Recomputed from the loaded rows instead of read from the charge.
        realPagadoFactorField.setValue((Number) movimientos.stream().map(m -> m.getImportePagadoFactor()).reduce(NumericUtils.ZERO,
                (acum, valor) -> NumericUtils.bgAdd(acum, valor, new BigDecimal[0])));
        numeroOperacionField.setText(cobro.getNumeroOperacion());
        // The contributor account is matched by id; an id that is not in the list leaves the
        // placeholder selected.
        if (cobro.getCuentaReceptorId() > 0) {
            for (int i = 0; i < cuentaContribuyenteCombo.getItemCount(); i++) {
                NamedObject itemAt = (NamedObject) cuentaContribuyenteCombo.getItemAt(i);
                if (cobro.getCuentaReceptorId() == itemAt.getId()) {
                    cuentaContribuyenteCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        // onConfirm stores either an empty object or all four chain keys, so a non-empty object is
        // read with getString, which throws JSONException when a key is missing.
        JSONObject extra = cobro.getExtra() != null ? new JSONObject(cobro.getExtra()) : new JSONObject();
        if (extra.length() > 0) {
            tipoCadenaCombo.setSelectedItem(extra.getString("tipocadena"));
            certificadoPagoField.setText(extra.getString("certificadopago"));
            cadenaPagoField.setText(extra.getString("cadenapago"));
            selloPagoField.setText(extra.getString("sellopago"));
        }
        comentariosField.setText(cobro.getComentarios());
        // The loaded movement list becomes the table's data, so row edits change the caller's
        // DTOs.
        movimientosTable.getPojoModel().setDataSource((PojoDataSource) new LocalListPojoDataSource(movimientos));
        // Editing a charge that has a payment restores supplier, CFDI, factor account and payment
        // fields, and locks both selectors so the factor CFDI cannot change.
        if (pago != null) {
            PersonaDto beneficiario = catalogoDao.findPersona(FilterBuilders.byId(pago.getBeneficiarioId()));
            EgresoDto egreso = catalogoDao.findEgreso(FilterBuilders.byId(pago.getEgresoId()));
            proveedorSelector.select(beneficiario);
            // No property listener is attached yet, so this selection does not run onCfdiSelected
            // and the stored commissions of the rows are kept.
            cfdiSelector.select(egreso);
            List cuentas = catalogoDao.findCuentasBancarias(Filters.on().eq("e.persona_id", Integer.valueOf(egreso.getPersonaId())).get(), Orders.on().asc("e.cuenta").get(), -1, -1);
            cuentaFactorCombo.addItem(new NamedObject(0, ""));
            for (CuentaBancariaDto cuentaBancaria : (List<CuentaBancariaDto>) cuentas) {
                cuentaFactorCombo.addItem(new NamedObject(cuentaBancaria.getId(), cuentaBancaria.getBancoNombre() + "/" + cuentaBancaria.getCuenta(), cuentaBancaria));
                // The stored factor account is matched by id while the list is built; with no
                // match the placeholder stays selected.
                if (cuentaBancaria.getId() == cobro.getCuentaEmisorId()) {
                    cuentaFactorCombo.setSelectedIndex(cuentaFactorCombo.getItemCount() - 1);
                }
            }
            proveedorSelector.setEnabled(false);
            cfdiSelector.setEnabled(false);
            conceptoFactorField.setText(pago.getConcepto());
            deducibleCombo.setSelectedItem(pago.getDeducible());
            formaPagoFactorField.setText(pago.getFormaPago());
            monedaFactorField.setText(pago.getMoneda());
            tipoCambioFactorField.setValue(pago.getTipoCambio());
            comisionesField.setValue(pago.getMonto());
            // Restores the tax object that onConfirm stored on the payment, in the same
            // CFDI-id-keyed shape.
            impuestosJson = new JSONObject(pago.getImpuestosMxn());
        }
        // Listeners are attached only now, so none of the programmatic selections above fired a
        // handler.
        aplicaParaCombo.addItemListener(this);
        formaPagoCombo.addItemListener(this);
        monedaCombo.addItemListener(this);
        tipoCambioField.addFocusListener(new FocusLostListener(this));
        tipoCadenaCombo.addItemListener(this);
        proveedorSelector.addPropertyChangeListener("elemento", new CfdisProveedorListener(this));
        cfdiSelector.addPropertyChangeListener("elemento", new PropertyForwarderListener(this));
        // With no stored payment, the CFDI selector is set up from the supplier selector's current
        // value.
        if (pago == null) {
            loadCfdisDeProveedor();
        }
        // Returns the dialog's result.
        return showDialog();
    }

    public int getCobroId() {
        return cobroId;
    }

    @Override
    public void onConfirm() {
        // Each failed check throws a RuntimeException with a message, and nothing is saved.
        String concepto = StringUtils.trimToNull(conceptoField.getText());
        if (concepto == null) {
            throw new RuntimeException("El concepto es requerido");
        }
        String aplicaPara = StringUtils.trimToNull((String) aplicaParaCombo.getSelectedItem());
        String acumulable = StringUtils.trimToNull((String) acumulableCombo.getSelectedItem());
        Date fechaPago = fechaPagoField.getDateTime();
        if (fechaPago == null) {
            throw new RuntimeException("La fecha es requerida");
        }
        String formaPago = (String) formaPagoCombo.getSelectedItem();
        if (formaPago == null) {
            throw new RuntimeException("La forma de pago es requerida");
        }
        String moneda = (String) monedaCombo.getSelectedItem();
        if (moneda == null) {
            throw new RuntimeException("La moneda es requerida");
        }
        BigDecimal tipoCambio = tipoCambioField.getValue();
        // A rate is required only for a currency other than MXN, and zero counts as missing.
        if (!"MXN".equals(moneda) && (tipoCambio == null || NumericUtils.eqZero(tipoCambio))) {
            throw new RuntimeException("El tipo de cambio es requerido");
        }
        BigDecimal monto = montoPagadoField.getValue();
        NamedObject cuentaEmisor = (NamedObject) cuentaFactorCombo.getSelectedItem();
        // Account numbers are checked against the payment form only when a real account, not the
        // placeholder, is selected.
        if (cuentaEmisor != null && cuentaFactorCombo.getSelectedIndex() > 0 &&
                !PaymentFormCatalog.validateOrderingAccount(formaPago, ((CuentaBancariaDto) cuentaEmisor.getObject()).getCuenta())) {
            throw new RuntimeException(HtmlMessages.buildPayerFormatMessage(formaPago, "Cuenta del Factor"));
        }
        NamedObject cuentaReceptora = (NamedObject) cuentaContribuyenteCombo.getSelectedItem();
        if (cuentaReceptora != null && cuentaContribuyenteCombo.getSelectedIndex() > 0 &&
                !PaymentFormCatalog.validateBeneficiaryAccount(formaPago, ((CuentaBancariaDto) cuentaReceptora.getObject()).getCuenta())) {
            throw new RuntimeException(HtmlMessages.buildBeneficiaryFormatMessage(formaPago, "Cuenta del Contribuyente"));
        }
        JSONObject extra = new JSONObject();
        // Any chosen chain type requires certificate, chain and seal, and all four values go into
        // the charge's extra JSON; otherwise extra stays an empty object.
        if (StringUtils.trimToNull((String) tipoCadenaCombo.getSelectedItem()) != null) {
            String certificado = StringUtils.trimToNull(certificadoPagoField.getText());
            String cadena = StringUtils.trimToNull(cadenaPagoField.getText());
            String sello = StringUtils.trimToNull(selloPagoField.getText());
            if (certificado == null || cadena == null || sello == null) {
                throw new RuntimeException("Cuando el tipo de cadena es SPEI, se requieren los datos adicionales");
            }
            extra.put("tipocadena", (String) tipoCadenaCombo.getSelectedItem());
            extra.put("certificadopago", certificado);
            extra.put("cadenapago", cadena);
            extra.put("sellopago", sello);
        }
        PersonaDto beneficiario = proveedorSelector.getValue();
        if (beneficiario == null) {
            throw new RuntimeException("Seleccione una empresa factor");
        }
        EgresoDto egreso = cfdiSelector.getValue();
        if (egreso == null) {
            throw new RuntimeException("Seleccione el CFDI del factor");
        }
        String conceptoPago = StringUtils.trimToNull(conceptoFactorField.getText());
        if (conceptoPago == null) {
            throw new RuntimeException("El concepto para el pago del factor es requerido");
        }
        String deducible = StringUtils.trimToNull((String) deducibleCombo.getSelectedItem());
        formaPagoFactorField.getText().trim();
        // The factor payment form is always the compensation entry of the catalog, whatever the
        // read-only payment-form field shows.
        String formaPagoFactor = DescriptionCatalog.toKey(PaymentFormCatalog.compensation);
        if (!formaPagoFactor.startsWith(PaymentFormCatalog.compensation.getName())) {
            throw new RuntimeException("La forma de pago del factor del factor debe ser 17/Compensación (según guía de llenado para un CFDI de Pago)");
        }
        // The payment amount is the commission field, which onCfdiSelected set to the CFDI total.
        BigDecimal comisiones = comisionesField.getValue();
        List movimientosSeleccionados = new ArrayList(movimientosTable.getRowCount());
        BigDecimal totalPagado = NumericUtils.ZERO;
        BigDecimal totalComisiones = NumericUtils.ZERO;
        // Same peso test as onMonedaChanged: MXN amounts for a peso charge, amounts in the row's
        // own currency otherwise.
        boolean esPeso = CfdiReportUtils.isPesoAmount(moneda, tipoCambio);
        for (CuentaPorCobrarMovimientoDto movimiento : movimientosTable.getPojoModel().getPojos()) {
            if (esPeso) {
                totalPagado = NumericUtils.bgAdd(totalPagado, movimiento.getImportePagadoMxn(), new BigDecimal[0]);
            } else {
                totalPagado = NumericUtils.bgAdd(totalPagado, movimiento.getImportePagado(), new BigDecimal[0]);
            }
            totalComisiones = NumericUtils.bgAdd(totalComisiones, movimiento.getImporteComisionesFactor(), new BigDecimal[0]);
            movimientosSeleccionados.add(movimiento);
        }
        // Row commissions must add up exactly to the CFDI total. Example: a CFDI of 350 with rows
        // of 200 and 100 is rejected until another 50 is assigned.
        if (NumericUtils.ne(totalComisiones, egreso.getTotal())) {
            throw new RuntimeException("La suma de comisiones de las cuentas no es igual al total del CFDI de egreso por las comisiones");
        }
        // A total below the sum of the rows is rejected. A larger total needs confirmation through
        // an OK/Cancel question.
        if (NumericUtils.lt(monto, totalPagado)) {
            throw new RuntimeException("El monto total del pagado es menor a la suma de importes pagados en los cfdis: " + FormatUtils.MillionFormatSixDigits.format(monto) + " < " +
                    FormatUtils.MillionFormatSixDigits.format(totalPagado));
        }
        if (NumericUtils.gt(monto, totalPagado) && JOptionPane.showConfirmDialog(this, "El monto total pagado es mayor a la suma de importes pagados en los cfdis: " +
                FormatUtils.MillionFormatSixDigits.format(monto) + " > " +
                FormatUtils.MillionFormatSixDigits.format(totalPagado) + ", ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            // Answering anything but OK keeps the dialog open and returns before any row or record
            // is written.
            setKeepOpen(true);
            return;
        }
        // Runs only after every check has passed; each row's tax JSON gets the factor-paid and
        // commission amounts under factor_pag and factor_com.
        for (CuentaPorCobrarMovimientoDto movimiento : (List<CuentaPorCobrarMovimientoDto>) movimientosSeleccionados) {
            movimiento.getImpuestosJson().put("factor_pag", movimiento.getImportePagadoFactor());
            movimiento.getImpuestosJson().put("factor_com", movimiento.getImporteComisionesFactor());
            CuentaPorCobrarDto cuentaCxc = cuentasPorId.get(movimiento.getCuentaId());
            // The MXN paid amount is added under pag_mxn only for receivables that CfdiReportUtils
            // does not treat as peso amounts.
            if (!CfdiReportUtils.isPesoAmount(cuentaCxc.getMoneda(), cuentaCxc.getTipoCambio())) {
                movimiento.getImpuestosJson().put("pag_mxn", movimiento.getImportePagadoMxn());
            }
        }
        CobroRealizadoDto cobro = new CobroRealizadoDto();
        cobro.setId(cobroId);
        cobro.setClienteId(clienteId);
        cobro.setConcepto(concepto);
        cobro.setAplicaPara(aplicaPara);
        cobro.setAcumulable(acumulable);
        cobro.setFechaPago(fechaPago);
        cobro.setFormaPago(formaPago);
        cobro.setMoneda(moneda);
        cobro.setTipoCambio(tipoCambio);
        // An empty operation number is saved as an empty string, while empty comments become null.
        cobro.setNumeroOperacion(StringUtils.trimToEmpty(numeroOperacionField.getText()));
        cobro.setMonto(monto);
        cobro.setCuentaEmisorId(0);
        // The placeholder carries id 0, so no selected account and the placeholder both save as 0.
        cobro.setCuentaEmisorId(cuentaEmisor != null ? cuentaEmisor.getId() : 0);
        cobro.setCuentaReceptorId(cuentaReceptora != null ? cuentaReceptora.getId() : 0);
        cobro.setExtra(extra.toString());
        cobro.setComentarios(StringUtils.stripToNull(comentariosField.getText()));
        // The charge's MXN amount and MXN taxes are left null.
        cobro.setMontoMxn(null);
        cobro.setImpuestosMxn(null);
        // The payment uses the charge's aplica-para, date and comments, the CFDI's person as
        // beneficiary and the CFDI currency and rate from the read-only fields.
        PagoRealizadoDto pago = new PagoRealizadoDto();
        pago.setId(pagoId);
        pago.setBeneficiarioId(beneficiario.getId());
        pago.setEgresoId(egreso.getId());
        pago.setConcepto(conceptoPago);
        pago.setAplicaPara(aplicaPara);
        pago.setDeducible(deducible);
        pago.setFechaPago(fechaPago);
        pago.setFormaPago(formaPagoFactor);
        pago.setMonto(comisiones);
        pago.setMoneda(StringUtils.trimToNull(monedaFactorField.getText()));
        pago.setTipoCambio(tipoCambioFactorField.getValue());
        // The payment's issuing account is the contributor account chosen for the charge.
        pago.setCuentaEmisorId(cuentaReceptora != null ? cuentaReceptora.getId() : 0);
        pago.setComentarios(cobro.getComentarios());
        // impuestosJson was set when the CFDI was chosen or when the stored payment was loaded.
        pago.setImpuestosMxn(impuestosJson.toString());
        // A new charge gets the id returned by the save, which getCobroId then reports; a loaded
        // charge is updated together with its rows and payment.
        if (cobro.getId() == 0) {
            cobroId = recordService.saveCobroConPago(cobro, movimientosSeleccionados, pago);
        } else {
            recordService.updateCobroConPago(cobro, movimientosSeleccionados, pago);
        }
    }

    final void agregarCuentaFactor() {
        EgresoDto egreso = cfdiSelector.getValue();
        if (egreso == null) {
            throw new RuntimeException("Seleccione el CFDI del factor");
        }
        // The new account belongs to the CFDI's person, who is the only choice offered in the bank
        // account dialog.
        PersonaDto persona = catalogoDao.findPersona(FilterBuilders.byId(egreso.getPersonaId()));
        BankAccountDialog bankDialog = BankAccountDialog.createConPersonas(this, dataAccess, catalogoDao, recordService,
                CollectionUtils.toList(new PersonaDto[]{persona}), monedas);
        bankDialog.setFormTitle("Agregar Cuenta del Factor");
        CuentaBancariaDto nuevaCuenta = new CuentaBancariaDto();
        nuevaCuenta.setPersonaId(persona.getId());
        // On accept the account is read back by the id the dialog reports, then appended and
        // selected in the factor combo.
        if (bankDialog.showForCuenta(nuevaCuenta)) {
            int cuentaId = bankDialog.getCuentaBancariaId();
            CuentaBancariaDto cuenta = catalogoDao.findCuentaBancaria(FilterBuilders.byId(cuentaId));
            cuentaFactorCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
            cuentaFactorCombo.setSelectedIndex(cuentaFactorCombo.getItemCount() - 1);
        }
    }

    final void modificarCuentaFactor() {
        // Edits the account object held by the selected combo item.
        CuentaBancariaDto cuentaSeleccionada = (CuentaBancariaDto) ((NamedObject) cuentaFactorCombo.getSelectedItem()).getObject();
        PersonaDto persona = catalogoDao.findPersona(FilterBuilders.byId(cuentaSeleccionada.getPersonaId()));
        BankAccountDialog bankDialog = BankAccountDialog.createConPersonas(this, dataAccess, catalogoDao, recordService,
                CollectionUtils.toList(new PersonaDto[]{persona}), monedas);
        bankDialog.setFormTitle("Modificar Cuenta del Factor");
        if (bankDialog.showForCuenta(cuentaSeleccionada)) {
            // The account is reloaded after editing, and its item is swapped at the same index so
            // the selection and order stay put.
            CuentaBancariaDto cuenta = catalogoDao.findCuentaBancaria(FilterBuilders.byId(cuentaSeleccionada.getId()));
            NamedObject item = new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta);
            int selectedIndex = cuentaFactorCombo.getSelectedIndex();
            cuentaFactorCombo.removeItemAt(selectedIndex);
            cuentaFactorCombo.insertItemAt(item, selectedIndex);
            cuentaFactorCombo.setSelectedIndex(selectedIndex);
        }
    }

    final void agregarCuentaContribuyente() {
        // The simple bank account dialog gets no person list, and the new account starts blank.
        BankAccountDialog bankDialog = BankAccountDialog.createSimple(this, dataAccess, catalogoDao, recordService, monedas);
        bankDialog.setFormTitle("Agregar Cuenta del Contribuyente");
        if (bankDialog.showForCuenta(new CuentaBancariaDto())) {
            int cuentaId = bankDialog.getCuentaBancariaId();
            CuentaBancariaDto cuenta = catalogoDao.findCuentaBancaria(FilterBuilders.byId(cuentaId));
            // The saved account is reloaded, appended after the existing ones and selected.
            cuentaContribuyenteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
            cuentaContribuyenteCombo.setSelectedIndex(cuentaContribuyenteCombo.getItemCount() - 1);
        }
    }

    final void modificarCuentaContribuyente() {
        // Edits the account object held by the selected contributor item, then reloads it and
        // replaces the item at the same index.
        CuentaBancariaDto cuentaSeleccionada = (CuentaBancariaDto) ((NamedObject) cuentaContribuyenteCombo.getSelectedItem()).getObject();
        BankAccountDialog bankDialog = BankAccountDialog.createSimple(this, dataAccess, catalogoDao, recordService, monedas);
        bankDialog.setFormTitle("Modificar Cuenta del Contribuyente");
        if (bankDialog.showForCuenta(cuentaSeleccionada)) {
            CuentaBancariaDto cuenta = catalogoDao.findCuentaBancaria(FilterBuilders.byId(cuentaSeleccionada.getId()));
            NamedObject item = new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta);
            int selectedIndex = cuentaContribuyenteCombo.getSelectedIndex();
            cuentaContribuyenteCombo.removeItemAt(selectedIndex);
            cuentaContribuyenteCombo.insertItemAt(item, selectedIndex);
            cuentaContribuyenteCombo.setSelectedIndex(selectedIndex);
        }
    }

    final void editarImpuestosCfdi() {
        EgresoDto egreso = cfdiSelector.getValue();
        if (egreso == null) {
            throw new RuntimeException("Seleccione el CFDI del factor");
        }
        TaxesDialog taxesDialog = new TaxesDialog(this, egreso);
        // The dialog edits the CFDI's entry in impuestosJson; getJSONObject throws when the entry
        // for this CFDI id is missing. Only an accepted dialog replaces the entry.
        if (taxesDialog.setImpuestos(impuestosJson.getJSONObject(Integer.toString(egreso.getId())))) {
            impuestosJson.put(Integer.toString(egreso.getId()), taxesDialog.getImpuestos());
        }
    }

    final void editarMovimiento() {
        String selectedItem = (String) monedaCombo.getSelectedItem();
        BigDecimal tipoCambio = null;
        // A foreign charge needs a non-zero rate before a row can be edited; for MXN the rate
        // passed on is null.
        if (!"MXN".equals(selectedItem)) {
            tipoCambio = tipoCambioField.getValue();
            if (tipoCambio == null || NumericUtils.eqZero(tipoCambio)) {
                throw new RuntimeException("Debe proporcionar primero el tipo de cambio para la moneda extranjera");
            }
        }
        // Uses the first selected row, as the table comment says.
        int selectedRow = movimientosTable.getSelectedRow();
        CuentaPorCobrarMovimientoDto pojo = movimientosTable.getPojoModel().getPojo(selectedRow);
        int intValue = lugarExpedicionParser.apply(pojo.getCuentaIngresoLugarExpedicion()).intValue();
        ImporteMovimientoDialog dialog = new ImporteMovimientoDialog(this, cuentasPorId.get(Integer.valueOf(pojo.getCuentaId())), impuestosPorCuenta.get(Integer.valueOf(pojo.getCuentaId())),
                partidasPorCuenta.get(Integer.valueOf(pojo.getCuentaId())), intValue, usaTipoCambio);
        // Accepting copies the dialog's rate, paid amount, outstanding balance, MXN amount and tax
        // JSON into the row.
        if (dialog.loadCobro(selectedItem, tipoCambio, pojo)) {
            pojo.setTipoCambio(dialog.getTipoCambio());
            pojo.setImportePagado(dialog.getImportePagado());
            pojo.setSaldoInsoluto(dialog.getSaldoInsoluto());
            pojo.setImportePagadoMxn(dialog.getImportePagadoMxn());
            pojo.setImpuestosJson(dialog.getImpuestosJson());
            // The commission stays as it was and factor paid follows the new paid amount. Example:
            // paid changed to 8,000 with commission 350 gives factor paid 7,650.
            pojo.setImportePagadoFactor(NumericUtils.bgDel(pojo.getImportePagado(), pojo.getImporteComisionesFactor(), new BigDecimal[0]));
            movimientosTable.getPojoModel().replacePojo(pojo, selectedRow);
            realPagadoFactorField.setValue((Number) movimientosTable.getPojoModel().getPojos().stream().map(p -> p.getImportePagadoFactor()).reduce(NumericUtils.ZERO,
                    (acum, valor) -> NumericUtils.bgAdd(acum, valor, new BigDecimal[0])));
        }
    }

    final void assignCommissions() {
        EgresoDto egreso = cfdiSelector.getValue();
        if (egreso == null) {
            throw new RuntimeException("Seleccione el CFDI del factor");
        }
        // Works on the first selected row.
        int selectedRow = movimientosTable.getSelectedRow();
        CuentaPorCobrarMovimientoDto pojo = movimientosTable.getPojoModel().getPojo(selectedRow);
        BigDecimal otrasComisiones = NumericUtils.ZERO;
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            if (i != selectedRow) {
                otrasComisiones = NumericUtils.bgAdd(otrasComisiones, movimientosTable.getPojoModel().getPojo(i).getImporteComisionesFactor(),
                        new BigDecimal[0]);
            }
        }
        // The limit is what the CFDI total leaves after the other rows' commissions. Example: a
        // total of 350 with 200 assigned elsewhere allows at most 150 here.
        BigDecimal limite = NumericUtils.bgDel(egreso.getTotal(), otrasComisiones, new BigDecimal[0]);
        AmountCaptureDialog amountDialog = new AmountCaptureDialog(this, "Comisiones", 10, 2, FormatUtils.MillionFormat, false, false, true, limite);
        amountDialog.setTitle("Asignar Comisiones");
        amountDialog.setFormTitle("Asignar Comisiones");
        amountDialog.setFormDescription("Límite: " + FormatUtils.MillionFormat.format(limite));
        // The dialog opens with the row's current commission; on accept factor paid becomes paid
        // minus the new commission and the read-only total is summed again.
        if (amountDialog.showWithAmount(pojo.getImporteComisionesFactor())) {
            pojo.setImporteComisionesFactor(amountDialog.getAmount());
            pojo.setImportePagadoFactor(NumericUtils.bgDel(pojo.getImportePagado(), pojo.getImporteComisionesFactor(), new BigDecimal[0]));
            movimientosTable.getPojoModel().replacePojo(pojo, selectedRow);
            realPagadoFactorField.setValue((Number) movimientosTable.getPojoModel().getPojos().stream().map(p -> p.getImportePagadoFactor()).reduce(NumericUtils.ZERO,
                    (acum, valor) -> NumericUtils.bgAdd(acum, valor, new BigDecimal[0])));
        }
    }
}
