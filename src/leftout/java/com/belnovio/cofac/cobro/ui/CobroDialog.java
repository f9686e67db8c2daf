/*
 * Captures or edits one payment received from a single client and spreads it across one or more of
 * that client's receivables, each shown as a row in a movements table. The constructor stores
 * preloaded receivables, currencies and per-receivable taxes and line items. buildPanel queries
 * the client's bank accounts and the accounts with no person attached, then builds the form.
 * loadCobro fills the form, attaches the item listeners only after the fields are filled, and
 * shows the dialog modally. Changing the payment currency recalculates every movement's exchange
 * rate, tax distribution and MXN amount. save validates the form, checks the MXN total against the
 * per-document MXN amounts, and hands the payment and its movements to the CRUD facade.
 */
package com.belnovio.cofac.cobro.ui;

import static com.belnovio.cofac.accounting2.CfdiTaxUtils.applyTaxDistributionWithCurrency;
import static com.belnovio.cofac.accounting2.CfdiTaxUtils.sumTaxAmounts;
import static com.belnovio.cofac.accounting2.CurrencyUtils.isPaidInMxn;
import static com.belnovio.cofac.util.QueryFilters.filterById;
import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.lteZero;
import static com.belnovio.common.util.NumericUtils.ne;
import static com.belnovio.common.util.NumericUtils.safeBg;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cfdi.catalogs.TipoCadenaCatalog;
import com.belnovio.cofac.accountpicker.DateField2;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.ActionEventDisableableComboBox;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.LocalListPojoDataSource;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Listens to its own combo boxes through itemStateChanged, so currency, payment-form, applies-to
 * and chain-type changes update the dependent fields and the movements.
 */
public class CobroDialog extends BaseDialog implements ItemListener {

    DataService dataService;
    CrudFacade cobroSaver;
    ConfigService catalogProvider;
    List<String> aplicaParaOpciones;
    /**
     * Receivables being paid, keyed by the id that each movement returns from getCuentaId(). The
     * constructor takes the client from the first entry, and recalculation and saving look
     * receivables up by movement here.
     */
    Map<Integer, CuentaPorCobrarDto> cuentasPorCobrar;
    List<MonedaDto> monedas;
    /**
     * Tax lines per receivable id, passed with the matching line items to the tax distribution
     * helpers and to the per-movement edit dialog.
     */
    Map<Integer, List<CfdiImpuestoDto>> impuestosPorCuenta;
    Map<Integer, List<PartidaIngresoDto>> partidasPorCuenta;

    JTextField conceptoField;
    JComboBox aplicaParaCombo;
    JComboBox acumulableCombo;
    DateField2 fechaPagoPanel;
    JComboBox formaPagoCombo;
    ActionEventDisableableComboBox monedaCombo;
    BigDecimalTextField tipoCambioField;
    BigDecimalTextField montoField;
    JTextField numeroOperacionField;
    JComboBox cuentaClienteCombo;
    JComboBox cuentaContribuyenteCombo;
    JComboBox tipoCadenaCombo;
    JTextField certificadoPagoField;
    JTextField cadenaPagoField;
    JTextField selloPagoField;
    JTextField comentariosField;

    /**
     * Client taken from the first receivable and used to filter the client bank accounts and to
     * stamp the saved payment.
     */
    int clienteId;
    /**
     * Zero means the payment has not been stored yet, and save inserts it. After an insert it
     * holds the id returned by the saver, which getCobroId exposes.
     */
    int cobroId;
    /**
     * Carried unchanged from the loaded payment back into the saved one. The dialog never edits
     * it.
     */
    int emitidoId;
    int emitidoXmlId;

    PojoTable movimientosTable;

    public CobroDialog(Window parent,
            ConfigService catalogProvider,
            DataService dataService,
            CrudFacade cobroSaver,
            List<String> aplicaParaOpciones,
            Map<Integer, CuentaPorCobrarDto> cuentasPorCobrar,
            List<MonedaDto> monedas,
            Map<Integer, List<CfdiImpuestoDto>> impuestosPorCuenta,
            Map<Integer, List<PartidaIngresoDto>> partidasPorCuenta
    ) {
        super(parent);
        this.catalogProvider = catalogProvider;
        this.dataService = dataService;
        this.cobroSaver = cobroSaver;
        this.aplicaParaOpciones = aplicaParaOpciones;
        this.cuentasPorCobrar = cuentasPorCobrar;
        this.monedas = monedas;
        this.impuestosPorCuenta = impuestosPorCuenta;
        this.partidasPorCuenta = partidasPorCuenta;

        // Every receivable is assumed to belong to the same client, so only the first one is read.
        // An empty map would make next() throw NoSuchElementException before the dialog exists.
        CuentaPorCobrarDto first = cuentasPorCobrar.values().iterator().next();
        clienteId = first.getClienteId();
        setTitle("Capturar Cobro");
        setHeaderText("Nuevo cobro para: " + first.getClienteNombre());
        setFooterText("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent buildPanel() {
        // Bank accounts owned by this client, ordered by account number; -1, -1 is passed for both
        // paging arguments.
        List<CuentaBancariaDto> cuentasCliente = dataService.queryList(
                FilterFactory.toList(FilterFactory.eq("e.persona_id", clienteId)),
                Order.toList(Order.asc("e.cuenta")), -1, -1);

        // Accounts whose persona_id is null are listed as the taxpayer's own accounts, in the
        // second account combo.
        List<CuentaBancariaDto> cuentasConstribuyente = dataService.queryList(
                FilterFactory.toList(FilterFactory.isNul("e.persona_id")),
                Order.toList(Order.asc("e.cuenta")), -1, -1);

        conceptoField = GuiUtils.createTextField();
        aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
        acumulableCombo = GuiUtils.createAutocompletionComboBox();
        fechaPagoPanel = new DateField2();
        formaPagoCombo = GuiUtils.createComboBox();
        monedaCombo = new ActionEventDisableableComboBox();
        tipoCambioField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        montoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        numeroOperacionField = GuiUtils.createTextField();
        cuentaClienteCombo = GuiUtils.createComboBox();
        cuentaContribuyenteCombo = GuiUtils.createComboBox();
        tipoCadenaCombo = GuiUtils.createComboBox();
        certificadoPagoField = GuiUtils.createTextField();
        cadenaPagoField = GuiUtils.createTextField();
        selloPagoField = GuiUtils.createTextField();
        comentariosField = GuiUtils.createTextField();


        // A leading empty entry lets the applies-to combo start with nothing chosen. save and
        // onAplicaParaChanged turn the blank into null with trimToNull or stripToNull.
        aplicaParaCombo.addItem("");
        for (String conceptoAplicaPara : aplicaParaOpciones) {
            aplicaParaCombo.addItem(conceptoAplicaPara);
        }
        aplicaParaCombo.setSelectedIndex(0);

        // Each column binds by property name to a getter on CuentaPorCobrarMovimientoDto. The two
        // false flags are passed to the PojoTable constructor as given.
        movimientosTable = new PojoTable(
                CuentaPorCobrarMovimientoDto.class,
                new PojoColumn[]{
                        new DefaultPojoColumn("cuentaConcepto", "CxC", "Concepto de la cuenta por cobrar"),
                        new DefaultPojoColumn("moneda", "Moneda"),
                        new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio", FormatUtils.MillionFormatSixDigits),
                        new DefaultPojoColumn("parcialidad", "Parcialidad", "No. de parcialidad"),
                        new DefaultPojoColumn("saldoAnterior", "Saldo Ant.", "Saldo anterior", FormatUtils.MillionFormatSixDigits),
                        new DefaultPojoColumn("importePagado", "Pagado", "Importe pagado", FormatUtils.MillionFormatSixDigits),
                        new DefaultPojoColumn("saldoInsoluto", "Saldo Ins", "Saldo insoluto", FormatUtils.MillionFormatSixDigits),
                        new DefaultPojoColumn("importePagadoMxn", "Pagado MXN", "Importe pagado en pesos mexicanos", FormatUtils.MillionFormatSixDigits),
                },
                false, false);
        // Sorting is disabled, so the view row index from getSelectedRow or getRowCount equals the
        // model index used by getPojo and replacePojo. Enabling sorting would make edits land on
        // the wrong movement.
        movimientosTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        movimientosTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
        movimientosTable.setSortingType(PojoTable.SORTING_DISABLED);

        JScrollPane tablePane = new JScrollPane(movimientosTable);
        // At this point the table's parent is the scroll pane viewport, so the area below the last
        // row is painted white.
        movimientosTable.getParent().setBackground(Color.white);


        // Payment-form entries are the registry keys of every catalog constant. onFormaPagoChanged
        // later looks the selected key up again with findByCodigo.
        CatalogConstants.getAll().forEach(d ->
                formaPagoCombo.addItem(ConceptRegistry.keyOf(d)));

        new ComboBoxAutoCompletion(formaPagoCombo);

        // The blank first entry means no chain type, which keeps the certificate, chain and seal
        // fields cleared and read-only in onTipoCadenaChanged.
        tipoCadenaCombo.addItem("");
        TipoCadenaCatalog.ComboLoader.fill(tipoCadenaCombo);
        new ComboBoxAutoCompletion(tipoCadenaCombo);

        for (MonedaDto moneda : monedas) {
            monedaCombo.addItem(moneda.getCodigo());
        }

        // An id 0 entry with an empty label stands for no account. save stores its id, 0, and
        // loadCobro only searches the combo when the stored id is above 0.
        cuentaClienteCombo.addItem(new NamedObject(0, ""));
        for (CuentaBancariaDto cuenta : cuentasCliente) {
            // The full account DTO is attached to each entry, and modificarCuentaCliente reads it
            // back through getObject().
            cuentaClienteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
        }

        cuentaContribuyenteCombo.addItem(new NamedObject(0, ""));
        for (CuentaBancariaDto cuenta : cuentasConstribuyente) {
            cuentaContribuyenteCombo.addItem(new NamedObject(cuenta.getId(), cuenta.getBancoNombre() + "/" + cuenta.getCuenta(), cuenta));
        }

        JPanel clientePanel = new JPanel(new MigLayout("insets 0"));
        clientePanel.add(GuiUtils.createButton(new AgregarCuentaClienteAction(this)));
        clientePanel.add(GuiUtils.createButton(new ModificarCuentaClienteAction(this)));

        JPanel contribuyentePanel = new JPanel(new MigLayout("insets 0"));
        contribuyentePanel.add(GuiUtils.createButton(new AgregarCuentaContribuyenteAction(this)));
        contribuyentePanel.add(GuiUtils.createButton(new ModificarCuentaContribuyenteAction(this)));

        // Five columns; the first and third hold right-aligned labels and the fourth holds
        // 120-pixel fields. Row fourteen, the movements table, is at least 150 pixels high and
        // takes the spare height.
        JPanel formPanel = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[120!] 5 [300,fill,grow]", "[][][][][][][][][][][][][][150,fill,grow]15[]"));
        formPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        formPanel.add(conceptoField, "span 3, growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
        formPanel.add(aplicaParaCombo, "span 2, growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Acumulable Por"), "right");
        formPanel.add(acumulableCombo, "span 3, growx, wrap");

        formPanel.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
        formPanel.add(fechaPagoPanel, "growx");
        // The hh:mm:ss label hints at the time part of the date panel, which linkFocus below walks
        // through after the date editor.
        formPanel.add(GuiUtils.createSimpleLabel("hh:mm:ss"), "gapleft 20, wrap");

        formPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        formPanel.add(formaPagoCombo, "span 3, growx, wrap");

        formPanel.add(GuiUtils.createBoldLabel("Moneda (*)"), "right");
        formPanel.add(monedaCombo, "growx");

        formPanel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        formPanel.add(tipoCambioField, "growx, wrap");

        formPanel.add(GuiUtils.createBoldLabel("Monto Total"), "right");
        formPanel.add(montoField, "growx");
        formPanel.add(GuiUtils.createSimpleLabel("No. de Operación"), "right");
        formPanel.add(numeroOperacionField, "growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Cuenta del Cliente"), "right");
        formPanel.add(cuentaClienteCombo, "span 3, growx");
        formPanel.add(clientePanel, "al l, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Cuenta del Contribuyente"), "right");
        formPanel.add(cuentaContribuyenteCombo, "span 3, growx");
        formPanel.add(contribuyentePanel, "al l, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Tipo Cadena"), "right");
        formPanel.add(tipoCadenaCombo, "growx");
        formPanel.add(GuiUtils.createSimpleLabel("Certificado de Pago"), "skip 1, right");
        formPanel.add(certificadoPagoField, "span, growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Cadena de Pago"), "right");
        formPanel.add(cadenaPagoField, "span 2, growx");
        formPanel.add(GuiUtils.createSimpleLabel("Sello de Pago"), "right");
        formPanel.add(selloPagoField, "span, growx, wrap");

        formPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        formPanel.add(comentariosField, "span, growx, wrap 15");

        // The edit button calls editSelectedMovement for the highlighted row of the movements
        // table.
        formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new EditarMovimientoAction2(this))), "skip 1, span, al l, wrap");

        formPanel.add(tablePane, "span, grow, wrap");

        formPanel.add(buildButtonBar(), "span, center");

        // CierreVentanaListener receives this dialog and handles window closing.
        this.addWindowListener(new CierreVentanaListener(this));

        // Builds an explicit keyboard order from the concept field to the focus target. Editable
        // combos are linked through their editor component, because that component, not the combo,
        // holds the focus while typing.
        linkFocus(conceptoField, aplicaParaCombo);
        linkFocus((JComponent) aplicaParaCombo.getEditor().getEditorComponent(), acumulableCombo);
        linkFocus((JComponent) acumulableCombo.getEditor().getEditorComponent(), fechaPagoPanel.getDateCombo().getEditor());
        linkFocus(fechaPagoPanel.getDateCombo().getEditor(), fechaPagoPanel.getTimeField());
        linkFocus(fechaPagoPanel.getTimeField(), formaPagoCombo);
        linkFocus((JComponent) formaPagoCombo.getEditor().getEditorComponent(), monedaCombo);
        linkFocus(monedaCombo, tipoCambioField);
        linkFocus(tipoCambioField, montoField);
        linkFocus(montoField, numeroOperacionField);
        linkFocus(numeroOperacionField, comentariosField);
        linkFocus(comentariosField, getFocusTarget());

        return formPanel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events are acted on. A selection change also fires a DESELECTED event for
        // the old item, and handling both would run each update twice.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (e.getSource() == aplicaParaCombo) {
                onAplicaParaChanged();
            } else if (e.getSource() == formaPagoCombo) {
                onFormaPagoChanged();
            } else if (e.getSource() == monedaCombo) {
                onMonedaChanged();
            } else if (e.getSource() == tipoCadenaCombo) {
                onTipoCadenaChanged();
            }
        }
    }

    /**
     * Acumulable options depend on the applies-to value, so the list is rebuilt from a single
     * blank entry each time. A blank applies-to leaves only that blank option.
     */
    private void onAplicaParaChanged() {
        this.acumulableCombo.removeAllItems();
        this.acumulableCombo.addItem("");
        String aplicaPara = StringUtils.stripToNull((String) this.aplicaParaCombo.getSelectedItem());
        if (aplicaPara != null) {
            // fillIncomeTypeOptions adds the options for the given applies-to value to
            // acumulableCombo.
            CfdiTaxUtils.fillIncomeTypeOptions(aplicaPara, acumulableCombo);
        }
    }

    private void onFormaPagoChanged() {
        String formaPago = (String) formaPagoCombo.getSelectedItem();
        // The selected key is resolved back to its catalog entry, and that entry's name is parsed
        // as an integer. A name that is not numeric would throw NumberFormatException here.
        int formaPagoId = Integer.parseInt(CatalogConstants.PaymentFormCatalog.findByCodigo(formaPago).getName());
        // Only payment-form id 3 enables the chain-type combo. Disabling it does not clear its
        // selection, so the next call re-syncs the dependent fields from whatever is still
        // selected.
        tipoCadenaCombo.setEnabled(formaPagoId == 3);
        onTipoCadenaChanged();
    }

    private void onMonedaChanged() {
        String moneda = (String) this.monedaCombo.getSelectedItem();
        // A payment in MXN needs no exchange rate, so the rate is blanked and locked. Any other
        // currency resets the rate to zero and unlocks it for the user to type.
        if ("MXN".equals(moneda)) {
            this.tipoCambioField.setValue(null);
            this.tipoCambioField.setEditable(false);
        } else {
            this.tipoCambioField.setValue(ZERO);
            this.tipoCambioField.setEditable(true);
        }
        // Runs with the rate just reset, and recalcularMovimientos treats zero as 1. For example,
        // after switching to USD the movements are first computed at rate 1 until a rate is
        // entered.
        recalcularMovimientos();
        // The total shown is the sum of MXN amounts when isPaidInMxn says the payment is in pesos,
        // otherwise the sum of amounts in the payment currency. bgAdd accumulates from ZERO.
        boolean paidInMxn = isPaidInMxn(moneda, (BigDecimal) tipoCambioField.getValue());
        BigDecimal montoTotal = ZERO;
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            CuentaPorCobrarMovimientoDto movimiento = (CuentaPorCobrarMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
            if (paidInMxn) {
                montoTotal = bgAdd(montoTotal, movimiento.getImportePagadoMxn());
            } else {
                montoTotal = bgAdd(montoTotal, movimiento.getImportePagado());
            }
        }
        this.montoField.setValue(montoTotal);
    }

    /**
     * Package-visible so collaborators such as the rate field's focus listener can trigger a
     * recalculation. Each row gets its rate to the receivable's currency, its tax distribution and
     * its MXN paid amount.
     */
    final void recalcularMovimientos() {
        String moneda = (String) this.monedaCombo.getSelectedItem();
        // A missing or zero exchange rate is treated as 1
        BigDecimal tipoCambio = safeBg((BigDecimal) tipoCambioField.getValue());
        if (eqZero(tipoCambio)) {
            tipoCambio = ONE;
        }
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            CuentaPorCobrarMovimientoDto movimiento = (CuentaPorCobrarMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
            CuentaPorCobrarDto ingreso = cuentasPorCobrar.get(movimiento.getCuentaId());
            // Both sides in MXN: no rate is stored, so the column shows blank.
            if ("MXN".equals(movimiento.getMoneda()) && "MXN".equals(moneda)) {
                movimiento.setTipoCambio(null);
            } else if (moneda.equals(movimiento.getMoneda())) {
                movimiento.setTipoCambio(ONE);
            } else if ("MXN".equals(movimiento.getMoneda())) {
                movimiento.setTipoCambio(ONE);
            } else {
                // Cross currency: the payment rate is divided by the receivable's own rate and
                // rounded to 6 decimals. For example, payment rate 20 and receivable rate 22 give
                // 20 / 22 = 0.909091.
                movimiento.setTipoCambio(bgRound(bgDivide(tipoCambio, ingreso.getTipoCambio()), 6));
            }
            BigDecimal total = ingreso.getDocSubtotal();
            BigDecimal descuento = ingreso.getDocDescuento();
            String monedaVuelto = ingreso.getMoneda();
            BigDecimal tipoCambioVuelto = movimiento.getTipoCambio();
            // The receivable's subtotal, discount, currency and the movement's amount paid are
            // handed to the tax helper together with the movement's tax JSON. The MXN amount is
            // then read back from that JSON, so the two calls must stay in this order.
            applyTaxDistributionWithCurrency(movimiento.getImpuestosJson(), total, descuento, moneda, tipoCambio, monedaVuelto, tipoCambioVuelto, impuestosPorCuenta.get(movimiento.getCuentaId()), partidasPorCuenta.get(movimiento.getCuentaId()), movimiento.getImportePagado());
            movimiento.setImportePagadoMxn(sumTaxAmounts(movimiento.getImpuestosJson(), impuestosPorCuenta.get(movimiento.getCuentaId())));
            // Writing the same object back through replacePojo makes the table model refresh the
            // row with the recalculated values.
            movimientosTable.getPojoModel().replacePojo(movimiento, i);
        }
    }

    private void onTipoCadenaChanged() {
        // trimToNull turns the blank first entry into null, which is the no-chain state.
        String tipoCadena = StringUtils.trimToNull((String) tipoCadenaCombo.getSelectedItem());
        // Clearing happens only for the no-chain state. With a chain type chosen, text already
        // typed into the three fields is kept.
        if (tipoCadena == null) {
            certificadoPagoField.setText(null);
            cadenaPagoField.setText(null);
            selloPagoField.setText(null);
        }
        certificadoPagoField.setEditable(tipoCadena != null);
        cadenaPagoField.setEditable(tipoCadena != null);
        selloPagoField.setEditable(tipoCadena != null);
    }

    /**
     * Package-visible so collaborators can return focus to the first required field.
     */
    final void focusConcepto() {
        conceptoField.requestFocus();
    }

    /**
     * Works both for new payments (id 0) and for stored ones. It returns the showModal result that
     * the caller uses to decide whether the payment was saved.
     */
    public boolean loadCobro(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> movimientos) {
        // Resets every field before copying, so values from a previous use of the dialog do not
        // leak through.
        clearFields();
        this.cobroId = cobro.getId();
        this.emitidoId = cobro.getEmitidoId();
        this.emitidoXmlId = cobro.getEmitidoXmlId();
        this.conceptoField.setText(cobro.getConcepto());
        this.aplicaParaCombo.setSelectedItem(cobro.getAplicaPara());
        // Called directly because listeners are not attached yet. It must run before the
        // acumulable selection below, otherwise the saved acumulable value would not be in the
        // combo.
        onAplicaParaChanged();
        this.acumulableCombo.setSelectedItem(cobro.getAcumulable());
        this.fechaPagoPanel.setDate(cobro.getFechaPago());
        this.formaPagoCombo.setSelectedItem(cobro.getFormaPago());
        // Same reason: it sets the chain-type combo's enabled state to match the loaded payment
        // form before the chain fields are filled.
        onFormaPagoChanged();
        this.monedaCombo.setSelectedItem(cobro.getMoneda());
        // The rate value is loaded as saved, and it is editable only for non-MXN payments,
        // matching what onMonedaChanged would set.
        this.tipoCambioField.setEditable(!"MXN".equals(cobro.getMoneda()));
        this.tipoCambioField.setValue(cobro.getTipoCambio());
        this.montoField.setValue(cobro.getMonto());
        this.numeroOperacionField.setText(cobro.getNumeroOperacion());
        // Account ids of 0 or less leave the blank entry selected. A stored id that is not in the
        // combo also leaves the selection unchanged, because the loop only stops on a match.
        if (cobro.getCuentaEmisorId() > 0) {
            for (int i = 0; i < cuentaClienteCombo.getItemCount(); i++) {
                NamedObject no = (NamedObject) cuentaClienteCombo.getItemAt(i);
                if (cobro.getCuentaEmisorId() == no.getId()) {
                    cuentaClienteCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        if (cobro.getCuentaReceptorId() > 0) {
            for (int i = 0; i < cuentaContribuyenteCombo.getItemCount(); i++) {
                NamedObject no = (NamedObject) cuentaContribuyenteCombo.getItemAt(i);
                if (cobro.getCuentaReceptorId() == no.getId()) {
                    cuentaContribuyenteCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        // A null extra becomes an empty object. A non-empty one must contain all four keys,
        // because JSONObject.getString throws JSONException for a missing key.
        JSONObject extra = cobro.getExtra() != null ? new JSONObject(cobro.getExtra()) : new JSONObject();
        if (extra.length() > 0) {
            tipoCadenaCombo.setSelectedItem(extra.getString("tipocadena"));
            certificadoPagoField.setText(extra.getString("certificadopago"));
            cadenaPagoField.setText(extra.getString("cadenapago"));
            selloPagoField.setText(extra.getString("sellopago"));
        }
        this.comentariosField.setText(cobro.getComentarios());
        // The movements passed in become the table's data. Later edits change those same DTOs,
        // which save then collects row by row.
        movimientosTable.getPojoModel().setDataSource(new LocalListPojoDataSource(movimientos));
        // Listeners are attached last, so the programmatic selections above do not trigger
        // recalculation or wipe the loaded rate and amount.
        this.aplicaParaCombo.addItemListener(this);
        this.formaPagoCombo.addItemListener(this);
        this.monedaCombo.addItemListener(this);
        this.tipoCadenaCombo.addItemListener(this);
        this.tipoCambioField.addFocusListener(new MovimientoDialog(this));
        return showModal();
    }

    public int getCobroId() {
        return cobroId;
    }

    @Override
    public void save() {
        // Each required field that is missing throws a RuntimeException whose message names that
        // field. No payment is built until every check passes.
        String concepto = StringUtils.trimToNull(conceptoField.getText());
        if (concepto == null) {
            throw new RuntimeException("El concepto es requerido");
        }
        String aplicaPara = StringUtils.trimToNull((String) aplicaParaCombo.getSelectedItem());
        String acumulable = StringUtils.trimToNull((String) acumulableCombo.getSelectedItem());
        Date fecha = fechaPagoPanel.getDate();
        if (fecha == null) {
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
        BigDecimal tipoCambio = (BigDecimal) tipoCambioField.getValue();
        // The exchange rate is only required for non-MXN payments. A null or zero rate with MXN
        // passes.
        if (!"MXN".equals(moneda) && (tipoCambio == null || eqZero(tipoCambio))) {
            throw new RuntimeException("El tipo de cambio es requerido");
        }
        // safeBg makes a blank amount count as zero, so it fails the positive-amount check below
        // instead of throwing a null error.
        BigDecimal monto = safeBg((BigDecimal) montoField.getValue());
        if (lteZero(monto)) {
            throw new RuntimeException("El monto es requerido");
        }
        NamedObject cuentaEmisora = (NamedObject) cuentaClienteCombo.getSelectedItem();
        NamedObject cuentaReceptora = (NamedObject) cuentaContribuyenteCombo.getSelectedItem();

        JSONObject extra = new JSONObject();
        String tipoCadena = StringUtils.trimToNull((String) tipoCadenaCombo.getSelectedItem());
        // The three extra texts are checked and stored only when a chain type is selected.
        // Otherwise extra stays an empty object and is saved as "{}".
        if (tipoCadena != null) {
            String certificadoPago = StringUtils.trimToNull(certificadoPagoField.getText());
            String cadenaPago = StringUtils.trimToNull(cadenaPagoField.getText());
            String selloPago = StringUtils.trimToNull(selloPagoField.getText());
            if (certificadoPago == null || cadenaPago == null || selloPago == null) {
                throw new RuntimeException("Cuando el tipo de cadena es SPEI, se requieren los datos adicionales");
            }
            // Stores the raw combo item rather than the trimmed value, so the saved string matches
            // the item loadCobro selects again.
            extra.put("tipocadena", (String) tipoCadenaCombo.getSelectedItem());
            extra.put("certificadopago", certificadoPago);
            extra.put("cadenapago", cadenaPago);
            extra.put("sellopago", selloPago);
        }

        // Rows are collected in table order. With sorting disabled this is also the model order.
        List<CuentaPorCobrarMovimientoDto> movimientos = new ArrayList<CuentaPorCobrarMovimientoDto>(movimientosTable.getRowCount());
        BigDecimal totalmxn = ZERO;
        // paidInMxn decides below whether the entered amount is compared as is or converted with
        // the rate first.
        boolean paidInMxn = isPaidInMxn(moneda, tipoCambio);
        for (int i = 0; i < movimientosTable.getRowCount(); i++) {
            CuentaPorCobrarMovimientoDto m = (CuentaPorCobrarMovimientoDto) movimientosTable.getPojoModel().getPojo(i);
            totalmxn = bgAdd(totalmxn, m.getImportePagadoMxn());
            movimientos.add(m);
        }

        // The payment converted to MXN should match the sum of the MXN amounts paid per document
        BigDecimal pagoEnMxn = paidInMxn ? monto : CurrencyUtils.roundMxnAmount(bgMuliply(monto, tipoCambio));

        // A mismatch only warns. Cancel marks the save as cancelled and returns before anything is
        // written, while OK continues with the amounts as they are.
        if (ne(pagoEnMxn, totalmxn)) {
            if (JOptionPane.showConfirmDialog(this, "El monto total pagado no es igual a la suma de importes pagados en los cfdis en pesos mexicanos: " + FormatUtils.MillionFormatSixDigits.format(pagoEnMxn) + " <> " + FormatUtils.MillionFormatSixDigits.format(totalmxn) + ", ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.OK_OPTION) {
                this.setSaveCancelled(true);
                return;
            }
        }
        // Only receivables that are not settled in MXN get their MXN paid amount copied into the
        // tax JSON under pag_mxn, right before saving.
        for (CuentaPorCobrarMovimientoDto movimiento: movimientos) {
            CuentaPorCobrarDto cuentaPorCobrar = cuentasPorCobrar.get(movimiento.getCuentaId());
            if (!isPaidInMxn(cuentaPorCobrar.getMoneda(), cuentaPorCobrar.getTipoCambio())) {
                movimiento.getImpuestosJson().put("pag_mxn", movimiento.getImportePagadoMxn());
            }
        }
        CobroRealizadoDto cobro = new CobroRealizadoDto();
        cobro.setId(cobroId);
        cobro.setClienteId(clienteId);
        cobro.setConcepto(concepto);
        cobro.setAplicaPara(aplicaPara);
        cobro.setAcumulable(acumulable);
        cobro.setFechaPago(fecha);
        cobro.setFormaPago(formaPago);
        cobro.setMoneda(moneda);
        cobro.setTipoCambio(tipoCambio);
        cobro.setNumeroOperacion(StringUtils.trimToEmpty((String) numeroOperacionField.getText()));
        cobro.setMonto(monto);
        cobro.setCuentaEmisorId(cuentaEmisora != null ? cuentaEmisora.getId() : 0);
        cobro.setCuentaReceptorId(cuentaReceptora != null ? cuentaReceptora.getId() : 0);
        cobro.setExtra(extra.toString());
        cobro.setComentarios(StringUtils.stripToNull(comentariosField.getText()));
        // MXN totals and taxes are left null on the payment itself. The per-document MXN values
        // travel inside the movements.
        cobro.setMontoMxn(null);
        cobro.setImpuestosMxn(null);
        cobro.setEmitidoId(emitidoId);
        cobro.setEmitidoXmlId(emitidoXmlId);

        // cobroId 0 inserts, and the returned id replaces it so a second save on the same dialog
        // takes the other branch.
        if (cobroId == 0) {
            cobroId = cobroSaver.insertCobroRealizado(cobro, movimientos);
        } else {
            cobroSaver.deleteCobroRealizado(cobro, movimientos);
        }
    }

    /**
     * Loads the client's record so the account dialog can offer only that person as owner, and
     * presets the new account's owner to the client.
     */
    final void agregarCuentaCliente() {
        PersonaDto persona = dataService.findPersona(filterById(clienteId));
        List<PersonaDto> personas = Arrays.asList(persona);
        BankAccountDialog dialog = new BankAccountDialog(this, catalogProvider, cobroSaver, personas, monedas);
        dialog.setDialogTitle("Agregar Cuenta del Cliente");

        CuentaBancariaDto cuentaBancaria = new CuentaBancariaDto();
        cuentaBancaria.setPersonaId(clienteId);
        // Only on confirmation is the account reloaded by its new id, so the combo label uses the
        // bank name and number as stored. It is then appended and selected.
        if (dialog.openForAccount(cuentaBancaria, false)) {
            int idCuenta = dialog.getAccountId();
            CuentaBancariaDto nueva = dataService.findCuentaBancaria(filterById(idCuenta));
            this.cuentaClienteCombo.addItem(new NamedObject(nueva.getId(), nueva.getBancoNombre() + "/" + nueva.getCuenta(), nueva));
            cuentaClienteCombo.setSelectedIndex(cuentaClienteCombo.getItemCount() - 1);
        }
    }

    /**
     * Edits the DTO attached to the selected entry, then reloads it by id. The entry is replaced
     * at the same index so the label reflects the edited bank or number and the selection stays
     * put.
     */
    final void modificarCuentaCliente() {
        NamedObject no = (NamedObject) cuentaClienteCombo.getSelectedItem();
        CuentaBancariaDto cuentaBancaria = (CuentaBancariaDto) no.getObject();
        PersonaDto persona = dataService.findPersona(filterById(cuentaBancaria.getPersonaId()));
        List<PersonaDto> personas = Arrays.asList(persona);
        BankAccountDialog dialog = new BankAccountDialog(this, catalogProvider, cobroSaver, personas, monedas);
        dialog.setDialogTitle("Modificar Cuenta del Cliente");
        if (dialog.openForAccount(cuentaBancaria, false)) {
            CuentaBancariaDto nueva = dataService.findCuentaBancaria(filterById(cuentaBancaria.getId()));
            NamedObject nuevo = new NamedObject(nueva.getId(), nueva.getBancoNombre() + "/" + nueva.getCuenta(), nueva);
            int indice = cuentaClienteCombo.getSelectedIndex();
            cuentaClienteCombo.removeItemAt(indice);
            cuentaClienteCombo.insertItemAt(nuevo, indice);
            cuentaClienteCombo.setSelectedIndex(indice);
        }
    }

    final void agregarCuentaContribuyente() {
        // An empty person list is passed because taxpayer accounts have no owning person, matching
        // the null persona_id filter in buildPanel.
        BankAccountDialog dialog = new BankAccountDialog(this, catalogProvider, cobroSaver, Collections.EMPTY_LIST, monedas);
        dialog.setDialogTitle("Agregar Cuenta del Contribuyente");
        if (dialog.openForAccount(new CuentaBancariaDto(), false)) {
            int idCuenta = dialog.getAccountId();
            CuentaBancariaDto nueva = dataService.findCuentaBancaria(filterById(idCuenta));
            this.cuentaContribuyenteCombo.addItem(new NamedObject(nueva.getId(), nueva.getBancoNombre() + "/" + nueva.getCuenta(), nueva));
            cuentaContribuyenteCombo.setSelectedIndex(cuentaContribuyenteCombo.getItemCount() - 1);
        }
    }

    /**
     * Same replace-in-place approach as the client version, without loading a person record.
     */
    final void modificarCuentaContribuyente() {
        NamedObject no = (NamedObject) cuentaContribuyenteCombo.getSelectedItem();
        CuentaBancariaDto cuentaBancaria = (CuentaBancariaDto) no.getObject();
        BankAccountDialog dialog = new BankAccountDialog(this, catalogProvider, cobroSaver, Collections.EMPTY_LIST, monedas);
        dialog.setDialogTitle("Modificar Cuenta del Contribuyente");
        if (dialog.openForAccount(cuentaBancaria, false)) {
            CuentaBancariaDto nueva = dataService.findCuentaBancaria(filterById(cuentaBancaria.getId()));
            NamedObject nuevo = new NamedObject(nueva.getId(), nueva.getBancoNombre() + "/" + nueva.getCuenta(), nueva);
            int indice = cuentaContribuyenteCombo.getSelectedIndex();
            cuentaContribuyenteCombo.removeItemAt(indice);
            cuentaContribuyenteCombo.insertItemAt(nuevo, indice);
            cuentaContribuyenteCombo.setSelectedIndex(indice);
        }
    }

    /**
     * Opens the per-document amount dialog for the highlighted movement with the current payment
     * currency and rate. The rate stays null for MXN.
     */
    final void editSelectedMovement() {
        String moneda = (String) monedaCombo.getSelectedItem();
        BigDecimal tipoCambio = null;
        // A foreign-currency payment needs a non-zero rate before any movement can be edited.
        // Otherwise editing stops with an exception.
        if (!"MXN".equals(moneda)) {
            tipoCambio = (BigDecimal) this.tipoCambioField.getValue();
            if (tipoCambio == null || eqZero(tipoCambio)) {
                throw new RuntimeException("Debe proporcionar primero el tipo de cambio para la moneda extranjera");
            }
        }
        int selectedRow = movimientosTable.getSelectedRow();
        CuentaPorCobrarMovimientoDto movimiento = (CuentaPorCobrarMovimientoDto) movimientosTable.getPojoModel().getPojo(selectedRow);
        // The dialog receives the receivable, taxes and line items that belong to this movement's
        // account id.
        ImporteMonedaDialog dialog = new ImporteMonedaDialog(this, cuentasPorCobrar.get(movimiento.getCuentaId()), impuestosPorCuenta.get(movimiento.getCuentaId()), partidasPorCuenta.get(movimiento.getCuentaId()));
        // Only on confirmation are the rate, paid amount, outstanding balance, MXN amount and tax
        // JSON copied back. replacePojo then refreshes that row; the total amount field is not
        // recalculated here.
        if (dialog.editPayment(moneda, tipoCambio, movimiento)) {
            movimiento.setTipoCambio(dialog.getTipoCambio());
            movimiento.setImportePagado(dialog.getImportePagado());
            movimiento.setSaldoInsoluto(dialog.getSaldoInsoluto());
            movimiento.setImportePagadoMxn(dialog.getImportePagadoMxn());
            movimiento.setImpuestosJson(dialog.getImpuestosJson());
            movimientosTable.getPojoModel().replacePojo(movimiento, selectedRow);
        }
    }
}
