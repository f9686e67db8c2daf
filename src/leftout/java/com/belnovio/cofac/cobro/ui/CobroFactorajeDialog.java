/*
 * Captures a customer collection settled through factoring, together with the payment of the
 * factor's commission backed by an expense CFDI that the factor issued. The constructor stores the
 * collaborators and the open receivables, and createFormPanel builds the widgets. openForCobro
 * then loads an existing collection, its movement rows and an optional commission payment, wires
 * the listeners and shows the dialog. While the dialog is open, the listeners recompute exchange
 * rates, tax distributions and totals on the rows held in movimientosTable2, which are changed in
 * place. save validates every field, rebuilds both DTOs from the widgets and the shared
 * impuestosMxnJson/impuestosPanel state, and sends them to cobroService as one insert or update.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.catalogs.cfdi.CadenaCatalog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.accountpicker.DateField2;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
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
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.ui.common.BaseDialog;
import com.belnovio.cofac.ui.common.MonedaPanel;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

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

public class CobroFactorajeDialog extends BaseDialog implements ItemListener {
    //Entorno
    DataService movimientosTable;
    /**
     * Persists the collection together with its commission payment, and is also handed to
     * BankAccountDialog when adding or editing accounts.
     */
    CrudFacade cobroService;
    ConfigService context;
    List<String> aplicaParaOptions;
    /**
     * Receivables keyed by account id; rows look up their receivable through getCuentaId(), so
     * every row's account must be present here.
     */
    Map<Integer, CuentaPorCobrarDto> cuentasPorCobrar;
    List<MonedaDto> monedas;
    /**
     * Tax lines per receivable account id, passed into every tax distribution and sum for that
     * account's rows.
     */
    Map<Integer, List<CfdiImpuestoDto>> impuestosPorCuenta;
    /**
     * Invoice items per receivable account id, used next to impuestosPorCuenta when distributing
     * taxes.
     */
    Map<Integer, List<PartidaIngresoDto>> partidasPorCuenta;
    EntityChooserPanel<PersonaDto> empresaFactorPicker;
    EntityChooserPanel<EgresoDto> cfdiEmitidoPicker;
    JTextField conceptoFactorField;
    JComboBox deducibleCombo;
    JComboBox formaPagoFactorCombo;
    JTextField monedaFactorField;
    BigDecimalTextField tipoCambioFactorField;
    BigDecimalTextField montoComisionField;
    JPanel retencionPanel;
    /**
     * Commission tax distributions keyed by the factor CFDI id as a string; save overwrites the
     * entry for the selected CFDI with the panel's current values before storing it on the
     * payment.
     */
    JSONObject impuestosMxnJson;
    /**
     * Tax editor for the selected factor CFDI; it is null while no CFDI is selected, and save
     * reads it.
     */
    MonedaPanel impuestosPanel;
    JTextField conceptoField;
    JComboBox aplicaParaCombo;
    JComboBox acumulableCombo;
    DateField2 fechaPagoField;
    JComboBox formaPagoCombo;
    ActionEventDisableableComboBox monedaCombo;
    BigDecimalTextField tipoCambioField;
    BigDecimalTextField montoTotalField;
    JTextField numeroOperacionField;
    JComboBox cuentaContribuyenteCombo;
    JComboBox tipoCadenaCombo;
    JTextField certificadoPagoField;
    JTextField cadenaPagoField;
    JTextField selloPagoField;
    JTextField comentariosField;
    /**
     * Rows of collected receivable movements; the handlers below mutate the row objects and push
     * them back with replacePojo so the table repaints.
     */
    PojoTable movimientosTable2;
    //Datos
    int clienteId;
    /**
     * Zero means a new collection; save stores the id returned by the first insert here.
     */
    int cobroId;
    /**
     * Zero when the collection has no commission payment yet; it is copied into the payment DTO on
     * save.
     */
    int pagoId;

    public CobroFactorajeDialog(Window owner,
                                ConfigService context,
                                DataService dataService,
                                CrudFacade cobroService,
                                List<String> aplicaPara,
                                Map<Integer, CuentaPorCobrarDto> cuentasPorCobrar,
                                List<MonedaDto> monedas,
                                Map<Integer, List<CfdiImpuestoDto>> impuestosPorCuenta,
                                Map<Integer, List<PartidaIngresoDto>> partidasPorCuenta) {
        super(owner);
        this.context = context;
        this.movimientosTable = dataService;
        this.cobroService = cobroService;
        this.aplicaParaOptions = aplicaPara;
        this.cuentasPorCobrar = cuentasPorCobrar;
        this.monedas = monedas;
        this.impuestosPorCuenta = impuestosPorCuenta;
        this.partidasPorCuenta = partidasPorCuenta;
        //El cliente se toma de la primera cuenta por cobrar
        CuentaPorCobrarDto tempCuenta = cuentasPorCobrar.values().iterator().next();
        clienteId = tempCuenta.getClienteId();
        setTitle("Capturar Cobro Mediante Factoraje");
        setHeaderTitle("Nuevo cobro para: " + tempCuenta.getClienteNombre());
        setHeaderDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createFormPanel() {
        // Both the factor list and the account list are fetched once, when the form is built, and
        // are not refreshed afterwards except through the add and edit account actions.
        List<Order> sorts = Order.toList(Order.asc("e.nombre"));
        // Only persons flagged as suppliers can be chosen as the factor company.
        List<PersonaDto> proveedores = movimientosTable.findPersonas(FilterBuilder.filterEq("e.proveedor", Boolean.TRUE), sorts, -1, -1);
        // Loads bank accounts whose persona_id is null, ordered by account number, as candidates
        // for the contribuyente account.
        List<CuentaBancariaDto> cuentasBancarias = movimientosTable.findCuentasBancarias(FilterFactory.toList(FilterFactory.isNul("e.persona_id")), Order.toList(Order.asc("e.cuenta")), -1, -1);
        empresaFactorPicker = new EntityChooserPanel<>(PersonaDto.class, proveedores,
                new PojoColumn[]{
                        new DefaultPojoColumn("rfc", "RFC").setSize("80"),
                        new DefaultPojoColumn("nombre", "Nombre").setSize("500")
                }, new EmpresaFactorDescriptor(this)
        );
        // Starts empty; reloadFactorInvoices fills it once a factor company is chosen.
        cfdiEmitidoPicker = new EntityChooserPanel<>(EgresoDto.class, new ArrayList<EgresoDto>(),
                new PojoColumn[]{
                        new DefaultPojoColumn("serie", "Serie").setSize("60"),
                        new DefaultPojoColumn("folio", "Folio").setSize("60"),
                        new DefaultPojoColumn("total", "Total", FormatUtils.MillionFormatSixDigits).setSize("80"),
                        new DefaultPojoColumn("uuid", "UUID").setSize("250")
                }, new CfdiEmitidoDescriptor(this)
        );
        conceptoFactorField = GuiUtils.createTextField();
        deducibleCombo = GuiUtils.createAutocompletionComboBox();
        formaPagoFactorCombo = GuiUtils.createComboBox();
        monedaFactorField = GuiUtils.createTextField();
        // The rate and amount fields share one numeric format that shows six decimal places.
        tipoCambioFactorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoComisionField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        retencionPanel = new JPanel();
        conceptoField = GuiUtils.createTextField();
        aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
        acumulableCombo = GuiUtils.createAutocompletionComboBox();
        fechaPagoField = new DateField2();
        formaPagoCombo = GuiUtils.createComboBox();
        monedaCombo = new ActionEventDisableableComboBox();
        tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoTotalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        numeroOperacionField = GuiUtils.createTextField();
        cuentaContribuyenteCombo = GuiUtils.createComboBox();
        tipoCadenaCombo = GuiUtils.createComboBox();
        certificadoPagoField = GuiUtils.createTextField();
        cadenaPagoField = GuiUtils.createTextField();
        selloPagoField = GuiUtils.createTextField();
        comentariosField = GuiUtils.createTextField();
        movimientosTable2 = new PojoTable(CuentaPorCobrarMovimientoDto.class, new PojoColumn[]{
                new DefaultPojoColumn("cuentaConcepto", "CxC", "Concepto de la cuenta por cobrar"),
                new DefaultPojoColumn("moneda", "Moneda"),
                new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("parcialidad", "Parcialidad", "No. de parcialidad"),
                new DefaultPojoColumn("saldoAnterior", "Saldo Ant.", "Saldo anterior", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("importePagado", "Pagado", "Importe pagado", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("saldoInsoluto", "Saldo Ins", "Saldo insoluto", FormatUtils.MillionFormatSixDigits),
                new DefaultPojoColumn("importePagadoMxn", "Pagado MXN", "Importe pagado en pesos mexicanos", FormatUtils.MillionFormatSixDigits)
        }, false, false);
        // Multiple selection is allowed, but editSelectedMovement only acts on getSelectedRow(),
        // which is the first selected row.
        movimientosTable2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        movimientosTable2.setPreferredScrollableViewportSize(new Dimension(120, 20));
        movimientosTable2.setSortingType(PojoTable.SORTING_DISABLED);
        JScrollPane movimientosPane = new JScrollPane(movimientosTable2);
        // The viewport exists only after the scroll pane wraps the table, which is why getParent()
        // is called after the JScrollPane is created; this line paints the empty area below the
        // rows white.
        movimientosTable2.getParent().setBackground(Color.white);
        // The leading blank entry lets "Aplica Para" stay unset; refreshAccumulableOptions treats
        // blank as no value and leaves the dependent combos with only their blank item.
        aplicaParaCombo.addItem("");
        for (String item : aplicaParaOptions) {
            aplicaParaCombo.addItem(item);
        }
        aplicaParaCombo.setSelectedIndex(0);
        // Combos are filled with catalog keys. onPaymentMethodChanged later maps the selected key
        // back through PaymentFormCatalog.byKey.
        CatalogConstants.formasPago().forEach((c) -> {
            formaPagoCombo.addItem(ConceptRegistry.keyOf(c));
        });
        // Autocompletion is attached after the items are added so it works over the full list.
        new ComboBoxAutoCompletion(formaPagoCombo);
        for (MonedaDto m : monedas) {
            monedaCombo.addItem(m.getCodigo());
        }
        // The blank first item means no chain type, which keeps the certificate, chain and seal
        // fields cleared and read-only.
        tipoCadenaCombo.addItem("");
        CadenaCatalog.ComboLoader.fill(tipoCadenaCombo);
        new ComboBoxAutoCompletion(tipoCadenaCombo);
        // The placeholder with id 0 stands for no account; save writes that id as receptor for the
        // collection and emisor for the payment.
        cuentaContribuyenteCombo.addItem(new NamedObject(0, ""));
        for (CuentaBancariaDto cba : cuentasBancarias) {
            cuentaContribuyenteCombo.addItem(new NamedObject(cba.getId(), cba.getBancoNombre() + "/" + cba.getCuenta(), cba));
        }
        JPanel buttonsPanel = new JPanel(new MigLayout("insets 0", "[fill,grow]3[]3[]"));
        buttonsPanel.add(cuentaContribuyenteCombo, "growx");
        buttonsPanel.add(GuiUtils.createButton(new AddCuentaAction(this)));
        buttonsPanel.add(GuiUtils.createButton(new EditCuentaAction(this)));
        CatalogConstants.formasPago().forEach((c) -> {
            formaPagoFactorCombo.addItem(ConceptRegistry.keyOf(c));
        });
        new ComboBoxAutoCompletion(formaPagoFactorCombo);
        // The eight layout columns hold four for the collection on the left and, after the
        // 20-pixel gap, four for the factor commission on the right; each row fills left then
        // right before wrapping.
        JPanel p = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[100!] 20 []5[130!]5[]5[120!]"));
        p.add(DefaultComponentFactory.getInstance().createSeparator("Información sobre el Cobro"), "span 4, growx");
        p.add(DefaultComponentFactory.getInstance().createSeparator("Información sobre la Comisión del Factor"), "span 3, growx, wrap");
        p.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        p.add(conceptoField, "span 3, growx");
        p.add(GuiUtils.createBoldLabel("Empresa Factor (*)"), "right");
        p.add(empresaFactorPicker, "span, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
        p.add(aplicaParaCombo, "span 2, growx");
        p.add(GuiUtils.createBoldLabel("CFDI Emitido (*)"), "skip 1, right");
        p.add(cfdiEmitidoPicker, "span, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Acumulable Por"), "right");
        p.add(acumulableCombo, "span 3, growx");
        p.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        p.add(conceptoFactorField, "span, growx, wrap");
        p.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
        p.add(fechaPagoField, "growx");
        p.add(GuiUtils.createSimpleLabel("hh:mm:ss"), "gapleft 20");
        p.add(GuiUtils.createSimpleLabel("Deducible"), "skip 1, right");
        p.add(deducibleCombo, "span, growx, wrap");
        p.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        p.add(formaPagoCombo, "span 3, growx");
        p.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        p.add(formaPagoFactorCombo, "span, growx, wrap");
        p.add(GuiUtils.createBoldLabel("Moneda (*)"), "right");
        p.add(monedaCombo, "growx");
        p.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        p.add(tipoCambioField, "growx");
        p.add(GuiUtils.createSimpleLabel("Moneda"), "right");
        p.add(GuiUtils.setReadOnly(monedaFactorField), "growx");
        p.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        p.add(GuiUtils.setReadOnly(tipoCambioFactorField), "growx, wrap");
        p.add(GuiUtils.createBoldLabel("Monto Total"), "right");
        p.add(montoTotalField, "growx");
        p.add(GuiUtils.createSimpleLabel("No. de Operación"), "right");
        p.add(numeroOperacionField, "growx");
        p.add(GuiUtils.createBoldLabel("Monto Comisiones (*)"), "right");
        p.add(GuiUtils.setReadOnly(montoComisionField), "growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Cuenta del Contribuyente"), "right");
        p.add(buttonsPanel, "span 3, growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Tipo Cadena"), "right");
        p.add(tipoCadenaCombo, "growx");
        p.add(GuiUtils.createSimpleLabel("Certificado de Pago"), "right");
        // The leading comma in the constraint string leaves an empty constraint before growx,
        // which MigLayout accepts.
        p.add(certificadoPagoField, ", growx, wrap");
        p.add(GuiUtils.createSimpleLabel("Cadena de Pago"), "right");
        p.add(cadenaPagoField, "growx");
        p.add(GuiUtils.createSimpleLabel("Sello de Pago"), "right");
        p.add(selloPagoField, "growx");
        p.add(GuiUtils.createBoldLabel("Desglose Impuestos en Pesos Mexicanos para el Pago"), "span, wrap");
        p.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        p.add(comentariosField, "span 3, growx");
        // The panel spans three rows on the right and holds either the commission tax editor or a
        // red prompt; refreshRetentionPanel and openForCobro swap its content.
        p.add(retencionPanel, "span, spany 3, aligny top, grow, wrap");
        p.add(GuiUtils.createButton(new EditMovimientoAction(this)));
        p.add(GuiUtils.createBoldLabel("Desglose Impuestos en Pesos Mexicanos para el Cobro"), "span 3, wrap");
        p.add(movimientosPane, "span 4, grow, height 100!, wrap 15");
        p.add(createButtonsPanel(), "span, center");
        addWindowListener(new DialogWindowListener(this));
        //Orden de foco
        linkFocus(conceptoField, aplicaParaCombo);
        // The combos are editable, so keyboard focus sits in their editor component; the chain
        // links from that component rather than from the combo itself.
        linkFocus((JComponent) aplicaParaCombo.getEditor().getEditorComponent(), acumulableCombo);
        linkFocus((JComponent) acumulableCombo.getEditor().getEditorComponent(), fechaPagoField.getDatePicker().getEditor());
        linkFocus(fechaPagoField.getDatePicker().getEditor(), fechaPagoField.getTimeField());
        linkFocus(fechaPagoField.getTimeField(), formaPagoCombo);
        linkFocus((JComponent) formaPagoCombo.getEditor().getEditorComponent(), monedaCombo);
        // Two focus chains exist, one through the collection fields and one through the factor
        // fields, and both end at the accept button.
        linkFocus(monedaCombo, tipoCambioField);
        linkFocus(tipoCambioField, montoTotalField);
        linkFocus(montoTotalField, numeroOperacionField);
        linkFocus(numeroOperacionField, comentariosField);
        linkFocus(comentariosField, getAcceptButton());
        linkFocus(empresaFactorPicker.getFocusComponent(), cfdiEmitidoPicker.getFocusComponent());
        linkFocus(cfdiEmitidoPicker.getFocusComponent(), conceptoFactorField);
        linkFocus(conceptoFactorField, deducibleCombo);
        linkFocus((JComponent) deducibleCombo.getEditor().getEditorComponent(), formaPagoFactorCombo);
        linkFocus((JComponent) formaPagoFactorCombo.getEditor().getEditorComponent(), montoComisionField);
        linkFocus(montoComisionField, getAcceptButton());
        return p;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // DESELECTED events are ignored, so each change of selection triggers its handler once
        // rather than twice.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (e.getSource() == aplicaParaCombo) {
                refreshAccumulableOptions();
            } else if (e.getSource() == formaPagoCombo) {
                onPaymentMethodChanged();
            } else if (e.getSource() == monedaCombo) {
                onCurrencyChanged();
            } else if (e.getSource() == tipoCadenaCombo) {
                updateChainFieldsEnabled();
            }
        }
    }

    private void refreshAccumulableOptions() {
        // Both dependent combos are reset to a single blank item before refilling, so stale
        // options from the previous "Aplica Para" never remain. The deductible options come from
        // the same "Aplica Para" value as the accumulable ones.
        acumulableCombo.removeAllItems();
        acumulableCombo.addItem("");
        deducibleCombo.removeAllItems();
        deducibleCombo.addItem("");
        String aplicaPara = StringUtils.stripToNull((String) aplicaParaCombo.getSelectedItem());
        if (aplicaPara != null) {
            CfdiTaxUtils.fillIncomeTypeOptions(aplicaPara, acumulableCombo);
            CfdiTaxUtils.fillExpenseDeductionOptions(aplicaPara, deducibleCombo);
        }
    }

    private void onPaymentMethodChanged() {
        String formaPagoId = (String) formaPagoCombo.getSelectedItem();
        // The catalog entry's name is parsed as an integer, so it must be numeric or parseInt
        // throws NumberFormatException. Only the value 3 enables the chain-type combo; any other
        // form disables it, and the chain fields then follow the current chain selection.
        int formaPago = Integer.parseInt(CatalogConstants.PaymentFormCatalog.byKey(formaPagoId).getName());
        tipoCadenaCombo.setEnabled(formaPago == 3);
        updateChainFieldsEnabled();
    }

    private void onCurrencyChanged() {
        String selectedMoneda = (String) monedaCombo.getSelectedItem();
        // For MXN the rate is cleared and locked. For any other currency it is reset to zero and
        // unlocked, which makes the user enter a rate, because save rejects a zero rate outside
        // MXN.
        if ("MXN".equals(selectedMoneda)) {
            tipoCambioField.setValue(null);
            tipoCambioField.setEditable(false);
        } else {
            tipoCambioField.setValue(NumericUtils.ZERO);
            tipoCambioField.setEditable(true);
        }
        // The rows are recalculated before the total, so the sum below uses the new rates.
        recalculateMovementAmounts();
        // Chooses which row amount to add up: the peso amount when CurrencyUtils.isMxn judges the
        // collection to be in pesos, otherwise the amount in the collection currency. For example,
        // rows of 100 and 50 give a total of 150.
        boolean mxn = CurrencyUtils.isMxn(selectedMoneda, (BigDecimal) tipoCambioField.getValue());
        BigDecimal total = NumericUtils.ZERO;
        for (int i = 0; i < movimientosTable2.getRowCount(); i++) {
            CuentaPorCobrarMovimientoDto m = (CuentaPorCobrarMovimientoDto) movimientosTable2.getPojoModel().getPojo(i);
            if (mxn) {
                total = NumericUtils.bgAdd(total, m.getImportePagadoMxn());
            } else {
                total = NumericUtils.bgAdd(total, m.getImportePagado());
            }
        }
        montoTotalField.setValue(total);
    }

    final void recalculateMovementAmounts() {
        String nuevaMoneda = (String) monedaCombo.getSelectedItem();
        // A zero rate, which is the value right after switching to a foreign currency, falls back
        // to 1 so that the division below never divides by zero.
        BigDecimal tipoCambio = NumericUtils.safeBg((BigDecimal) tipoCambioField.getValue());
        if (NumericUtils.eqZero(tipoCambio)) {
            tipoCambio = NumericUtils.ONE;
        }
        for (int i = 0; i < movimientosTable2.getRowCount(); i++) {
            CuentaPorCobrarMovimientoDto m = (CuentaPorCobrarMovimientoDto) movimientosTable2.getPojoModel().getPojo(i);
            CuentaPorCobrarDto CuentaPorCobrarDto = cuentasPorCobrar.get(m.getCuentaId());
            // Row rate rules. Both sides MXN gives no rate. Same currency on both sides gives 1. A
            // peso row collected in another currency also gives 1. Any other pair gives the
            // collection rate divided by the receivable's rate, rounded to six places; for
            // example, a USD collection at 20 against a EUR receivable at 22 yields 0.909091.
            if ("MXN".equals(m.getMoneda()) && "MXN".equals(nuevaMoneda)) {
                m.setTipoCambio(null);
            } else if (nuevaMoneda.equals(m.getMoneda())) {
                m.setTipoCambio(NumericUtils.ONE);
            } else if ("MXN".equals(m.getMoneda())) {
                m.setTipoCambio(NumericUtils.ONE);
            } else {
                m.setTipoCambio(NumericUtils.bgRound(NumericUtils.bgDivide(tipoCambio, CuentaPorCobrarDto.getTipoCambio()), 6));
            }
            // Document totals come from the receivable, while the document rate is the row rate
            // just assigned, so the distribution always uses the updated conversion.
            BigDecimal docSubtotal = CuentaPorCobrarDto.getDocSubtotal();
            BigDecimal docDescuento = CuentaPorCobrarDto.getDocDescuento();
            String docMoneda = CuentaPorCobrarDto.getMoneda();
            BigDecimal docTipoCambio = m.getTipoCambio();
            // Rewrites the row's tax JSON in place from the receivable's subtotal, discount, tax
            // lines and items, scaled to the paid amount and converted between the collection and
            // document currencies.
            CfdiTaxUtils.applyTaxDistributionWithCurrency(
                    m.getImpuestosJson(), docSubtotal, docDescuento,
                    nuevaMoneda, tipoCambio,
                    docMoneda, docTipoCambio,
                    impuestosPorCuenta.get(m.getCuentaId()),
                    partidasPorCuenta.get(m.getCuentaId()),
                    m.getImportePagado()
            );
            // The row's peso amount is taken as the sum of the amounts in the freshly distributed
            // tax JSON.
            m.setImportePagadoMxn(CfdiTaxUtils.sumTaxAmounts(m.getImpuestosJson(), impuestosPorCuenta.get(m.getCuentaId())));
            movimientosTable2.getPojoModel().replacePojo(m, i);
        }
    }

    private void updateChainFieldsEnabled() {
        // A blank chain type clears the three dependent fields as well as locking them, so values
        // typed earlier cannot reach save.
        String tipoCadena = StringUtils.trimToNull((String) tipoCadenaCombo.getSelectedItem());
        if (tipoCadena == null) {
            certificadoPagoField.setText(null);
            cadenaPagoField.setText(null);
            selloPagoField.setText(null);
        }
        certificadoPagoField.setEditable(tipoCadena != null);
        cadenaPagoField.setEditable(tipoCadena != null);
        selloPagoField.setEditable(tipoCadena != null);
    }

    final void reloadFactorInvoices() {
        PersonaDto empresaFactor = empresaFactorPicker.getSelected();
        // With no factor selected, any chosen CFDI is deselected and the list is emptied before
        // the picker is disabled; this keeps save from pairing a stale CFDI with no factor.
        if (empresaFactor == null) {
            if (cfdiEmitidoPicker.getSelected() != null) {
                cfdiEmitidoPicker.select(null, true);
            }
            if (cfdiEmitidoPicker.getItems().size() > 0) {
                cfdiEmitidoPicker.getItems().clear();
            }
            cfdiEmitidoPicker.setEnabled(false);
        } else {
            // Lists only the factor's expense CFDIs whose status is "Vigente" and whose
            // statusbanco is null, oldest first by issue date.
            List<EgresoDto> cfdis = movimientosTable.findEgresos(
                    FilterFactory.toList(
                            FilterFactory.eq("e.persona_id", Integer.valueOf(empresaFactor.getId())),
                            FilterFactory.eq("e.status", "Vigente"),
                            FilterFactory.isNul("e.statusbanco")
                    ),
                    Order.toList(Order.asc("e.fechaexpedicion")),
                    -1, -1);
            // The list is replaced in place, because the picker keeps its own list object.
            cfdiEmitidoPicker.getItems().clear();
            cfdiEmitidoPicker.getItems().addAll(cfdis);
            cfdiEmitidoPicker.setEnabled(true);
        }
    }

    final void refreshRetentionPanel() {
        EgresoDto cfdiEmitido = cfdiEmitidoPicker.getSelected();
        // The panel is emptied on every call; the branches below add either the tax editor or the
        // red prompt.
        retencionPanel.removeAll();
        if (cfdiEmitido != null) {
            // Selecting a CFDI overwrites the commission concept, payment form, currency, rate and
            // amount with the invoice's own values; the amount is the CFDI total.
            String cuentaConcepto = CurrencyUtils.cfdiLabel(cfdiEmitido);
            conceptoFactorField.setText("Retención por Factoraje CFDI " + cuentaConcepto);
            formaPagoFactorCombo.setSelectedItem(cfdiEmitido.getFormaPago());
            monedaFactorField.setText(cfdiEmitido.getMoneda());
            tipoCambioFactorField.setValue(cfdiEmitido.getTipoCambio());
            montoComisionField.setValue(cfdiEmitido.getTotal());
            // Taxes are grouped by id before building the editor, so each tax appears once in the
            // panel.
            List<CfdiImpuestoDto> impuestos = CfdiTaxUtils.groupIngresoTaxesById(cfdiEmitido.getImpuestos());
            List<PartidaIngresoDto> partidas = movimientosTable.findPartidas(cfdiEmitido.getId());
            impuestosPanel = new MonedaPanel(impuestos);
            String docMoneda = cfdiEmitido.getMoneda();
            BigDecimal docTipoCambio = cfdiEmitido.getTipoCambio();
            //Fill document tax distribution from some initial values
            JSONObject json = new JSONObject();
            CfdiTaxUtils.applyTaxDistribution(json,
                    cfdiEmitido.getSubtotal(),
                    cfdiEmitido.getDescuento(),
                    docMoneda,
                    docTipoCambio,
                    impuestos, partidas,
                    cfdiEmitido.getTotal());
            // A fresh map is created, so only the currently selected CFDI's distribution is kept.
            impuestosMxnJson = new JSONObject();
            impuestosMxnJson.put(Integer.toString(cfdiEmitido.getId()), json);
            impuestosPanel.loadImpuestos(json);
            retencionPanel.setLayout(new BorderLayout());
            retencionPanel.add(impuestosPanel, BorderLayout.CENTER);
        } else {
            formaPagoFactorCombo.setSelectedItem(-1);
            monedaFactorField.setText(null);
            tipoCambioFactorField.setValue(null);
            montoComisionField.setValue(null);
            retencionPanel.add(GuiUtils.createColoredSimpleLabel("Seleccione el CFDI emitido por el Factor", Color.red));
            impuestosPanel = null;
        }
        // updateUI makes the panel lay out and repaint its replaced children.
        retencionPanel.updateUI();
    }

    final void focusConcept() {
        conceptoField.requestFocus();
    }

    public boolean openForCobro(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> cuentas, PagoRealizadoDto pago) {
        // Runs before any field is touched; the setters below rely on the widgets from
        // createFormPanel already existing.
        initContent();
        cobroId = cobro.getId();
        pagoId = pago != null ? pago.getId() : 0;
        conceptoField.setText(cobro.getConcepto());
        aplicaParaCombo.setSelectedItem(cobro.getAplicaPara());
        // Options are rebuilt by hand because no item listener is registered yet; "Acumulable" can
        // only be selected after its options exist.
        refreshAccumulableOptions();
        acumulableCombo.setSelectedItem(cobro.getAcumulable());
        fechaPagoField.setDate(cobro.getFechaPago());
        formaPagoCombo.setSelectedItem(cobro.getFormaPago());
        // Called directly for the same reason, so the chain-type combo's enabled state matches the
        // loaded payment form.
        onPaymentMethodChanged();
        monedaCombo.setSelectedItem(cobro.getMoneda());
        // The rate lock is set by hand because onCurrencyChanged is not called during loading, and
        // calling it would overwrite the stored rate.
        tipoCambioField.setEditable(!"MXN".equals(cobro.getMoneda()));
        tipoCambioField.setValue(cobro.getTipoCambio());
        montoTotalField.setValue(cobro.getMonto());
        numeroOperacionField.setText(cobro.getNumeroOperacion());
        // A positive receptor id selects the matching account by NamedObject id; with no match, or
        // a zero id, the blank placeholder stays selected.
        if (cobro.getCuentaReceptorId() > 0){
            for (int i=0; i< cuentaContribuyenteCombo.getItemCount(); i++){
                NamedObject no = (NamedObject) cuentaContribuyenteCombo.getItemAt(i);
                if(cobro.getCuentaReceptorId() == no.getId()){
                    cuentaContribuyenteCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        // A non-empty extra object must carry all four keys, since JSONObject.getString throws
        // JSONException on a missing key. A null or empty extra leaves the chain fields untouched.
        JSONObject json = cobro.getExtra() != null ? new JSONObject(cobro.getExtra()) : new JSONObject();
        if (json.length() > 0) {
            tipoCadenaCombo.setSelectedItem(json.getString("tipocadena"));
            certificadoPagoField.setText(json.getString("certificadopago"));
            cadenaPagoField.setText(json.getString("cadenapago"));
            selloPagoField.setText(json.getString("sellopago"));
        }
        comentariosField.setText(cobro.getComentarios());
        // The caller's movement list becomes the table data; later edits change those same row
        // objects.
        movimientosTable2.getPojoModel().setDataSource(new LocalListPojoDataSource(cuentas));
        // When editing an existing commission payment, the factor and its CFDI are looked up by id
        // and locked, so the pairing stored with the collection cannot change. Their taxes are
        // loaded from the stored JSON rather than recomputed.
        if (pago != null) {
            PersonaDto proveedor = movimientosTable.findPersona(FilterBuilder.filterById(pago.getBeneficiarioId()));
            EgresoDto cfdi = movimientosTable.findEgreso(FilterBuilder.filterById(pago.getEgresoId()));
            empresaFactorPicker.select(proveedor);
            cfdiEmitidoPicker.select(cfdi);
            empresaFactorPicker.setEnabled(false);
            cfdiEmitidoPicker.setEnabled(false);
            conceptoFactorField.setText(pago.getConcepto());
            deducibleCombo.setSelectedItem(pago.getDeducible());
            formaPagoFactorCombo.setSelectedItem(pago.getFormaPago());
            monedaFactorField.setText(pago.getMoneda());
            tipoCambioFactorField.setValue(pago.getTipoCambio());
            montoComisionField.setValue(pago.getMonto());
            List<CfdiImpuestoDto> impuestos = CfdiTaxUtils.groupIngresoTaxesById(cfdi.getImpuestos());
            impuestosPanel = new MonedaPanel(impuestos);
            impuestosMxnJson = new JSONObject(pago.getImpuestosMxn());
            // Expects the stored JSON to hold an entry under the payment's CFDI id; getJSONObject
            // throws when it is missing.
            JSONObject json2 = impuestosMxnJson.getJSONObject(Integer.toString(pago.getEgresoId()));
            impuestosPanel.loadImpuestos(json2);
            retencionPanel.setLayout(new BorderLayout());
            retencionPanel.add(impuestosPanel, BorderLayout.CENTER);
        } else {
            retencionPanel.add(GuiUtils.createColoredSimpleLabel("Seleccione el CFDI emitido por el Factor", Color.red));
        }
        // Listeners are attached only after all values are loaded, so the programmatic selections
        // above do not fire recalculations that would overwrite the stored amounts.
        aplicaParaCombo.addItemListener(this);
        formaPagoCombo.addItemListener(this);
        monedaCombo.addItemListener(this);
        tipoCambioField.addFocusListener(new TipoCambioFocusListener(this));
        tipoCadenaCombo.addItemListener(this);
        // Both pickers report selection changes through the "elemento" property to handler classes
        // that receive this dialog.
        empresaFactorPicker.addPropertyChangeListener("elemento", new PropertyChangeHandler(this));
        cfdiEmitidoPicker.addPropertyChangeListener("elemento", new CfdiEmitidoChangeHandler(this));
        // For a new payment no factor is selected yet, so this call empties and disables the CFDI
        // picker until a factor is chosen.
        if (pago == null) {
            reloadFactorInvoices();
        }
        return showDialog();
    }

    @Override
    public void save() {
        // Each failed check throws a RuntimeException whose message is the text meant for the
        // user; nothing is saved when one is thrown.
        String concepto = StringUtils.trimToNull(conceptoField.getText());
        if (concepto == null) {
            throw new RuntimeException("El concepto es requerido");
        }
        String aplicaPara = StringUtils.trimToNull((String) aplicaParaCombo.getSelectedItem());
        String acumulableId = StringUtils.trimToNull((String) acumulableCombo.getSelectedItem());
        Date fechaPago = fechaPagoField.getDate();
        if (fechaPago == null) {
            throw new RuntimeException("La fecha es requerida");
        }
        String formaPagoId = (String) formaPagoCombo.getSelectedItem();
        if (formaPagoId == null) {
            throw new RuntimeException("La forma de pago es requerida");
        }
        String monedaId = (String) monedaCombo.getSelectedItem();
        if (monedaId == null) {
            throw new RuntimeException("La moneda es requerida");
        }
        BigDecimal tipoCambio = (BigDecimal) tipoCambioField.getValue();
        // Outside MXN, a null or zero rate is rejected; in MXN the rate may be null.
        if (!"MXN".equals(monedaId)) {
            if (tipoCambio == null || NumericUtils.eqZero(tipoCambio)) {
                throw new RuntimeException("El tipo de cambio es requerido");
            }
        }
        BigDecimal montoTotal = (BigDecimal) montoTotalField.getValue();
        NamedObject cuentaContribuyente = (NamedObject) cuentaContribuyenteCombo.getSelectedItem();
        JSONObject json = new JSONObject();
        // Chain data is required in full only when a chain type is chosen; otherwise extra is
        // saved as an empty JSON object.
        if (StringUtils.trimToNull((String) tipoCadenaCombo.getSelectedItem()) != null) {
            String certificadoPago = StringUtils.trimToNull(certificadoPagoField.getText());
            String cadenaPago = StringUtils.trimToNull(cadenaPagoField.getText());
            String selloPago = StringUtils.trimToNull(selloPagoField.getText());
            if (certificadoPago == null || cadenaPago == null || selloPago == null) {
                throw new RuntimeException("Cuando el tipo de cadena es SPEI, se requieren los datos adicionales");
            }
            json.put("tipocadena", (String) tipoCadenaCombo.getSelectedItem());
            json.put("certificadopago", certificadoPago);
            json.put("cadenapago", cadenaPago);
            json.put("sellopago", selloPago);
        }
        PersonaDto empresaFactor = empresaFactorPicker.getSelected();
        if (empresaFactor == null) {
            throw new RuntimeException("Seleccione una empresa factor");
        }
        EgresoDto cfdiEmitido = cfdiEmitidoPicker.getSelected();
        if (cfdiEmitido == null) {
            throw new RuntimeException("Seleccione el CFDI del factor");
        }
        String conceptoComision = StringUtils.trimToNull(conceptoFactorField.getText());
        if (conceptoComision == null) {
            throw new RuntimeException("El concepto para el pago del factor es requerido");
        }
        String deducibleId = StringUtils.trimToNull((String) deducibleCombo.getSelectedItem());
        String formaPagoFactorId = (String) formaPagoFactorCombo.getSelectedItem();
        if (formaPagoFactorId == null) {
            throw new RuntimeException("La forma de pago del factor es requerida");
        }
        BigDecimal montoComision = (BigDecimal) montoComisionField.getValue();
        List<CuentaPorCobrarMovimientoDto> cuentasMovimientos = new ArrayList<>(movimientosTable2.getRowCount());
        BigDecimal montoTotalCalculado = NumericUtils.ZERO;
        // Uses the same peso-or-currency choice as onCurrencyChanged, so the check compares like
        // amounts.
        boolean mxn = CurrencyUtils.isMxn(monedaId, tipoCambio);
        for (int i = 0; i < movimientosTable2.getRowCount(); i++) {
            CuentaPorCobrarMovimientoDto m = (CuentaPorCobrarMovimientoDto) movimientosTable2.getPojoModel().getPojo(i);
            if (mxn) {
                montoTotalCalculado = NumericUtils.bgAdd(montoTotalCalculado, m.getImportePagadoMxn());
            } else {
                montoTotalCalculado = NumericUtils.bgAdd(montoTotalCalculado, m.getImportePagado());
            }
            cuentasMovimientos.add(m);
        }
        // The entered total may not fall below the row sum, but may exceed it after confirmation.
        // For example, rows of 100 and 50 sum to 150: a total of 140 throws, and 160 asks the
        // user.
        if (NumericUtils.lt(montoTotal, montoTotalCalculado)) {
            throw new RuntimeException("El monto total del pagado es menor a la suma de importes pagados en los cfdis: " + FormatUtils.MillionFormatSixDigits.format(montoTotal) + " < " + FormatUtils.MillionFormatSixDigits.format(montoTotalCalculado));
        }
        if (NumericUtils.gt(montoTotal, montoTotalCalculado)) {
            int n = JOptionPane.showConfirmDialog(this, "El monto total pagado es mayor a la suma de importes pagados en los cfdis: " + FormatUtils.MillionFormatSixDigits.format(montoTotal) + " > " + FormatUtils.MillionFormatSixDigits.format(montoTotalCalculado) + ", ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (n != JOptionPane.OK_OPTION) {
                // Cancelling keeps the dialog open and returns without saving anything.
                setKeepOpen(true);
                return;
            }
        }
        // Rows of receivables not judged to be in pesos get their peso amount copied into the tax
        // JSON under "pag_mxn" before saving.
        for (CuentaPorCobrarMovimientoDto m : cuentasMovimientos) {
            CuentaPorCobrarDto CuentaPorCobrarDto = cuentasPorCobrar.get(m.getCuentaId());
            if (!CurrencyUtils.isMxn(CuentaPorCobrarDto.getMoneda(), CuentaPorCobrarDto.getTipoCambio())) {
                m.getImpuestosJson().put("pag_mxn", m.getImportePagadoMxn());
            }
        }
        CobroRealizadoDto cobro = new CobroRealizadoDto();
        cobro.setId(cobroId);
        cobro.setClienteId(clienteId);
        cobro.setConcepto(concepto);
        cobro.setAplicaPara(aplicaPara);
        cobro.setAcumulable(acumulableId);
        cobro.setFechaPago(fechaPago);
        cobro.setFormaPago(formaPagoId);
        cobro.setMoneda(monedaId);
        cobro.setTipoCambio(tipoCambio);
        cobro.setNumeroOperacion(StringUtils.trimToEmpty(numeroOperacionField.getText()));
        cobro.setMonto(montoTotal);
        cobro.setCuentaEmisorId(0);
        // The same contribuyente account is saved as the receiving account of the collection and
        // as the paying account of the commission.
        cobro.setCuentaReceptorId(cuentaContribuyente != null ? cuentaContribuyente.getId() : 0);
        cobro.setExtra(json.toString());
        cobro.setComentarios(StringUtils.stripToNull(comentariosField.getText()));
        // The peso amount and tax breakdown of the collection itself are sent as null.
        cobro.setMontoMxn(null);
        cobro.setImpuestosMxn(null);
        PagoRealizadoDto pago = new PagoRealizadoDto();
        pago.setId(pagoId);
        pago.setBeneficiarioId(empresaFactor.getId());
        pago.setEgresoId(cfdiEmitido.getId());
        pago.setConcepto(conceptoComision);
        // The commission shares the collection's "Aplica Para", date and comments.
        pago.setAplicaPara(aplicaPara);
        pago.setDeducible(deducibleId);
        pago.setFechaPago(fechaPago);
        pago.setFormaPago(formaPagoFactorId);
        pago.setMonto(montoComision);
        pago.setMoneda(StringUtils.trimToNull(monedaFactorField.getText()));
        pago.setTipoCambio((BigDecimal) tipoCambioFactorField.getValue());
        pago.setCuentaEmisorId(cuentaContribuyente != null ? cuentaContribuyente.getId() : 0);
        pago.setComentarios(cobro.getComentarios());
        // Refreshes the selected CFDI's entry with the panel's possibly edited taxes before
        // serializing; this needs both impuestosPanel and impuestosMxnJson set, which a selected
        // CFDI guarantees.
        impuestosMxnJson.put(Integer.toString(cfdiEmitido.getId()), impuestosPanel.getImpuestos());
        pago.setImpuestosMxn(impuestosMxnJson.toString());
        // An id of zero inserts the collection, its rows and the payment together and keeps the
        // returned id; otherwise all three are updated.
        if (cobro.getId() == 0) {
            cobroId = cobroService.saveCobroConPago(cobro, cuentasMovimientos, pago);
        } else {
            cobroService.updateCobroConPago(cobro, cuentasMovimientos, pago);
        }
    }

    final void addBankAccount() {
        // Opens the account editor with an empty first list and the known currencies, for a blank
        // new account.
        BankAccountDialog dlg = new BankAccountDialog(this, context, cobroService, Collections.EMPTY_LIST, monedas);
        dlg.setHeaderTitle("Agregar Cuenta del Contribuyente");
        if (dlg.openForAccount(new CuentaBancariaDto(), false)) {
            int cuentaId = dlg.getAccountId();
            // The saved account is reloaded by id so that the combo label includes its bank name,
            // then appended and selected.
            CuentaBancariaDto cuenta = movimientosTable.findCuentaBancaria(FilterBuilder.filterById(cuentaId));
            cuentaContribuyenteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
            cuentaContribuyenteCombo.setSelectedIndex(cuentaContribuyenteCombo.getItemCount() - 1);
        }
    }

    final void editBankAccount() {
        NamedObject no = (NamedObject) cuentaContribuyenteCombo.getSelectedItem();
        // Reads the account stored inside the selected NamedObject as the third constructor
        // argument.
        CuentaBancariaDto cuenta = (CuentaBancariaDto) no.getObject();
        BankAccountDialog dlg = new BankAccountDialog(this, context, cobroService, Collections.EMPTY_LIST, monedas);
        dlg.setHeaderTitle("Modificar Cuenta del Contribuyente");
        if (dlg.openForAccount(cuenta, false)) {
            // The account is reloaded after editing, and its entry is replaced at the same index
            // so it keeps its position and selection.
            cuenta = movimientosTable.findCuentaBancaria(FilterBuilder.filterById(cuenta.getId()));
            NamedObject newObj = new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta);
            int index = cuentaContribuyenteCombo.getSelectedIndex();
            cuentaContribuyenteCombo.removeItemAt(index);
            cuentaContribuyenteCombo.insertItemAt(newObj, index);
            cuentaContribuyenteCombo.setSelectedIndex(index);
        }
    }

    final void editSelectedMovement() {
        String monedaId = (String) monedaCombo.getSelectedItem();
        BigDecimal tipoCambio = null;
        // A foreign currency needs a non-zero rate before a row can be edited; for MXN the rate
        // passed on is null.
        if (!"MXN".equals(monedaId)) {
            tipoCambio = (BigDecimal) tipoCambioField.getValue();
            if (tipoCambio == null || NumericUtils.eqZero(tipoCambio)) {
                throw new RuntimeException("Debe proporcionar primero el tipo de cambio para la moneda extranjera");
            }
        }
        int rowIndex = movimientosTable2.getSelectedRow();
        CuentaPorCobrarMovimientoDto m = (CuentaPorCobrarMovimientoDto) movimientosTable2.getPojoModel().getPojo(rowIndex);
        // The amount dialog works from the row's receivable, tax lines and items, in the current
        // collection currency and rate.
        ImporteMonedaDialog dlg = new ImporteMonedaDialog(this, cuentasPorCobrar.get(m.getCuentaId()), impuestosPorCuenta.get(m.getCuentaId()), partidasPorCuenta.get(m.getCuentaId()));
        // Only an accepted dialog changes the row, copying back its rate, paid amount, outstanding
        // balance, peso amount and tax JSON; the total field is not recalculated here, and save
        // compares it against the new row sums.
        if (dlg.openForMovimiento(monedaId, tipoCambio, m)) {
            m.setTipoCambio(dlg.getTipoCambio());
            m.setImportePagado(dlg.getImportePagado());
            m.setSaldoInsoluto(dlg.getSaldoInsoluto());
            m.setImportePagadoMxn(dlg.getImportePagadoMxn());
            m.setImpuestosJson(dlg.getImpuestosJson());
            movimientosTable2.getPojoModel().replacePojo(m, rowIndex);
        }
    }

}
