/*
 * Shows a modal form for entering or editing a cobro (payment received) that has no supporting
 * document, and stores it as a CobroRealizadoDto. createContentPanel builds the widgets and fills
 * their choices from the facade. loadCobro copies an existing record into them, attaches the
 * change listeners and shows the dialog. save checks the input, packs the tax split into JSON and
 * hands the entity to the repository. The amount and the two IVA check boxes share state through
 * recalculateTaxes, toggleIva and recalcIvaMonto, which keep the tax fields consistent with the
 * total. The bank account and client buttons open sub-dialogs and insert what they create into the
 * combos.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.ui.base.BaseDialog;
import com.belnovio.cofac.dialogs.catalog.activacion.ClientEditorDialog;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.JXDatePicker;
import org.json.JSONObject;

/**
 * Form dialog whose content is built by createContentPanel and whose result is persisted by save.
 * loadCobro fills the form, wires the listeners and shows the dialog, so it should run after
 * construction.
 */
public class CobroFormDialog extends BaseDialog {

    /**
     * Service passed on to the client and bank account sub-dialogs; it also supplies the tax
     * regimes for the account dialog.
     */
    ConfigService cobroService;
    /**
     * Read side: used for the feature flags and for the client and account lists, and to reload
     * records after a sub-dialog saves them.
     */
    DataService facade;
    /**
     * Write side used by save, and passed to the sub-dialogs.
     */
    CrudFacade repository;
    /**
     * Choices for the Aplica Para combo, shown after a leading blank entry.
     */
    List<String> aplicaParaOptions;
    EntityChooserPanel<PersonaDto> clienteSelector;
    JTextField concepto;
    JComboBox aplicaPara;
    JComboBox acumulablePor;
    JXDatePicker fechaPago;
    JComboBox formaPago;
    JTextField moneda;
    JTextField tipoCambio;
    BigDecimalTextField montoTotal;
    JTextField numeroOperacion;
    /**
     * Holds NamedObject entries. Index 0 is a blank entry with id 0, so when no account is picked
     * save stores 0 as the receiving account.
     */
    JComboBox cuentaReceptora;
    JTextField comentarios;
    JSONObject impuestosMxn;
    /**
     * Base for ISR. It is the only distribution field that stays editable whatever the IVA flags
     * are.
     */
    BigDecimalTextField baseIsr;
    BigDecimalTextField baseIvaGral;
    BigDecimalTextField baseIvaZfn;
    BigDecimalTextField baseIvaCero;
    BigDecimalTextField baseIvaExento;
    BigDecimalTextField descIvaGral;
    BigDecimalTextField descIvaZfn;
    BigDecimalTextField descIvaCero;
    BigDecimalTextField descIvaExento;
    BigDecimalTextField ivaTasa16Monto;
    BigDecimalTextField ivaTasa8Monto;
    /**
     * At most one of the two IVA boxes is usable at a time. Selecting one disables the other in
     * createContentPanel, toggleIva and loadCobro.
     */
    JCheckBox iva16Check;
    JCheckBox iva8Check;
    /**
     * Id of the cobro being edited, or 0 for a new one. save sends 0 through activateCobro and
     * stores the id it returns; any other id goes through cancelCobro.
     */
    int cobroId;

    /**
     * Only stores the collaborators and the header texts. No widgets exist until
     * createContentPanel runs.
     */
    public CobroFormDialog(Window rootComponent,
                           ConfigService cobroService, DataService facade, CrudFacade repository,
                           List<String> aplicaParaOptions) {
        super(rootComponent);
        this.cobroService = cobroService;
        this.facade = facade;
        this.repository = repository;
        this.aplicaParaOptions = aplicaParaOptions;
        setTitle("Capturar Cobro");
        setHeaderTitle("Nuevo Cobro Sin Documento de Soporte");
        setHeaderMessage("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JComponent createContentPanel() {
        // These two flags pick which IVA rate starts active. If both are set, the 16% branch below
        // wins and the 8% box is disabled.
        boolean aplicaIva8 = facade.hasFlag("__325__");
        boolean aplicaIva16 = facade.hasFlag("__320__");
        // Only people flagged as clients are offered, sorted by name.
        List<PersonaDto> clientes = facade.findPersonas(
                FilterFactory.toList(new Filter[]{FilterFactory.eq("e.cliente", Boolean.TRUE)}),
                Order.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
        // Only accounts with no persona_id are listed as receiving accounts, ordered by account
        // number.
        List<CuentaBancariaDto> cuentas = facade.findCuentasBancarias(
                FilterFactory.toList(new Filter[]{FilterFactory.isNul("e.persona_id")}),
                Order.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);
        clienteSelector = new EntityChooserPanel<PersonaDto>(PersonaDto.class, clientes,
                new PojoColumn[]{
                        new DefaultPojoColumn("rfc", "RFC").setSize("100"),
                        new DefaultPojoColumn("nombre", "Nombre").setSize("500")
                }, new ClienteChooserHandler(this));

        concepto = GuiUtils.createTextField();
        aplicaPara = GuiUtils.createAutocompletionComboBox();
        acumulablePor = GuiUtils.createAutocompletionComboBox();
        fechaPago = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        formaPago = GuiUtils.createComboBox();
        moneda = GuiUtils.createTextField();
        tipoCambio = GuiUtils.createTextField();
        montoTotal = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        numeroOperacion = GuiUtils.createTextField();
        cuentaReceptora = GuiUtils.createComboBox();
        comentarios = GuiUtils.createTextField();

        // The leading blank lets Aplica Para stay empty; refreshAcumulablePor and save treat an
        // empty selection as null.
        aplicaPara.addItem("");

        for (String apl : aplicaParaOptions) {
            aplicaPara.addItem(apl);
        }
        aplicaPara.setSelectedIndex(0);
        // Each formas-de-pago description is turned into its key with ConceptRegistry.keyOf, so
        // the combo holds keys, and save stores whatever key is selected.
        CatalogConstants.getFormasPago().forEach(desc -> formaPago.addItem(ConceptRegistry.keyOf(desc)));
        new ComboBoxAutoCompletion(formaPago);
        cuentaReceptora.addItem(new NamedObject(0, ""));

        for (CuentaBancariaDto cta : cuentas) {
            cuentaReceptora.addItem(new NamedObject(cta.getId(), cta.getBancoNombre() + "/" + cta.getCuenta(), cta));
        }
        // The client chooser grows to fill the row, with the new-client button beside it. The
        // account panel below places new and edit buttons next to the combo in the same way.
        JPanel clientePanel = new JPanel(new MigLayout("insets 0", "[grow]2[]"));
        clientePanel.add(clienteSelector, "growx");
        clientePanel.add(GuiUtils.createButton(new NuevoClienteAction(this)));
        JPanel ctaReceptoraPanel = new JPanel(new MigLayout("insets 0", "[grow]2[]2[]"));
        ctaReceptoraPanel.add(cuentaReceptora, "growx");
        ctaReceptoraPanel.add(GuiUtils.createButton(new NuevaCuentaAction(this)));
        ctaReceptoraPanel.add(GuiUtils.createButton(new EditarCuentaAction(this)));
        baseIsr = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseIvaGral = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseIvaZfn = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseIvaCero = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseIvaExento = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descIvaGral = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descIvaZfn = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descIvaCero = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descIvaExento = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        ivaTasa16Monto = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        ivaTasa8Monto = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        iva16Check = GuiUtils.createCheckBox("IVA 16");
        iva8Check = GuiUtils.createCheckBox("IVA 8");
        // The IVA Gral and ZFN pairs start read-only and are unlocked only by the IVA flags below
        // or by toggleIva. The 0%, exento and ISR fields are always editable.
        JPanel distPanel = new JPanel(new MigLayout("insets 8 10 0 10", "[]3[100!]20[]3[100!]"));
        distPanel.setBorder(BorderFactory.createTitledBorder("Proporcione la Distribuci\u00f3n de " +
                "Impuestos en Pesos Mexicanos"));
        distPanel.add(GuiUtils.createBoldLabel("Base para ISR"), "skip 1, al r");
        distPanel.add(baseIsr, "growx, wrap");
        distPanel.add(GuiUtils.createBoldLabel("Base IVA Gral"), "al r");
        distPanel.add(GuiUtils.setReadOnly(baseIvaGral), "growx");
        distPanel.add(GuiUtils.createBoldLabel("Desc IVA Gral"), "al r");
        distPanel.add(GuiUtils.setReadOnly(descIvaGral), "growx, wrap");
        distPanel.add(GuiUtils.createBoldLabel("Base IVA ZFN"), "al r");
        distPanel.add(GuiUtils.setReadOnly(baseIvaZfn), "growx");
        distPanel.add(GuiUtils.createBoldLabel("Desc IVA ZFN"), "al r");
        distPanel.add(GuiUtils.setReadOnly(descIvaZfn), "growx, wrap");
        distPanel.add(GuiUtils.createBoldLabel("Base IVA 0%"), "al r");
        distPanel.add(baseIvaCero, "growx");
        distPanel.add(GuiUtils.createBoldLabel("Desc IVA 0%"), "al r");
        distPanel.add(descIvaCero, "growx, wrap");
        distPanel.add(GuiUtils.createBoldLabel("Base IVA Exento"), "al r");
        distPanel.add(baseIvaExento, "growx");
        distPanel.add(GuiUtils.createBoldLabel("Desc IVA Exento"), "al r");
        distPanel.add(descIvaExento, "growx, wrap");
        distPanel.add(iva16Check, "al r");
        distPanel.add(GuiUtils.setReadOnly(ivaTasa16Monto), "growx");
        distPanel.add(iva8Check, "al r");
        distPanel.add(GuiUtils.setReadOnly(ivaTasa8Monto), "growx");
        JPanel mainPanel = new JPanel(new MigLayout("insets 10",
                "[]5[120!]10[]5[120!]", "[][][][][][][][][fill,grow]15[]"));
        mainPanel.add(GuiUtils.createSimpleLabel("Cliente"), "right");
        mainPanel.add(clientePanel, "span 3, growx, wrap");
        mainPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        mainPanel.add(concepto, "span 3, growx, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
        mainPanel.add(aplicaPara, "span 2, growx, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Acumulable Por"), "right");
        mainPanel.add(acumulablePor, "span 3, growx, wrap");
        mainPanel.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
        mainPanel.add(fechaPago, "growx, wrap");
        mainPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        mainPanel.add(formaPago, "span 3, growx, wrap");
        mainPanel.add(GuiUtils.createBoldLabel("Moneda (*)"), "right");
        mainPanel.add(GuiUtils.setReadOnly(moneda), "growx");
        mainPanel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        mainPanel.add(GuiUtils.setReadOnly(tipoCambio), "growx, wrap");
        mainPanel.add(GuiUtils.createBoldLabel("Monto Total"), "right");
        mainPanel.add(montoTotal, "growx");
        mainPanel.add(GuiUtils.createSimpleLabel("No. de Operaci\u00f3n"), "right");
        mainPanel.add(numeroOperacion, "growx, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Cuenta Receptora"), "right");
        mainPanel.add(ctaReceptoraPanel, "span, growx, wrap");
        mainPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        mainPanel.add(comentarios, "span, growx, wrap 15");
        mainPanel.add(distPanel, "span, grow, wrap");
        mainPanel.add(createButtonPanel(), "span, center");
        // linkFocus builds a fixed keyboard path from the client input through every field to the
        // accept button. Combo boxes are linked through their editor component, because that is
        // what holds focus while typing.
        addWindowListener(new CobroWindowListener(this));
        linkFocus(clienteSelector.getInputComponent(), concepto);
        linkFocus(concepto, aplicaPara);
        linkFocus((JComponent) aplicaPara.getEditor().getEditorComponent(), acumulablePor);
        linkFocus((JComponent) acumulablePor.getEditor().getEditorComponent(), fechaPago);
        linkFocus(fechaPago.getEditor(), formaPago);
        linkFocus((JComponent) formaPago.getEditor().getEditorComponent(), montoTotal);
        linkFocus(montoTotal, numeroOperacion);
        linkFocus(numeroOperacion, cuentaReceptora);
        linkFocus(cuentaReceptora, comentarios);
        linkFocus(comentarios, baseIsr);
        linkFocus(baseIsr, baseIvaGral);
        linkFocus(baseIvaGral, descIvaGral);
        linkFocus(descIvaGral, baseIvaZfn);
        linkFocus(baseIvaZfn, descIvaZfn);
        linkFocus(descIvaZfn, baseIvaCero);
        linkFocus(baseIvaCero, descIvaCero);
        linkFocus(descIvaCero, baseIvaExento);
        linkFocus(baseIvaExento, descIvaExento);
        linkFocus(descIvaExento, ivaTasa16Monto);
        linkFocus(ivaTasa16Monto, ivaTasa8Monto);
        linkFocus(ivaTasa8Monto, getAcceptButton());
        // Sets the default rate from the flags: its base, discount and amount fields become
        // editable, its box is checked, and the other box is locked. If neither flag is set, both
        // boxes stay free and the IVA fields stay read-only.
        if (aplicaIva16) {
            baseIvaGral.setEditable(true);
            descIvaGral.setEditable(true);
            iva16Check.setSelected(true);
            ivaTasa16Monto.setEditable(true);
            iva8Check.setEnabled(false);
        } else if (aplicaIva8) {
            baseIvaZfn.setEditable(true);
            descIvaZfn.setEditable(true);
            iva8Check.setSelected(true);
            ivaTasa8Monto.setEditable(true);
            iva16Check.setEnabled(false);
        }
        // One shared key listener watches the four IVA base and discount fields.
        ReleaseKeyAdapter om = new ReleaseKeyAdapter(this);
        baseIvaGral.addKeyListener(om);
        baseIvaZfn.addKeyListener(om);
        descIvaGral.addKeyListener(om);
        descIvaZfn.addKeyListener(om);
        return mainPanel;
    }

    /**
     * Rebuilds the Acumulable Por choices from the current Aplica Para value. It always starts
     * with a blank entry. When Aplica Para is blank, only that blank is left, which clears any
     * earlier selection.
     */
    private void refreshAcumulablePor() {
        acumulablePor.removeAllItems();
        acumulablePor.addItem("");
        String aplicaParaValue = StringUtils.stripToNull((String) aplicaPara.getSelectedItem());

        if (aplicaParaValue != null) {
            CfdiTaxUtils.fillIncomeTypeOptions(aplicaParaValue, acumulablePor);
        }
    }

    /**
     * Splits the total into tax bases when it is positive. With a rate r, the base is amount/(1+r)
     * rounded, and the tax is base*r rounded. For example, a rate of 0.16 and an amount of 116.00
     * give base 100.00 and IVA 16.00. The base goes to both the ISR field and the base of the
     * active rate. The 0% and exento fields and the active discount are reset to zero.
     */
    private void recalculateTaxes() {
        BigDecimal amount = NumericUtils.safeBg((BigDecimal) montoTotal.getValue());

        if (NumericUtils.gtZero(amount)) {
            if (iva16Check.isSelected()) {
                BigDecimal baseMonto = CurrencyUtils.round(
                        NumericUtils.bgDivide(amount,
                                NumericUtils.bgAdd(MonthNames.IVA_16,
                                        NumericUtils.ONE)));
                baseIsr.setValue(baseMonto);
                baseIvaGral.setValue(baseMonto);
                baseIvaCero.setValue(NumericUtils.ZERO);
                baseIvaExento.setValue(NumericUtils.ZERO);
                descIvaGral.setValue(NumericUtils.ZERO);
                descIvaCero.setValue(NumericUtils.ZERO);
                descIvaExento.setValue(NumericUtils.ZERO);
                BigDecimal ivaMonto = CurrencyUtils.round(
                        NumericUtils.bgMuliply(baseMonto, MonthNames.IVA_16));
                ivaTasa16Monto.setValue(ivaMonto);
            } else if (iva8Check.isSelected()) {
                BigDecimal baseMonto = CurrencyUtils.round(
                        NumericUtils.bgDivide(amount,
                                NumericUtils.bgAdd(MonthNames.IVA_8,
                                        NumericUtils.ONE)));
                baseIsr.setValue(baseMonto);
                baseIvaZfn.setValue(baseMonto);
                baseIvaCero.setValue(NumericUtils.ZERO);
                baseIvaExento.setValue(NumericUtils.ZERO);
                descIvaZfn.setValue(NumericUtils.ZERO);
                descIvaCero.setValue(NumericUtils.ZERO);
                descIvaExento.setValue(NumericUtils.ZERO);
                BigDecimal ivaMonto = CurrencyUtils.round(
                        NumericUtils.bgMuliply(baseMonto, MonthNames.IVA_8));
                ivaTasa8Monto.setValue(ivaMonto);
            } else {
                baseIsr.setValue(amount);
                baseIvaExento.setValue(amount);
            }
        } else {
            baseIsr.setValue(amount);
        }
    }

    /**
     * Sets the active rate's tax to (base - discount) * rate, rounded. For example, base 100,
     * discount 10 and rate 0.16 give 14.40. The 16% controls are used when their box is checked;
     * in every other case, including when neither box is checked, the 8% controls are used.
     */
    final void recalcIvaMonto() {
        boolean gralItm = iva16Check.isSelected();
        BigDecimalTextField baseCtl = gralItm ? baseIvaGral : baseIvaZfn;
        BigDecimalTextField descCtl = gralItm ? descIvaGral : descIvaZfn;
        BigDecimalTextField ivaCtl = gralItm ? ivaTasa16Monto : ivaTasa8Monto;
        BigDecimal ivaRate = gralItm ? MonthNames.IVA_16 : MonthNames.IVA_8;
        ivaCtl.setValue(CurrencyUtils.round(NumericUtils.bgMuliply(
                NumericUtils.bgDel(NumericUtils.safeBg((BigDecimal) baseCtl.getValue()),
                        NumericUtils.safeBg((BigDecimal) descCtl.getValue())), ivaRate)));
    }

    /**
     * Runs when either IVA box is clicked, and works on the controls of the box that was clicked.
     * Checking a box unlocks its fields and disables the other box. Unchecking zeroes and locks
     * its fields and re-enables the other box. Then the split is recomputed from the total.
     */
    private void toggleIva(JCheckBox source) {
        boolean gral = source == iva16Check;
        BigDecimalTextField baseCtl = gral ? baseIvaGral : baseIvaZfn;
        BigDecimalTextField descCtl = gral ? descIvaGral : descIvaZfn;
        BigDecimalTextField ivaCtl = gral ? ivaTasa16Monto : ivaTasa8Monto;
        JCheckBox otherCheck = gral ? iva8Check : iva16Check;

        if (source.isSelected()) {
            baseCtl.setEditable(true);
            descCtl.setEditable(true);
            ivaCtl.setEditable(true);
            otherCheck.setEnabled(false);
        } else {
            baseCtl.setValue(NumericUtils.ZERO);
            descCtl.setValue(NumericUtils.ZERO);
            ivaCtl.setValue(NumericUtils.ZERO);
            baseCtl.setEditable(false);
            descCtl.setEditable(false);
            ivaCtl.setEditable(false);
            otherCheck.setEnabled(true);
        }
        recalculateTaxes();
    }

    final void focusCliente() {
        clienteSelector.getInputComponent().requestFocus();
    }

    /**
     * Builds the widgets, copies the given cobro into them and then shows the dialog, returning
     * what showDialog returns. An id of 0 leaves the form in create mode for save.
     */
    public boolean loadCobro(CobroRealizadoDto cobro) {
        initComponents();
        cobroId = cobro.getId();

        // The client is matched by id within the list loaded in createContentPanel. If no client
        // matches, the chooser stays empty, and save will then store client id 0.
        if (cobro.getClienteId() > 0) {
            for (PersonaDto clte: clienteSelector.getItems()) {
                if (clte.getId() == cobro.getClienteId()) {
                    clienteSelector.select(clte);
                    break;
                }
            }
        }
        concepto.setText(cobro.getConcepto());
        aplicaPara.setSelectedItem(cobro.getAplicaPara());
        // Must run between the two selections: Acumulable Por's choices depend on the Aplica Para
        // value just set, and the change listener is not attached yet.
        refreshAcumulablePor();
        acumulablePor.setSelectedItem(cobro.getAcumulable());
        fechaPago.setDate(cobro.getFechaPago());
        formaPago.setSelectedItem(cobro.getFormaPago());

        // If the stored payment form is not among the combo's keys, nothing is selected, so the
        // first key is used instead. This keeps save from seeing a null payment form.
        if (formaPago.getSelectedIndex() == -1) {
            formaPago.setSelectedIndex(0);
        }
        moneda.setText(cobro.getMoneda());
        // The exchange rate is always cleared, and save always stores null for it.
        tipoCambio.setText(null);
        montoTotal.setValue(cobro.getMonto());
        numeroOperacion.setText(cobro.getNumeroOperacion());

        if (cobro.getCuentaReceptorId() > 0) {
            for (int itm = 0; itm < cuentaReceptora.getItemCount(); itm++) {
                NamedObject cuentaObj = (NamedObject) cuentaReceptora.getItemAt(itm);

                if (cobro.getCuentaReceptorId() == cuentaObj.getId()) {
                    cuentaReceptora.setSelectedIndex(itm);
                    break;
                }
            }
        }
        comentarios.setText(cobro.getComentarios());

        // Restores the tax split saved by save. A missing "imp" key makes getBigDecimal throw,
        // while missing base and discount keys default to zero.
        if (cobro.getImpuestosMxn() != null) {
            JSONObject extraObj = new JSONObject(cobro.getImpuestosMxn());

            // The tax breakdown may be nested under the key "0"
            if (extraObj.has("0")) {
                extraObj = extraObj.getJSONObject("0");
            }
            baseIsr.setValue(extraObj.getBigDecimal("imp"));
            baseIvaGral.setValue(extraObj.optBigDecimal("base_iva_gral", NumericUtils.ZERO));
            baseIvaZfn.setValue(extraObj.optBigDecimal("base_iva_zfn", NumericUtils.ZERO));
            baseIvaCero.setValue(extraObj.optBigDecimal("base_iva_cero", NumericUtils.ZERO));
            baseIvaExento.setValue(extraObj.optBigDecimal("base_iva_exento", NumericUtils.ZERO));
            descIvaGral.setValue(extraObj.optBigDecimal("desc_iva_gral", NumericUtils.ZERO));
            descIvaZfn.setValue(extraObj.optBigDecimal("desc_iva_zfn", NumericUtils.ZERO));
            descIvaCero.setValue(extraObj.optBigDecimal("desc_iva_cero", NumericUtils.ZERO));
            descIvaExento.setValue(extraObj.optBigDecimal("desc_iva_exento", NumericUtils.ZERO));
            // Which IVA key is present decides the rate mode, and it overrides whatever the
            // feature flags chose in createContentPanel. The 16% key is checked first, so if both
            // keys are present the 8% amount is not shown.
            String ivaKey = CurrencyUtils.taxKey("Traslado", "IVA", MonthNames.IVA_16_TASA);
            String iva8Key = CurrencyUtils.taxKey("Traslado", "IVA", MonthNames.IVA_8_TASA);

            if (extraObj.has(ivaKey)) {
                baseIvaGral.setEditable(true);
                descIvaGral.setEditable(true);
                iva16Check.setSelected(true);
                iva16Check.setEnabled(true);
                ivaTasa16Monto.setEditable(true);
                ivaTasa16Monto.setValue(extraObj.getBigDecimal(ivaKey));
                baseIvaZfn.setEditable(false);
                descIvaZfn.setEditable(false);
                iva8Check.setSelected(false);
                iva8Check.setEnabled(false);
                ivaTasa8Monto.setEditable(false);
            } else if (extraObj.has(iva8Key)) {
                baseIvaZfn.setEditable(true);
                descIvaZfn.setEditable(true);
                iva8Check.setSelected(true);
                iva8Check.setEnabled(true);
                ivaTasa8Monto.setEditable(true);
                ivaTasa8Monto.setValue(extraObj.getBigDecimal(iva8Key));
                baseIvaGral.setEditable(false);
                descIvaGral.setEditable(false);
                iva16Check.setSelected(false);
                iva16Check.setEnabled(false);
                ivaTasa16Monto.setEditable(false);
            } else {
                baseIvaGral.setEditable(false);
                descIvaGral.setEditable(false);
                baseIvaZfn.setEditable(false);
                descIvaZfn.setEditable(false);
                iva16Check.setSelected(false);
                iva16Check.setEnabled(true);
                iva8Check.setSelected(false);
                iva8Check.setEnabled(true);
                ivaTasa16Monto.setEditable(false);
                ivaTasa8Monto.setEditable(false);
            }
        }
        // The listeners are attached only after loading, so the programmatic selections above do
        // not fire them. This keeps the stored tax split from being replaced by a recalculation
        // while the form fills.
        aplicaPara.addItemListener((itemEvt) -> refreshAcumulablePor());
        montoTotal.addUserInputListener((field) -> recalculateTaxes());
        iva16Check.addActionListener((actionEvt) -> toggleIva((JCheckBox) actionEvt.getSource()));
        iva8Check.addActionListener((actionEvt) -> toggleIva((JCheckBox) actionEvt.getSource()));
        return showDialog();
    }

    public int getCobroId() {
        return cobroId;
    }

    @Override
    public void save() {
        PersonaDto client = clienteSelector.getSelected();
        String conceptValue = StringUtils.trimToNull(concepto.getText());

        if (conceptValue == null) {
            throw new RuntimeException("El concepto es requerido");
        }
        String aplicableForValue = StringUtils.trimToNull((String) aplicaPara.getSelectedItem());
        String accumulableValue = StringUtils.trimToNull((String) acumulablePor.getSelectedItem());
        Date paymentDate = fechaPago.getDate();

        if (paymentDate == null) {
            throw new RuntimeException("La fecha es requerida");
        }
        String paymentMethod = (String) formaPago.getSelectedItem();

        if (paymentMethod == null) {
            throw new RuntimeException("La forma de pago es requerida");
        }
        String currencyCode = moneda.getText();
        BigDecimal totalAmount = NumericUtils.safeBg((BigDecimal) montoTotal.getValue());

        if (NumericUtils.lteZero(totalAmount)) {
            throw new RuntimeException("El monto es requerido");
        }
        NamedObject accountItem = (NamedObject) cuentaReceptora.getSelectedItem();
        BigDecimal baseIsrValue = NumericUtils.safeBg((BigDecimal) baseIsr.getValue());
        BigDecimal baseIvaGralValue = NumericUtils.safeBg((BigDecimal) baseIvaGral.getValue());
        BigDecimal baseIvaZfnValue = NumericUtils.safeBg((BigDecimal) baseIvaZfn.getValue());
        BigDecimal baseIvaCeroValue = NumericUtils.safeBg((BigDecimal) baseIvaCero.getValue());
        BigDecimal baseIvaExentoValue = NumericUtils.safeBg((BigDecimal) baseIvaExento.getValue());
        BigDecimal descIvaGralValue = NumericUtils.safeBg((BigDecimal) descIvaGral.getValue());
        BigDecimal descIvaZfnValue = NumericUtils.safeBg((BigDecimal) descIvaZfn.getValue());
        BigDecimal descIvaCeroValue = NumericUtils.safeBg((BigDecimal) descIvaCero.getValue());
        BigDecimal descIvaExentoValue = NumericUtils.safeBg((BigDecimal) descIvaExento.getValue());
        // The net IVA base is the sum of the four bases minus the four discounts. For example,
        // gral 100 plus exento 20, minus a gral discount of 10, gives 110. An ISR base of 105 is
        // then rejected, 110 passes silently, and 120 asks for confirmation.
        BigDecimal grossIvaAmount = NumericUtils.bgAdd(baseIvaGralValue, baseIvaZfnValue,
                baseIvaCeroValue, baseIvaExentoValue);
        BigDecimal netIvaAmount = NumericUtils.bgDel(grossIvaAmount, descIvaGralValue,
                descIvaZfnValue, descIvaCeroValue, descIvaExentoValue);

        if (NumericUtils.lt(baseIsrValue, netIvaAmount)) {
            throw new RuntimeException("La base para ISR es menor que la suma de las bases de IVA menos sus descuentos");
        }

        if (NumericUtils.gt(baseIsrValue, netIvaAmount)) {
            int response = JOptionPane.showConfirmDialog(this,
                    "La base para ISR es mayor que la base para IVA, \u00bfContinuar?",
                    "Confirmaci\u00f3n", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

            // Any answer other than OK (0), including closing the prompt, aborts the save.
            if (response != 0) {
                setSaveAborted(true);
                return;
            }
        }
        BigDecimal iva16Value = NumericUtils.safeBg((BigDecimal) ivaTasa16Monto.getValue());
        BigDecimal iva8Value = NumericUtils.safeBg((BigDecimal) ivaTasa8Monto.getValue());

        // A checked rate must carry a positive tax amount.
        if (iva16Check.isSelected() && NumericUtils.lteZero(iva16Value)) {
            throw new RuntimeException("El IVA a la tasa 16% est\u00e1 marcado pero no existe cantidad");
        }
        if (iva8Check.isSelected() && NumericUtils.lteZero(iva8Value)) {
            throw new RuntimeException("El IVA a la tasa 8% est\u00e1 marcado pero no existe cantidad");
        }
        // The tax split is stored as JSON nested under the key "0". The tax amount is stored under
        // the key built by CurrencyUtils.taxKey, which is the same key loadCobro looks for.
        JSONObject taxInfo = new JSONObject();
        taxInfo.put("imp", baseIsrValue);
        ExtraJsonParser.putAmount(taxInfo, "base_iva_gral", baseIvaGralValue);
        ExtraJsonParser.putAmount(taxInfo, "base_iva_zfn", baseIvaZfnValue);
        ExtraJsonParser.putAmount(taxInfo, "base_iva_cero", baseIvaCeroValue);
        ExtraJsonParser.putAmount(taxInfo, "base_iva_exento", baseIvaExentoValue);
        ExtraJsonParser.putAmount(taxInfo, "desc_iva_gral", descIvaGralValue);
        ExtraJsonParser.putAmount(taxInfo, "desc_iva_zfn", descIvaZfnValue);
        ExtraJsonParser.putAmount(taxInfo, "desc_iva_cero", descIvaCeroValue);
        ExtraJsonParser.putAmount(taxInfo, "desc_iva_exento", descIvaExentoValue);

        if (iva16Check.isSelected()) {
            taxInfo.put(CurrencyUtils.taxKey("Traslado", "IVA", MonthNames.IVA_16_TASA), iva16Value);
        }
        if (iva8Check.isSelected()) {
            taxInfo.put(CurrencyUtils.taxKey("Traslado", "IVA", MonthNames.IVA_8_TASA), iva8Value);
        }
        JSONObject extraContainer = new JSONObject();
        extraContainer.put("0", taxInfo);
        CobroRealizadoDto cobroEntity = new CobroRealizadoDto();
        // Several values are fixed rather than read from the form: no exchange rate, issuing
        // account 0 and no extra data. The MXN amount is the same as the total, since the currency
        // field is read-only.
        cobroEntity.setId(cobroId);
        cobroEntity.setClienteId(client != null ? client.getId() : 0);
        cobroEntity.setConcepto(conceptValue);
        cobroEntity.setAplicaPara(aplicableForValue);
        cobroEntity.setAcumulable(accumulableValue);
        cobroEntity.setFechaPago(paymentDate);
        cobroEntity.setFormaPago(paymentMethod);
        cobroEntity.setMoneda(currencyCode);
        cobroEntity.setTipoCambio(null);
        cobroEntity.setNumeroOperacion(StringUtils.trimToEmpty(numeroOperacion.getText()));
        cobroEntity.setMonto(totalAmount);
        cobroEntity.setCuentaEmisorId(0);
        cobroEntity.setCuentaReceptorId(accountItem != null ? accountItem.getId() : 0);
        cobroEntity.setExtra(null);
        cobroEntity.setComentarios(StringUtils.stripToNull(comentarios.getText()));
        cobroEntity.setMontoMxn(totalAmount);
        cobroEntity.setImpuestosMxn(extraContainer.toString());

        // New cobros go through activateCobro, and the returned id is kept so getCobroId reports
        // it. Existing ids go through cancelCobro.
        if (cobroEntity.getId() == 0) {
            cobroId = repository.activateCobro(cobroEntity);
        } else {
            repository.cancelCobro(cobroEntity);
        }
    }

    /**
     * Opens the client editor on a blank persona marked as a client and not as a supplier. If the
     * editor reports success, the saved persona is reloaded by its id, appended to the chooser's
     * items and selected.
     */
    final void nuevoCliente() {
        PersonaDto newClient = new PersonaDto();
        newClient.setNombre("");
        newClient.setRfc("");
        newClient.setCurp("");
        newClient.setCliente(true);
        newClient.setNumeroCliente(null);
        newClient.setProveedor(false);
        newClient.setNumeroProveedor(null);
        newClient.setTipoProveedor(null);
        newClient.setTipoServicio(null);
        ClientEditorDialog clientDialog = new ClientEditorDialog(this, cobroService, facade, repository);
        clientDialog.setTitle("Cliente");
        clientDialog.setHeaderMessage("Rellene la informaci\u00f3n correspondiente");
        clientDialog.initComponents();
        // Must come after initComponents, because the RFC field it binds is only there once the
        // editor is built.
        bindRfcEnter(clientDialog);
        clientDialog.setHeaderTitle("Agregar Cliente");

        if (clientDialog.loadPersona(newClient)) {
            int clientId = clientDialog.getPersonaId();
            PersonaDto persisted = facade.findPersona(
                    FilterFactory.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(clientId))}));
            clienteSelector.getItems().add(persisted);
            clienteSelector.select(persisted);
        }
    }

    /**
     * Binds Enter, while the editor's RFC field has focus, to a CheckRfcAction that gets both this
     * dialog and the editor.
     */
    private void bindRfcEnter(ClientEditorDialog dialog) {
        KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");
        dialog.getRfcField().getInputMap(JComponent.WHEN_FOCUSED).put(enterKey, "checkRfc");
        dialog.getRfcField().getActionMap().put("checkRfc", new CheckRfcAction(this, dialog));
    }

    /**
     * Opens the bank account dialog for a new account with an empty first list and the tax
     * regimes. On success it reloads the account by id, appends it with a "bank/account" label and
     * selects the new last entry.
     */
    final void nuevaCuenta() {
        List taxRegimes = cobroService.getRegimenesFiscales();
        BankAccountDialog dialog = new BankAccountDialog(this, cobroService, repository,
                Collections.EMPTY_LIST, taxRegimes);
        dialog.setHeaderTitle("Agregar Cuenta del Contribuyente");

        if (dialog.openForAccount(new CuentaBancariaDto(), false)) {
            int accountId = dialog.getAccountId();
            CuentaBancariaDto added = facade.findCuentaBancaria(FilterBuilder.filterById(accountId));
            cuentaReceptora.addItem(new NamedObject(added.getId(),
                    added.getBancoNombre() + "/" + added.getCuenta(), added));
            cuentaReceptora.setSelectedIndex(cuentaReceptora.getItemCount() - 1);
        }
    }

    /**
     * Edits the account behind the current combo entry. It returns at once when that entry carries
     * no account object; the blank first entry is built without one.
     */
    final void editarCuenta() {
        CuentaBancariaDto account = (CuentaBancariaDto) ((NamedObject)
                cuentaReceptora.getSelectedItem()).getObject();

        if (account == null) {
            return;
        }
        List taxRegimes = cobroService.getRegimenesFiscales();
        BankAccountDialog dialog = new BankAccountDialog(this, cobroService, repository,
                Collections.EMPTY_LIST, taxRegimes);
        dialog.setHeaderTitle("Modificar Cuenta del Contribuyente");

        if (dialog.openForAccount(account, false)) {
            CuentaBancariaDto updated = facade.findCuentaBancaria(FilterBuilder.filterById(account.getId()));
            NamedObject replacement = new NamedObject(updated.getId(),
                    updated.getBancoNombre() + "/" + updated.getCuenta(), updated);
            // Replaces the entry at the same index and reselects it, so the refreshed bank name
            // and account number show in the label while the selection stays where it was.
            int index = cuentaReceptora.getSelectedIndex();
            cuentaReceptora.removeItemAt(index);
            cuentaReceptora.insertItemAt(replacement, index);
            cuentaReceptora.setSelectedIndex(index);
        }
    }
}
