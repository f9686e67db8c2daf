/*
 * Captures or edits a payment received without a supporting document: client, concept, date,
 * payment form, amount, receiving account, and a breakdown of ISR and IVA bases and discounts in
 * pesos. createContent builds the form and presets which IVA mode is editable from two catalog-key
 * lookups. loadCobro then fills the fields from a CobroRealizadoDto, wires the change listeners
 * and shows the dialog. While the dialog is open, amount edits go through recalculateTaxes, ISR
 * discount edits through recalculateIsrBase, and clicks on the three IVA boxes through
 * onTaxCheckChanged. onConfirm validates the form, packs the tax fields into JSON under key "0"
 * and hands the record to cobroService.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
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
 * Form state lives in the fields below, and createContent assigns every widget field, so no widget
 * may be used before the form content is created.
 */
public class PaymentCaptureDialog5 extends FormDialog {

    /**
     * contactService supplies active currencies and is passed to the sub-dialogs. dataService runs
     * the catalog, client and bank-account lookups. cobroService receives the saved record.
     */
    DataAccess contactService;
    CatalogoDao dataService;
    RecordService cobroService;
    String empresaId;
    /**
     * Entries for the Aplica Para combo, added after a leading blank item; together with
     * empresaId, the chosen entry decides the Acumulable Por options.
     */
    List<String> aplicaOpciones;

    AutoCompletePanel<PersonaDto> clienteSelector;
    JTextField conceptoField;
    JComboBox aplicaParaCombo;
    JComboBox acumulableCombo;
    JXDatePicker fechaPagoPicker;
    JComboBox formaPagoCombo;
    JTextField monedaField;
    JTextField tipoCambioField;
    BigDecimalTextField totalField;
    JTextField operacionField;
    JComboBox cuentaCombo;
    JTextField comentariosField;
    JSONObject impuestosJson;

    /**
     * Tax breakdown fields, all in pesos. Each IVA bucket has a base field and a discount (desc)
     * field. The general, ZFN and ZFS pairs start read-only and become editable only through the
     * preset mode, loadCobro or their checkbox.
     */
    BigDecimalTextField isrBaseField;
    BigDecimalTextField isrDescField;
    BigDecimalTextField baseIvaGeneralField;
    BigDecimalTextField baseIvaZfnField;
    BigDecimalTextField baseIvaZfsField;
    BigDecimalTextField baseIva0Field;
    BigDecimalTextField baseExentoField;
    BigDecimalTextField baseNoObjetoField;
    BigDecimalTextField descIvaGeneralField;
    BigDecimalTextField descIvaZfnField;
    BigDecimalTextField descIvaZfsField;
    BigDecimalTextField descIva0Field;
    BigDecimalTextField descExentoField;
    BigDecimalTextField descNoObjetoField;
    /**
     * Computed IVA amounts, both shown read-only; ivaTasa8Field serves both the ZFN box and the
     * ZFS box.
     */
    BigDecimalTextField ivaTasa16Field;
    BigDecimalTextField ivaTasa8Field;
    /**
     * Rate selectors. Every recalculation tests them in the order 16, ZFN, ZFS, so the first
     * ticked box decides which bucket is written.
     */
    JCheckBox checkIva16;
    JCheckBox checkIvaZfn;
    JCheckBox checkIvaZfs;

    /**
     * Id of the record being edited. Zero marks a new record, and onConfirm replaces it with the
     * id returned by insertCobro.
     */
    int cobroId;

    /**
     * Only stores the collaborators and sets the titles; no widget exists yet.
     */
    public PaymentCaptureDialog5(Window parent, DataAccess contactService, CatalogoDao dataService, RecordService cobroService,
                                 String empresaId, List<String> aplicaOpciones) {
        super(parent);

        this.contactService = contactService;
        this.dataService = dataService;
        this.cobroService = cobroService;
        this.empresaId = empresaId;
        this.aplicaOpciones = aplicaOpciones;

        setTitle("Capturar Cobro");
        setFormTitle("Nuevo Cobro Sin Documento de Soporte");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }

    @Override
    protected JComponent createContent() {
        // Two catalog-key checks choose the IVA mode preset further down; if both are true,
        // esGeneral takes precedence.
        var esFronteriza = dataService.existePorClave("__325__");
        var esGeneral = dataService.existePorClave("__320__");

        // Clients are personas flagged cliente, sorted by name; bank accounts are those with no
        // persona_id, sorted by cuenta.
        var clientes = dataService.findPersonas(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.cliente", Boolean.TRUE)}),
                CollectionUtils.toList(new Order[]{Order.asc("e.nombre")}), -1, -1);
        var bancos = dataService.findCuentasBancarias(CollectionUtils.toList(new Filter[]{FilterFactory.isNull("e.persona_id")}),
                CollectionUtils.toList(new Order[]{Order.asc("e.cuenta")}), -1, -1);

        // The selector lists the loaded clients with an RFC column and a name column.
        this.clienteSelector = new AutoCompletePanel<PersonaDto>(PersonaDto.class, clientes, new PojoColumn[]{
                new DefaultPojoColumn("rfc", "RFC").setSize("100"),
                new DefaultPojoColumn("nombre", "Nombre").setSize("500")
        }, new PersonaNameTextProvider(this));

        conceptoField = GuiUtils.createTextField();
        aplicaParaCombo = GuiUtils.createAutocompletionComboBox();
        acumulableCombo = GuiUtils.createAutocompletionComboBox();
        fechaPagoPicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        formaPagoCombo = GuiUtils.createComboBox();
        monedaField = GuiUtils.createTextField();
        tipoCambioField = GuiUtils.createTextField();
        totalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        operacionField = GuiUtils.createTextField();
        cuentaCombo = GuiUtils.createComboBox();
        comentariosField = GuiUtils.createTextField();

        // A leading blank entry means no Aplica Para is chosen; loadAcumulableOptions strips it to
        // null and leaves Acumulable Por with only its own blank entry.
        aplicaParaCombo.addItem("");

        for (var op : aplicaOpciones) {
            aplicaParaCombo.addItem(op);
        }

        aplicaParaCombo.setSelectedIndex(0);

        // Each payment form is added as the value returned by DescriptionCatalog.toKey. loadCobro
        // selects by the stored value and falls back to index 0 when that value is not among these
        // items.
        PaymentFormCatalog.listPaymentForms().forEach((s) -> formaPagoCombo.addItem(DescriptionCatalog.toKey(s)));

        new ComboBoxAutoCompletion(formaPagoCombo);

        // Placeholder with id 0 for "no account". onConfirm saves id 0 when it is selected, and
        // loadCobro leaves it selected when the stored receiver id is not positive.
        cuentaCombo.addItem(new NamedObject(0, ""));

        for (CuentaBancariaDto b : bancos) {
            // The label is "bank/account", and the DTO is kept in the item so editCuenta can
            // retrieve it later.
            cuentaCombo.addItem(new NamedObject(b.getId(), (b.getBancoNombre() + "/" + b.getCuenta()), b));
        }

        JPanel clientePanel = new JPanel(new MigLayout("insets 0", "[grow]2[]"));
        clientePanel.add(clienteSelector, "growx");
        clientePanel.add(GuiUtils.createButton(new AddClienteAction(this)));

        JPanel cuentaPanel = new JPanel(new MigLayout("insets 0", "[grow]2[]2[]"));
        cuentaPanel.add(cuentaCombo, "growx");
        cuentaPanel.add(GuiUtils.createButton(new AddTargetAccountButtonAction(this)));
        cuentaPanel.add(GuiUtils.createButton(new EditDestinationAccountAction(this)));

        isrBaseField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        isrDescField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseIvaGeneralField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseIvaZfnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseIvaZfsField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        baseIva0Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseExentoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseNoObjetoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descIvaGeneralField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descIvaZfnField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descIvaZfsField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

        descIva0Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descExentoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        descNoObjetoField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        ivaTasa16Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        ivaTasa8Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        checkIva16 = GuiUtils.createCheckBox("IVA 16");
        checkIvaZfn = GuiUtils.createCheckBox("ZFN");
        checkIvaZfs = GuiUtils.createCheckBox("ZFS");

        checkIva16.setToolTipText("IVA al 16% Tasa General");
        checkIvaZfn.setToolTipText("IVA al 8% Zona Fronteriza Norte");
        checkIvaZfs.setToolTipText("IVA al 8% Zona Fronteriza Sur");

        // Four-column grid with bases on the left and discounts on the right, one row per IVA
        // bucket. The general, ZFN and ZFS fields are made read-only here and unlocked later by
        // the mode or by a checkbox.
        JPanel isrPanel = new JPanel(new MigLayout("insets 8 10 0 10", "[]3[100!]20[]3[100!]"));
        isrPanel.setBorder(BorderFactory.createTitledBorder("Proporcione la Distribución de Impuestos en Pesos Mexicanos"));
        isrPanel.add(GuiUtils.createBoldLabel("Base para ISR"), "al r");
        isrPanel.add(isrBaseField, "growx");
        isrPanel.add(GuiUtils.createBoldLabel("Desc para ISR"), "al r");
        isrPanel.add(isrDescField, "growx, wrap");
        isrPanel.add(GuiUtils.createBoldLabel("Base IVA Gral"), "al r");
        isrPanel.add(GuiUtils.setReadOnly(baseIvaGeneralField), "growx");
        isrPanel.add(GuiUtils.createBoldLabel("Desc IVA Gral"), "al r");
        isrPanel.add(GuiUtils.setReadOnly(descIvaGeneralField), "growx, wrap");
        isrPanel.add(GuiUtils.createBoldLabel("Base IVA ZFN"), "al r");
        isrPanel.add(GuiUtils.setReadOnly(baseIvaZfnField), "growx");
        isrPanel.add(GuiUtils.createBoldLabel("Desc IVA ZFN"), "al r");
        isrPanel.add(GuiUtils.setReadOnly(descIvaZfnField), "growx, wrap");
        isrPanel.add(GuiUtils.createBoldLabel("Base IVA ZFS"), "al r");
        isrPanel.add(GuiUtils.setReadOnly(baseIvaZfsField), "growx");
        isrPanel.add(GuiUtils.createBoldLabel("Desc IVA ZFS"), "al r");
        isrPanel.add(GuiUtils.setReadOnly(descIvaZfsField), "growx, wrap");
        isrPanel.add(GuiUtils.createBoldLabel("Base IVA 0%"), "al r");
        isrPanel.add(baseIva0Field, "growx");
        isrPanel.add(GuiUtils.createBoldLabel("Desc IVA 0%"), "al r");
        isrPanel.add(descIva0Field, "growx, wrap");
        isrPanel.add(GuiUtils.createBoldLabel("Base IVA Exento"), "al r");
        isrPanel.add(baseExentoField, "growx");
        isrPanel.add(GuiUtils.createBoldLabel("Desc IVA Exento"), "al r");
        isrPanel.add(descExentoField, "growx, wrap");
        isrPanel.add(GuiUtils.createBoldLabel("Base No Objeto"), "al r");
        isrPanel.add(baseNoObjetoField, "growx");
        isrPanel.add(GuiUtils.createBoldLabel("Desc No Objeto"), "al r");
        isrPanel.add(descNoObjetoField, "growx, wrap");
        isrPanel.add(checkIva16, "al r");
        isrPanel.add(GuiUtils.setReadOnly(ivaTasa16Field), "growx");

        // The two 8% boxes share one cell under an "IVA 8" label, since both feed the single
        // ivaTasa8Field.
        JPanel p = new JPanel(new MigLayout("insets 0", "[]15[]5[]"));
        p.add(GuiUtils.createSimpleLabel("IVA 8"));
        p.add(checkIvaZfn);
        p.add(checkIvaZfs);
        isrPanel.add(p, "growx");

        isrPanel.add(GuiUtils.setReadOnly(ivaTasa8Field), "growx");

        // Ten plain rows hold the header fields. The eleventh row, [fill,grow], gives the tax
        // panel the spare height, and the last row, after a 15-pixel gap, holds the accept/cancel
        // buttons.
        JPanel panel = new JPanel(new net.miginfocom.swing.MigLayout("insets 10", "[]5[120!]10[]5[120!]", "[][][][][][][][][][][fill,grow]15[]"));

        panel.add(GuiUtils.createSimpleLabel("Cliente"), "right");
        panel.add(clientePanel, "span 3, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        panel.add(conceptoField, "span 3, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
        panel.add(aplicaParaCombo, "span 2, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Acumulable Por"), "right");
        panel.add(acumulableCombo, "span 3, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
        panel.add(fechaPagoPicker, "growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        panel.add(formaPagoCombo, "span 3, growx, wrap");
        panel.add(GuiUtils.createBoldLabel("Moneda (*)"), "right");
        panel.add(GuiUtils.setReadOnly(monedaField), "growx");
        panel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        panel.add(GuiUtils.setReadOnly(tipoCambioField), "growx, wrap");

        panel.add(GuiUtils.createBoldLabel("Total Cobrado"), "right");
        panel.add(totalField, "growx");
        panel.add(GuiUtils.createSimpleLabel("No. de Operación"), "right");
        panel.add(operacionField, "growx, wrap");

        panel.add(GuiUtils.createSimpleLabel("Cuenta Receptora"), "right");
        panel.add(cuentaPanel, "span, growx, wrap");
        panel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        panel.add(comentariosField, "span, growx, wrap 15");

        panel.add(isrPanel, "span, grow, wrap");
        panel.add(this.createAcceptCancelPanel(), "span, center");

        addWindowListener(new WindowActivationRefresher(this));

        // Enter moves focus to the next field
        bindEnterNavigation(this.clienteSelector.getSearchField(), conceptoField);
        bindEnterNavigation(conceptoField, aplicaParaCombo);
        // For the combos and the date picker, the binding goes on their editor component, where
        // typed keys arrive, rather than on the outer widget.
        bindEnterNavigation((JComponent) aplicaParaCombo.getEditor().getEditorComponent(), acumulableCombo);
        bindEnterNavigation((JComponent) acumulableCombo.getEditor().getEditorComponent(), fechaPagoPicker);
        bindEnterNavigation(fechaPagoPicker.getEditor(), formaPagoCombo);
        bindEnterNavigation((JComponent) formaPagoCombo.getEditor().getEditorComponent(), totalField);
        bindEnterNavigation(totalField, operacionField);
        bindEnterNavigation(operacionField, cuentaCombo);
        bindEnterNavigation(cuentaCombo, comentariosField);
        bindEnterNavigation(comentariosField, isrBaseField);
        bindEnterNavigation(isrBaseField, isrDescField);
        bindEnterNavigation(isrDescField, baseIvaGeneralField);
        bindEnterNavigation(baseIvaGeneralField, descIvaGeneralField);
        bindEnterNavigation(descIvaGeneralField, baseIvaZfnField);
        bindEnterNavigation(baseIvaZfnField, descIvaZfnField);
        bindEnterNavigation(descIvaZfnField, baseIvaZfsField);
        bindEnterNavigation(baseIvaZfsField, descIvaZfsField);
        bindEnterNavigation(descIvaZfsField, baseIva0Field);
        bindEnterNavigation(baseIva0Field, descIva0Field);
        bindEnterNavigation(descIva0Field, baseExentoField);
        bindEnterNavigation(baseExentoField, descExentoField);
        bindEnterNavigation(descExentoField, ivaTasa16Field);
        bindEnterNavigation(ivaTasa16Field, ivaTasa8Field);
        // The chain ends on the accept button, so Enter from the 8% IVA amount moves focus to it.
        bindEnterNavigation(ivaTasa8Field, getAcceptButton());

        // Presets the IVA mode. In general mode only the 16% pair is editable and both 8% boxes
        // are disabled. In fronteriza mode both 8% pairs are editable and both boxes are ticked;
        // since recalculations test ZFN before ZFS, the ZFN fields are the ones written. With
        // neither key set, all three boxes stay enabled and unticked. loadCobro overrides this
        // preset whenever a saved breakdown exists.
        if (esGeneral) {
            baseIvaGeneralField.setEditable(true);
            descIvaGeneralField.setEditable(true);
            checkIva16.setSelected(true);
            checkIvaZfn.setEnabled(false);
            checkIvaZfs.setEnabled(false);
        } else if (esFronteriza) {
            baseIvaZfnField.setEditable(true);
            descIvaZfnField.setEditable(true);
            baseIvaZfsField.setEditable(true);
            descIvaZfsField.setEditable(true);
            checkIvaZfn.setSelected(true);
            checkIvaZfs.setSelected(true);
            checkIva16.setEnabled(false);
        }

        // A single listener instance is shared by the six IVA base and discount fields that a mode
        // or checkbox can unlock.
        RefreshKeyListener rk = new RefreshKeyListener(this);
        baseIvaGeneralField.addKeyListener(rk);
        baseIvaZfnField.addKeyListener(rk);
        baseIvaZfsField.addKeyListener(rk);
        descIvaGeneralField.addKeyListener(rk);
        descIvaZfnField.addKeyListener(rk);
        descIvaZfsField.addKeyListener(rk);

        return panel;
    }

    /**
     * Rebuilds Acumulable Por from the current Aplica Para choice. The list is cleared and always
     * restarts with a blank entry. A blank or whitespace choice stops there; otherwise TaxUtils
     * adds the options for empresaId and that choice. Any earlier selection is lost, so loadCobro
     * reselects the stored value after calling this.
     */
    private void loadAcumulableOptions() {
        acumulableCombo.removeAllItems();
        acumulableCombo.addItem("");
        var s = StringUtils.stripToNull((String) aplicaParaCombo.getSelectedItem());

        if (s != null) {
            TaxUtils.fillIncomeTypeItems(empresaId, s, acumulableCombo);
        }
    }

    /**
     * Splits the total into base and IVA using the first ticked rate box. The base is total / (1 +
     * rate), rounded to two decimals, and the IVA is base * rate, rounded again. For example, if
     * sixteenPercent is 0.16, a total of 116.00 gives base 100.00 and IVA 16.00, and a total of
     * 1000.00 gives 862.07 and 137.93. The ISR discount is reset to zero first, because the new
     * base is computed without one.
     */
    private void recalculateTaxes() {
        var t = CfdiReportUtils.readFieldAmount(totalField);

        isrDescField.setValue(NumericUtils.ZERO);

        if (checkIva16.isSelected()) {
            // The same base goes to ISR and to the general IVA bucket, while the 0%, exempt and
            // no-objeto buckets and the general discount are zeroed.
            var b = CfdiReportUtils.round2(NumericUtils.bgDivide(t, NumericUtils.bgAdd(CatalogConstants.sixteenPercent, NumericUtils.ONE)));

            isrBaseField.setValue(b);
            baseIvaGeneralField.setValue(b);
            baseIva0Field.setValue(NumericUtils.ZERO);
            baseExentoField.setValue(NumericUtils.ZERO);
            baseNoObjetoField.setValue(NumericUtils.ZERO);
            descIvaGeneralField.setValue(NumericUtils.ZERO);
            descIva0Field.setValue(NumericUtils.ZERO);
            descExentoField.setValue(NumericUtils.ZERO);
            descNoObjetoField.setValue(NumericUtils.ZERO);

            var i = CfdiReportUtils.round2(NumericUtils.bgMuliply(b, CatalogConstants.sixteenPercent));

            ivaTasa16Field.setValue(i);
        } else if (checkIvaZfn.isSelected()) {
            // Same split at the eight-percent rate, written to the ZFN bucket and to
            // ivaTasa8Field.
            var b = CfdiReportUtils.round2(NumericUtils.bgDivide(t, NumericUtils.bgAdd(CatalogConstants.eightPercent, NumericUtils.ONE)));

            isrBaseField.setValue(b);
            baseIvaZfnField.setValue(b);
            baseIva0Field.setValue(NumericUtils.ZERO);
            baseExentoField.setValue(NumericUtils.ZERO);
            baseNoObjetoField.setValue(NumericUtils.ZERO);
            descIvaZfnField.setValue(NumericUtils.ZERO);
            descIva0Field.setValue(NumericUtils.ZERO);
            descExentoField.setValue(NumericUtils.ZERO);
            descNoObjetoField.setValue(NumericUtils.ZERO);

            var i = CfdiReportUtils.round2(NumericUtils.bgMuliply(b, CatalogConstants.eightPercent));
            ivaTasa8Field.setValue(i);
        } else if (checkIvaZfs.isSelected()) {
            // Reached only when neither 16 nor ZFN is ticked; writes to the ZFS bucket and to
            // ivaTasa8Field.
            var b = CfdiReportUtils.round2(NumericUtils.bgDivide(t, NumericUtils.bgAdd(CatalogConstants.eightPercent, NumericUtils.ONE)));

            isrBaseField.setValue(b);
            baseIvaZfsField.setValue(b);
            baseIva0Field.setValue(NumericUtils.ZERO);
            baseExentoField.setValue(NumericUtils.ZERO);
            baseNoObjetoField.setValue(NumericUtils.ZERO);
            descIvaZfsField.setValue(NumericUtils.ZERO);
            descIva0Field.setValue(NumericUtils.ZERO);
            descExentoField.setValue(NumericUtils.ZERO);
            descNoObjetoField.setValue(NumericUtils.ZERO);

            var i = CfdiReportUtils.round2(NumericUtils.bgMuliply(b, CatalogConstants.eightPercent));
            ivaTasa8Field.setValue(i);
        } else {
            isrBaseField.setValue(t);
            baseExentoField.setValue(t);
        }
    }

    /**
     * Recomputes the ISR base after the ISR discount changes: the total minus both IVA amounts,
     * plus the discount. For example, total 1000.00, IVA16 137.93, IVA8 0 and discount 50.00 give
     * 912.07. The same base and discount are copied into the bucket of the first ticked rate box.
     * The IVA amount itself is not recomputed here.
     */
    private void recalculateIsrBase() {
        var desc = CfdiReportUtils.readFieldAmount(isrDescField);
        var b = NumericUtils.bgDel(CfdiReportUtils.readFieldAmount(totalField), CfdiReportUtils.readFieldAmount(ivaTasa16Field), CfdiReportUtils.readFieldAmount(ivaTasa8Field));
        b = NumericUtils.bgAdd(b, desc);

        isrBaseField.setValue(b);

        if (checkIva16.isSelected()) {
            baseIvaGeneralField.setValue(b);
            descIvaGeneralField.setValue(desc);
        } else if (checkIvaZfn.isSelected()) {
            baseIvaZfnField.setValue(b);
            descIvaZfnField.setValue(desc);
        } else if (checkIvaZfs.isSelected()) {
            baseIvaZfsField.setValue(b);
            descIvaZfsField.setValue(desc);
        }
    }

    /**
     * Recomputes the IVA amount as (base - discount) * rate, rounded to two decimals. With 16
     * ticked it uses the general pair, ivaTasa16Field and the sixteen-percent rate. Otherwise it
     * uses the ZFN pair if ZFN is ticked, or else the ZFS pair, both at the eight-percent rate
     * into ivaTasa8Field. For example, at 0.16, base 912.07 and discount 50.00 give 862.07 * 0.16
     * = 137.93.
     */
    final void computeIvaAmount() {
        var iva16 = checkIva16.isSelected();
        var ivaFront = checkIvaZfn.isSelected();
        var bi = iva16 ? baseIvaGeneralField : ivaFront ? baseIvaZfnField : baseIvaZfsField;
        var bd = iva16 ? descIvaGeneralField : ivaFront ? descIvaZfnField : descIvaZfsField;
        var bb = iva16 ? ivaTasa16Field : ivaTasa8Field;
        var tasa = iva16 ? CatalogConstants.sixteenPercent : CatalogConstants.eightPercent;
        var b = NumericUtils.bgDel(NumericUtils.safeBg(bi.getValue()), NumericUtils.safeBg(bd.getValue()));
        var iva = CfdiReportUtils.round2(NumericUtils.bgMuliply(b, tasa));
        bb.setValue(iva);
    }

    /**
     * Handles a click on one of the three rate boxes. Ticking a box unlocks its base/discount pair
     * and disables the other two boxes. Unticking zeroes the pair and the matching IVA amount,
     * locks the pair again and re-enables the other boxes. Either way, recalculateTaxes then
     * redistributes the current total.
     */
    private void onTaxCheckChanged(JCheckBox source) {
        var iva16 = source == checkIva16;
        var ivaFront = source == checkIvaZfn;

        // Same mapping as computeIvaAmount: 16 maps to the general pair, ZFN to its own pair, and
        // anything else to ZFS; both 8% boxes share ivaTasa8Field.
        var bi = iva16 ? baseIvaGeneralField : ivaFront ? baseIvaZfnField : baseIvaZfsField;
        var bd = iva16 ? descIvaGeneralField : ivaFront ? descIvaZfnField : descIvaZfsField;
        var bb = iva16 ? ivaTasa16Field : ivaTasa8Field;
        JCheckBox other0, other1;

        if (iva16) {
            other0 = checkIvaZfn;
            other1 = checkIvaZfs;
        } else if (ivaFront) {
            other0 = checkIva16;
            other1 = checkIvaZfs;
        } else {
            other0 = checkIva16;
            other1 = checkIvaZfn;
        }

        if (source.isSelected()) {
            bi.setEditable(true);
            bd.setEditable(true);
            other0.setEnabled(false);
            other1.setEnabled(false);
        } else {
            bi.setValue(NumericUtils.ZERO);
            bd.setValue(NumericUtils.ZERO);
            bb.setValue(NumericUtils.ZERO);
            bi.setEditable(false);
            bd.setEditable(false);
            other0.setEnabled(true);
            other1.setEnabled(true);
        }

        recalculateTaxes();
    }

    final void focusClient() {
        var clientField = clienteSelector.getSearchField();
        clientField.requestFocus();
    }

    /**
     * Fills the form from a CobroRealizadoDto, wires the change listeners and returns whatever
     * showDialog returns. Listeners are registered only after every value is set, so loading
     * cannot trigger a recalculation or wipe the Acumulable list. Calling this twice would
     * register every listener twice.
     */
    public boolean loadCobro(CobroRealizadoDto cobro) {
        this.buildLayout();
        this.cobroId = cobro.getId();

        // An id of zero or less means no client. Otherwise the selector's list is scanned by id,
        // and nothing is selected if no item matches.
        if (cobro.getClienteId() > 0) {
            for (var c : clienteSelector.getItems()) {
                if (c.getId() == cobro.getClienteId()) {
                    clienteSelector.select(c);
                    break;
                }
            }
        }

        conceptoField.setText(cobro.getConcepto());
        // Aplica Para is set before the Acumulable options are rebuilt, because those options
        // depend on it; the stored acumulable is then picked from the fresh list.
        aplicaParaCombo.setSelectedItem(cobro.getAplicaPara());
        loadAcumulableOptions();
        acumulableCombo.setSelectedItem(cobro.getAcumulable());
        fechaPagoPicker.setDate(cobro.getFechaPago());
        formaPagoCombo.setSelectedItem(cobro.getFormaPago());

        // A stored payment form that is not among the combo items leaves no selection, so the
        // first form is chosen instead.
        if (formaPagoCombo.getSelectedIndex() == -1) {
            formaPagoCombo.setSelectedIndex(0);
        }

        monedaField.setText(cobro.getMoneda());
        // The exchange rate is always cleared; onConfirm saves it as null and copies monto into
        // montoMxn.
        tipoCambioField.setText(null);
        totalField.setValue(cobro.getMonto());
        operacionField.setText(cobro.getNumeroOperacion());

        // Only positive ids are searched. The scan includes the placeholder, whose id is 0, and
        // stops at the first match.
        if (cobro.getCuentaReceptorId() > 0) {
            for (int i = 0; i < cuentaCombo.getItemCount(); i++) {
                var b = (NamedObject) cuentaCombo.getItemAt(i);

                if (cobro.getCuentaReceptorId() == b.getId()) {
                    cuentaCombo.setSelectedIndex(i);
                    break;
                }
            }
        }

        comentariosField.setText(cobro.getComentarios());

        // The breakdown is restored only when impuestosMxn is present; otherwise the fields and
        // the mode preset by createContent stay as they are. onConfirm nests the data under key
        // "0", but a flat object without that key is also read as is.
        if (cobro.getImpuestosMxn() != null) {
            var raiz = new JSONObject(cobro.getImpuestosMxn());

            if (raiz.has("0")) {
                raiz = raiz.getJSONObject("0");
            }

            // imp is required: org.json's getBigDecimal throws JSONException when the key is
            // missing or not numeric. Every other key falls back to zero.
            isrBaseField.setValue(raiz.getBigDecimal("imp"));
            isrDescField.setValue(raiz.optBigDecimal("desc_imp", NumericUtils.ZERO));
            baseIvaGeneralField.setValue(raiz.optBigDecimal("base_iva_gral", NumericUtils.ZERO));
            baseIvaZfnField.setValue(raiz.optBigDecimal("base_iva_zfn", NumericUtils.ZERO));
            baseIvaZfsField.setValue(raiz.optBigDecimal("base_iva_zfs", NumericUtils.ZERO));
            baseIva0Field.setValue(raiz.optBigDecimal("base_iva_cero", NumericUtils.ZERO));
            baseExentoField.setValue(raiz.optBigDecimal("base_iva_exento", NumericUtils.ZERO));
            baseNoObjetoField.setValue(raiz.optBigDecimal("base_no_objeto", NumericUtils.ZERO));
            descIvaGeneralField.setValue(raiz.optBigDecimal("desc_iva_gral", NumericUtils.ZERO));
            descIvaZfnField.setValue(raiz.optBigDecimal("desc_iva_zfn", NumericUtils.ZERO));
            descIvaZfsField.setValue(raiz.optBigDecimal("desc_iva_zfs", NumericUtils.ZERO));
            descIva0Field.setValue(raiz.optBigDecimal("desc_iva_cero", NumericUtils.ZERO));
            descExentoField.setValue(raiz.optBigDecimal("desc_iva_exento", NumericUtils.ZERO));
            descNoObjetoField.setValue(raiz.optBigDecimal("desc_no_objeto", NumericUtils.ZERO));

            // The presence of a rate key decides the mode and overrides the createContent preset;
            // the keys are built with the same taxDisplayName calls that onConfirm uses when
            // saving.
            var t16 = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.sixteen);
            var t8 = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.eight);

            // A 16% amount was saved: only the general pair is unlocked and ticked, and both 8%
            // boxes are unticked and disabled.
            if (raiz.has(t16)) {
                baseIvaGeneralField.setEditable(true);
                descIvaGeneralField.setEditable(true);
                checkIva16.setSelected(true);
                checkIva16.setEnabled(true);
                ivaTasa16Field.setValue(raiz.getBigDecimal(t16));

                baseIvaZfnField.setEditable(false);
                descIvaZfnField.setEditable(false);
                baseIvaZfsField.setEditable(false);
                descIvaZfsField.setEditable(false);
                checkIvaZfn.setSelected(false);
                checkIvaZfn.setEnabled(false);
                checkIvaZfs.setSelected(false);
                checkIvaZfs.setEnabled(false);
            } else if (raiz.has(t8)) {
                // An 8% amount was saved: ZFN is chosen when its restored base is above zero,
                // otherwise ZFS. For example, base_iva_zfn 500 with base_iva_zfs 0 ticks ZFN,
                // while 0 with 500 ticks ZFS. Only the chosen box stays enabled, so the other
                // cannot be ticked until this one is cleared.
                var norte = NumericUtils.gtZero(CfdiReportUtils.readFieldAmount(baseIvaZfnField));
                baseIvaZfnField.setEditable(norte);
                descIvaZfnField.setEditable(norte);
                baseIvaZfsField.setEditable(!norte);
                descIvaZfsField.setEditable(!norte);
                checkIvaZfn.setSelected(norte);
                checkIvaZfn.setEnabled(norte);
                checkIvaZfs.setSelected(!norte);
                checkIvaZfs.setEnabled(!norte);
                ivaTasa8Field.setValue(raiz.getBigDecimal(t8));

                baseIvaGeneralField.setEditable(false);
                descIvaGeneralField.setEditable(false);
                checkIva16.setSelected(false);
                checkIva16.setEnabled(false);
            } else {
                baseIvaGeneralField.setEditable(false);
                descIvaGeneralField.setEditable(false);
                baseIvaZfnField.setEditable(false);
                descIvaZfnField.setEditable(false);
                baseIvaZfsField.setEditable(false);
                descIvaZfsField.setEditable(false);
                checkIva16.setSelected(false);
                checkIva16.setEnabled(true);
                checkIvaZfn.setSelected(false);
                checkIvaZfn.setEnabled(true);
                checkIvaZfs.setSelected(false);
                checkIvaZfs.setEnabled(true);
            }
        }

        aplicaParaCombo.addItemListener(e -> loadAcumulableOptions());
        // Total edits redistribute the whole breakdown, while ISR discount edits only recompute
        // the ISR base and the matching bucket.
        totalField.addUserInputListener(i -> recalculateTaxes());
        isrDescField.addUserInputListener(i -> recalculateIsrBase());
        checkIva16.addActionListener(e -> onTaxCheckChanged((JCheckBox) e.getSource()));
        checkIvaZfn.addActionListener(e -> onTaxCheckChanged((JCheckBox) e.getSource()));
        checkIvaZfs.addActionListener(e -> onTaxCheckChanged((JCheckBox) e.getSource()));

        return this.showDialog();
    }

    /**
     * Id of the edited record or, after a new record is inserted, the id returned by insertCobro.
     */
    public int getCobroId() {
        return cobroId;
    }

    /**
     * Validates the form, checks the tax breakdown, builds the JSON breakdown and passes the
     * record to cobroService. Missing required values throw RuntimeException with a Spanish
     * message. Cancelling the base-mismatch prompt sets keepOpen and returns without saving.
     */
    @Override
    public void onConfirm() {
        // The client is optional; a missing one is saved as id 0.
        var cliente = clienteSelector.getValue();
        var concepto = StringUtils.trimToNull(conceptoField.getText());

        if (concepto == null) {
            throw new RuntimeException("El concepto es requerido");
        }

        var aplicaPara = StringUtils.trimToNull((String) aplicaParaCombo.getSelectedItem());
        var acumulable = StringUtils.trimToNull((String) acumulableCombo.getSelectedItem());
        var fecha = fechaPagoPicker.getDate();

        if (fecha == null) {
            throw new RuntimeException("La fecha es requerida");
        }

        var forma = (String) formaPagoCombo.getSelectedItem();

        if (forma == null) {
            throw new RuntimeException("La forma de pago es requerida");
        }

        var moneda = monedaField.getText();
        var monto = NumericUtils.safeBg(totalField.getValue());

        // lteZero rejects zero and negative amounts.
        if (NumericUtils.lteZero(monto)) {
            throw new RuntimeException("El monto es requerido");
        }

        var cuenta = (NamedObject) cuentaCombo.getSelectedItem();
        var isrBase = CfdiReportUtils.readFieldAmount(isrBaseField);
        var isrDesc = CfdiReportUtils.readFieldAmount(isrDescField);
        var baseIvaGral = CfdiReportUtils.readFieldAmount(baseIvaGeneralField);
        var baseIvaZfn = CfdiReportUtils.readFieldAmount(baseIvaZfnField);
        var baseIvaZfs = CfdiReportUtils.readFieldAmount(baseIvaZfsField);
        var baseIva0 = CfdiReportUtils.readFieldAmount(baseIva0Field);
        var baseExento = CfdiReportUtils.readFieldAmount(baseExentoField);
        var baseNoObjeto = CfdiReportUtils.readFieldAmount(baseNoObjetoField);
        var descIvaGral = CfdiReportUtils.readFieldAmount(descIvaGeneralField);
        var descIvaZfn = CfdiReportUtils.readFieldAmount(descIvaZfnField);
        var descIvaZfs = CfdiReportUtils.readFieldAmount(descIvaZfsField);
        var descIva0 = CfdiReportUtils.readFieldAmount(descIva0Field);
        var descExento = CfdiReportUtils.readFieldAmount(descExentoField);
        var descNoObjeto = CfdiReportUtils.readFieldAmount(descNoObjetoField);

        // The net ISR base is compared with the sum of the six IVA net bases, each one base minus
        // discount. For example, ISR 1000 with discount 100 gives 900, and general IVA 1000 with
        // discount 100 plus all other buckets at zero also gives 900, so no prompt appears. A
        // difference only asks for confirmation; it does not block saving.
        var isrBaseNeta = NumericUtils.bgDel(isrBase, isrDesc);
        var ivaBaseNeta = NumericUtils.bgDel(baseIvaGral, descIvaGral);

        ivaBaseNeta = NumericUtils.bgAdd(ivaBaseNeta, NumericUtils.bgDel(baseIvaZfn, descIvaZfn));
        ivaBaseNeta = NumericUtils.bgAdd(ivaBaseNeta, NumericUtils.bgDel(baseIvaZfs, descIvaZfs));
        ivaBaseNeta = NumericUtils.bgAdd(ivaBaseNeta, NumericUtils.bgDel(baseIva0, descIva0));
        ivaBaseNeta = NumericUtils.bgAdd(ivaBaseNeta, NumericUtils.bgDel(baseExento, descExento));
        ivaBaseNeta = NumericUtils.bgAdd(ivaBaseNeta, NumericUtils.bgDel(baseNoObjeto, descNoObjeto));

        if (NumericUtils.ne(isrBaseNeta, ivaBaseNeta)) {
            var msg = "La base neta para ISR (" + FormatUtils.MillionFormat.format(isrBaseNeta) + ") es "
                    + "diferente que la suma de bases para IVA (" + FormatUtils.MillionFormat.format(ivaBaseNeta) + "), "
                    + "¿Continuar?";

            if (JOptionPane.showConfirmDialog(this, msg, "Confirmación", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                setKeepOpen(true);
                return;
            }
        }

        // Each ticked rate needs a positive amount; both 8% boxes are checked against the single
        // iva8 figure.
        var iva16 = NumericUtils.safeBg(ivaTasa16Field.getValue());
        var iva8 = NumericUtils.safeBg(ivaTasa8Field.getValue());

        if (checkIva16.isSelected() && NumericUtils.lteZero(iva16)) {
            throw new RuntimeException("El IVA a la tasa 16% está marcado pero no existe cantidad");
        }

        if (checkIvaZfn.isSelected() || checkIvaZfs.isSelected()) {
            if (NumericUtils.lteZero(iva8)) {
                throw new RuntimeException("El IVA a la tasa 8% está marcado pero no existe cantidad");
            }
        }

        // All fourteen base and discount values are saved even when zero. Rate amounts are added
        // only under the keys of ticked boxes, and loadCobro uses that to recover the mode.
        var raiz = new JSONObject();
        var impuestos = new JSONObject();

        impuestos.put("imp", isrBase);
        impuestos.put("desc_imp", isrDesc);
        impuestos.put("base_iva_gral", baseIvaGral);
        impuestos.put("base_iva_zfn", baseIvaZfn);
        impuestos.put("base_iva_zfs", baseIvaZfs);
        impuestos.put("base_iva_cero", baseIva0);
        impuestos.put("base_iva_exento", baseExento);
        impuestos.put("base_no_objeto", baseNoObjeto);
        impuestos.put("desc_iva_gral", descIvaGral);
        impuestos.put("desc_iva_zfn", descIvaZfn);
        impuestos.put("desc_iva_zfs", descIvaZfs);
        impuestos.put("desc_iva_cero", descIva0);
        impuestos.put("desc_iva_exento", descExento);
        impuestos.put("desc_no_objeto", descNoObjeto);

        if (checkIva16.isSelected()) {
            impuestos.put(CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.sixteen), iva16);
        }

        if (checkIvaZfn.isSelected() || checkIvaZfs.isSelected()) {
            impuestos.put(CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.eight), iva8);
        }

        // The breakdown sits under key "0" inside the root object; loadCobro unwraps it.
        raiz.put("0", impuestos);

        var cobro = new CobroRealizadoDto();

        // cobroId is 0 for a new record, and the branch below relies on that to choose
        // insertCobro.
        cobro.setId(cobroId);
        cobro.setClienteId(cliente != null ? cliente.getId() : 0);
        cobro.setConcepto(concepto);
        cobro.setAplicaPara(aplicaPara);
        cobro.setAcumulable(acumulable);
        cobro.setFechaPago(fecha);
        cobro.setFormaPago(forma);
        cobro.setMoneda(moneda);
        // No exchange rate, no issuing account and no extra data are recorded, and montoMxn is set
        // equal to monto.
        cobro.setTipoCambio(null);
        cobro.setNumeroOperacion(StringUtils.trimToEmpty(operacionField.getText()));
        cobro.setMonto(monto);
        cobro.setCuentaEmisorId(0);
        cobro.setCuentaReceptorId(cuenta != null ? cuenta.getId() : 0);
        cobro.setExtra(null);
        cobro.setComentarios(StringUtils.stripToNull(comentariosField.getText()));
        cobro.setMontoMxn(monto);
        cobro.setImpuestosMxn(raiz.toString());

        // The id returned by insertCobro replaces cobroId, so getCobroId reports it after the
        // dialog closes.
        if (cobro.getId() == 0) {
            cobroId = cobroService.insertCobro(cobro);
        } else {
            cobroService.cancelCobroRealizado(cobro);
        }
    }

    /**
     * Opens the client/supplier dialog on a blank persona flagged only as a client. If loadPerson
     * reports success, the saved persona is read back by the id the dialog returns, appended to
     * the selector's list and selected, so it can be used without reloading the form.
     */
    final void addClient() {
        var client = new PersonaDto();
        client.setNombre("");
        client.setRfc("");
        client.setCurp("");
        client.setCliente(true);
        client.setNumeroCliente(null);
        client.setProveedor(false);
        client.setNumeroProveedor(null);
        client.setTipoProveedor(null);
        client.setTipoServicio(null);

        var dialog = new ClientSupplierDialog(this, contactService, dataService, cobroService);
        dialog.setTitle("Cliente");
        dialog.setFormDescription("Rellene la información correspondiente");
        dialog.buildLayout();
        bindRfcShortcut(dialog);
        dialog.setFormTitle("Agregar Cliente");

        if (dialog.loadPerson(client, new ArrayList<>())) {
            var id = dialog.getPersonId();
            var persona = dataService.findPersona(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", id)}));

            clienteSelector.getItems().add(persona);
            clienteSelector.select(persona);
        }
    }

    /**
     * Maps Enter on the dialog's RFC field, while that field has focus, to RfcValidationAction2
     * under the action key checkRfc.
     */
    private void bindRfcShortcut(ClientSupplierDialog dialog) {
        KeyStroke keyStroke = KeyStroke.getKeyStroke("pressed ENTER");
        dialog.getRfcField().getInputMap(JTextField.WHEN_FOCUSED).put(keyStroke, "checkRfc");
        dialog.getRfcField().getActionMap().put("checkRfc", new RfcValidationAction2(this, dialog));
    }

    /**
     * Opens the bank-account dialog on an empty CuentaBancariaDto with the active currencies. On
     * success, the account is read back by its new id, appended with the same bank/account label
     * used in createContent, and selected as the last item.
     */
    final void addCuenta() {
        var monedas = contactService.listMonedasActivas();
        var dialog = BankAccountDialog.createSimple(this, contactService, dataService, cobroService, monedas);
        dialog.setFormTitle("Agregar Cuenta del Contribuyente");

        if (dialog.showForCuenta(new CuentaBancariaDto())) {
            var cuentaId = dialog.getCuentaBancariaId();
            var cuenta = dataService.findCuentaBancaria(FilterBuilders.byId(cuentaId));
            cuentaCombo.addItem(new NamedObject(cuenta.getId(), (cuenta.getBancoNombre() + "/" + cuenta.getCuenta()), cuenta));
            cuentaCombo.setSelectedIndex(cuentaCombo.getItemCount() - 1);
        }
    }

    /**
     * Opens the bank-account dialog on the DTO kept in the selected combo item. On success, the
     * account is read back by id, and its item is removed and reinserted at the same index with a
     * fresh label, then reselected so the selection stays in place.
     */
    final void editCuenta() {
        var cuenta = (CuentaBancariaDto) ((NamedObject) cuentaCombo.getSelectedItem()).getObject();
        var monedas = contactService.listMonedasActivas();
        var dialog = BankAccountDialog.createSimple(this, contactService, dataService, cobroService, monedas);
        dialog.setFormTitle("Modificar Cuenta del Contribuyente");

        if (dialog.showForCuenta(cuenta)) {
            cuenta = dataService.findCuentaBancaria(FilterBuilders.byId(cuenta.getId()));
            var selected = new NamedObject(cuenta.getId(), (cuenta.getBancoNombre() + "/" + cuenta.getCuenta()), cuenta);
            var index = cuentaCombo.getSelectedIndex();
            cuentaCombo.removeItemAt(index);
            cuentaCombo.insertItemAt(selected, index);
            cuentaCombo.setSelectedIndex(index);
        }
    }
}
