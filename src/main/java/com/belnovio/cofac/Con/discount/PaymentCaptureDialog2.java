/*
 * Captures or edits a payment that has no supporting document, together with a peso breakdown of
 * its income-tax base and its VAT bases, discounts and amounts. createContent builds and fills
 * every control. loadPayment then copies a PagoRealizadoDto into the controls, restores the VAT
 * checkbox state from the stored tax JSON, and only after that attaches the listeners that keep
 * the breakdown in step with the total paid, the income-tax discount and the checked VAT rate.
 * Checking one VAT checkbox disables the other two and opens only that rate's base and discount
 * pair. onConfirm validates the form, compares the net income-tax base with the net VAT bases,
 * wraps the breakdown as JSON under the key "0" and hands the record to paymentService, while the
 * add and edit helpers refresh the beneficiary and account lists in place.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.Catalogos.ClientSupplierDialog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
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
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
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

import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.lteZero;
import static com.belnovio.common.util.NumericUtils.ne;
import static com.belnovio.common.util.NumericUtils.safeBg;
import static com.belnovio.cofac.util2.CatalogConstants.eightPercent;
import static com.belnovio.cofac.util2.CatalogConstants.sixteenPercent;
import static com.belnovio.cofac.util2.CfdiReportUtils.readFieldAmount;

/**
 * Dialogo de captura de pagos sin documento de soporte.
 *
 */
public class PaymentCaptureDialog2 extends FormDialog {
    
    /**
     * Supplies the active currencies for the bank-account dialog and is handed on to the
     * beneficiary and account dialogs.
     */
    DataAccess context;
    
    /**
     * Loads the supplier and account lists and the two catalog keys that choose the starting VAT
     * mode, and re-reads a beneficiary or account by id after it is added or edited.
     */
    CatalogoDao catalogService;
    
    /**
     * Receives the finished record in onConfirm and is also passed to the child dialogs.
     */
    RecordService paymentService;
    
    /**
     * Passed together with the apply-to choice to TaxUtils when the deductible options are
     * refilled.
     */
    String taxId;
    
    /**
     * Offered in applyToCombo after a leading blank entry.
     */
    List<String> applicationOptions;
    
    AutoCompletePanel<PersonaDto> beneficiaryPicker;
    
    JTextField concept;
    
    /**
     * Once loadPayment attaches its item listener, every change here rebuilds the contents of
     * deductibleCombo.
     */
    JComboBox applyToCombo;
    
    JComboBox deductibleCombo;
    
    JXDatePicker datePicker;
    
    JComboBox paymentMethodCombo;
    
    /**
     * Read-only; shows the stored currency, and its text is saved back unchanged on confirm.
     */
    JTextField currencyField;
    
    /**
     * Read-only and cleared on load; the payment is always saved with a null exchange rate.
     */
    JTextField exchangeRateField;
    
    BigDecimalTextField totalPaidField;
    
    JTextField operationNumberField;
    
    /**
     * Each entry is a NamedObject carrying the account id, a "bank/account" label and the
     * CuentaBancariaDto, and index 0 is a blank placeholder with id 0, which is saved as account
     * id 0.
     */
    JComboBox issuerAccountCombo;
    
    JTextField commentsField;
    
    /**
     * Income-tax base, filled from the total or the discount by the recalculation methods but
     * still editable by the user.
     */
    BigDecimalTextField baseIsrField;
    
    BigDecimalTextField discountIsrField;
    
    BigDecimalTextField baseVatGeneralField;
    
    BigDecimalTextField baseVatFrontierNorthField;
    
    BigDecimalTextField baseVatFrontierSouthField;
    
    BigDecimalTextField baseVatZeroField;
    
    BigDecimalTextField baseVatExemptField;
    
    BigDecimalTextField baseNoTaxField;
    
    BigDecimalTextField discountVatGeneralField;
    
    BigDecimalTextField discountVatFrontierNorthField;
    
    BigDecimalTextField discountVatFrontierSouthField;
    
    BigDecimalTextField discountVatZeroField;
    
    BigDecimalTextField discountVatExemptField;
    
    BigDecimalTextField discountNoTaxField;
    
    /**
     * Holds the 16% VAT amount rather than a rate; read-only, and set by the recalculation methods
     * or from the stored JSON.
     */
    BigDecimalTextField vatRate16Field;
    
    /**
     * Holds the 8% VAT amount, which both frontier zones share.
     */
    BigDecimalTextField vatAmount8Field;
    
    JCheckBox vat16Checkbox;
    
    JCheckBox vatFrontierNorthCheckbox;
    
    JCheckBox vatFrontierSouthCheckbox;
    
    /**
     * Id of the loaded payment; after a record with id 0 is saved, it takes the value returned by
     * paymentService.
     */
    int paymentId;
    
    /**
     * Only stores the collaborators and sets the titles; no control exists until createContent
     * runs.
     */
    public PaymentCaptureDialog2(Window parent, DataAccess context, CatalogoDao catalogService, RecordService paymentService, String taxId, List<String> relationTypes) {
        super(parent);
        this.context = context;
        this.catalogService = catalogService;
        this.paymentService = paymentService;
        this.taxId = taxId;
        this.applicationOptions = relationTypes;
        
        setTitle("Capturar Pago");
        setFormTitle("Nuevo Pago Sin Documento de Soporte");
        setFormDescription("Los campos con asterisco (*) son obligatorios");
    }
    
    @Override
    protected JComponent createContent() {
        //Se dan de alta los controles.
        boolean isExportacion = catalogService.existePorClave("__325__");
        // These two catalog lookups pick which VAT pair starts out editable further down, and when
        // both keys exist the isFronteriza branch takes precedence.
        boolean isFronteriza = catalogService.existePorClave("__320__");
        // Only persons flagged as suppliers, ordered by name, are offered as beneficiaries.
        List<PersonaDto> personas = catalogService.findPersonas(
                CollectionUtils.toList(
                        FilterFactory.eq("e.proveedor", true)
                ),
                CollectionUtils.toList(
                        Order.asc("e.nombre")
                ),
                -1, -1
        );
        // Only accounts with no person attached are listed, ordered by account.
        List<CuentaBancariaDto> cuentas = catalogService.findCuentasBancarias(
                CollectionUtils.toList(
                        FilterFactory.isNull("e.persona_id")
                ),
                CollectionUtils.toList(
                        Order.asc("e.cuenta")
                ),
                -1, -1
        );
        // The picker searches the preloaded list by RFC and name, and addBeneficiary later appends
        // new persons to the same list.
        beneficiaryPicker = new AutoCompletePanel<>(
                PersonaDto.class, 
                personas, 
                new PojoColumn[]{
                    new DefaultPojoColumn("rfc", "RFC").setSize("100"),
                    new DefaultPojoColumn("nombre", "Nombre").setSize("500")
                },
                new PersonaNameTextProvider2(this));
        concept = GuiUtils.createTextField();
        applyToCombo = GuiUtils.createAutocompletionComboBox();
        deductibleCombo = GuiUtils.createAutocompletionComboBox();
        datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
        paymentMethodCombo = GuiUtils.createComboBox();
        currencyField = GuiUtils.createTextField();
        exchangeRateField = GuiUtils.createTextField();
        totalPaidField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        operationNumberField = GuiUtils.createTextField();
        issuerAccountCombo = GuiUtils.createComboBox();
        commentsField = GuiUtils.createTextField();
        
        //Se cargan los controles
        applyToCombo.addItem("");
        // The blank first entry lets apply-to stay empty, and reloadDeductibleOptions then adds
        // nothing beyond its own blank entry.
        for (String relationType : this.applicationOptions) {
            applyToCombo.addItem(relationType);
        }
        applyToCombo.setSelectedIndex(0);
        
        // Payment methods are listed as catalog keys, so loadPayment can select a saved key
        // directly and onConfirm saves the key string.
        PaymentFormCatalog.listPaymentForms().forEach(form -> paymentMethodCombo.addItem(DescriptionCatalog.toKey(form)));
        new ComboBoxAutoCompletion(paymentMethodCombo);
        
        // The id 0 placeholder keeps "no account" selectable and matches loadPayment, which
        // searches the list only for ids above 0.
        issuerAccountCombo.addItem(new NamedObject(0, ""));
        for (CuentaBancariaDto cuenta : cuentas) {
            issuerAccountCombo.addItem(new NamedObject(
                    cuenta.getId(),
                    cuenta.getBancoNombre()+"/"+cuenta.getCuenta(),
                    cuenta
            ));
        }
        
        JPanel beneficiarioPanel = new JPanel(new MigLayout("insets 0", "[grow]2[]"));
        beneficiarioPanel.add(beneficiaryPicker, "growx");
        beneficiarioPanel.add(GuiUtils.createButton(new AddBeneficiaryAction(this)));
        
        JPanel accountPanel = new JPanel(new MigLayout("insets 0", "[grow]2[]2[]"));
        accountPanel.add(issuerAccountCombo, "growx");
        accountPanel.add(GuiUtils.createButton(new AddOriginAccountSecondaryAction(this)));
        accountPanel.add(GuiUtils.createButton(new EditSourceAccountComboAction(this)));
        
        //Controles para el panel de distribución.
        baseIsrField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountIsrField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        
        // The three rate-specific base and discount pairs are placed read-only below; only the
        // mode branch at the end of this method, toggleVatOption or loadPayment makes one pair
        // editable.
        baseVatGeneralField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseVatFrontierNorthField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseVatFrontierSouthField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseVatZeroField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseVatExemptField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        baseNoTaxField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        
        discountVatGeneralField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountVatFrontierNorthField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountVatFrontierSouthField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountVatZeroField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountVatExemptField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        discountNoTaxField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        
        vatRate16Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        vatAmount8Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        
        vat16Checkbox = GuiUtils.createCheckBox("IVA 16");
        vatFrontierNorthCheckbox = GuiUtils.createCheckBox("ZFN");
        vatFrontierSouthCheckbox = GuiUtils.createCheckBox("ZFS");
        vat16Checkbox.setToolTipText("IVA al 16% Tasa General");
        vatFrontierNorthCheckbox.setToolTipText("IVA al 8% Zona Fronteriza Norte");
        vatFrontierSouthCheckbox.setToolTipText("IVA al 8% Zona Fronteriza Sur");
        
        JPanel distributionPanel = new JPanel(new MigLayout("insets 8 10 0 10", "[]3[100!]20[]3[100!]"));
        distributionPanel.setBorder(BorderFactory.createTitledBorder("Proporcione la Distribución de Impuestos en Pesos Mexicanos"));
        distributionPanel.add(GuiUtils.createBoldLabel("Base para ISR"), "al r");
        distributionPanel.add(baseIsrField, "growx");
        distributionPanel.add(GuiUtils.createBoldLabel("Desc para ISR"), "al r");
        distributionPanel.add(discountIsrField, "growx, wrap");
        
        distributionPanel.add(GuiUtils.createBoldLabel("Base IVA Gral"), "al r");
        distributionPanel.add(GuiUtils.setReadOnly(baseVatGeneralField), "growx");
        distributionPanel.add(GuiUtils.createBoldLabel("Desc IVA Gral"), "al r");
        distributionPanel.add(GuiUtils.setReadOnly(discountVatGeneralField), "growx, wrap");
        
        distributionPanel.add(GuiUtils.createBoldLabel("Base IVA ZFN"), "al r");
        distributionPanel.add(GuiUtils.setReadOnly(baseVatFrontierNorthField), "growx");
        distributionPanel.add(GuiUtils.createBoldLabel("Desc IVA ZFN"), "al r");
        distributionPanel.add(GuiUtils.setReadOnly(discountVatFrontierNorthField), "growx, wrap");
        
        distributionPanel.add(GuiUtils.createBoldLabel("Base IVA ZFS"), "al r");
        distributionPanel.add(GuiUtils.setReadOnly(baseVatFrontierSouthField), "growx");
        distributionPanel.add(GuiUtils.createBoldLabel("Desc IVA ZFS"), "al r");
        distributionPanel.add(GuiUtils.setReadOnly(discountVatFrontierSouthField), "growx, wrap");
        
        distributionPanel.add(GuiUtils.createBoldLabel("Base IVA 0%"), "al r");
        distributionPanel.add(baseVatZeroField, "growx");
        distributionPanel.add(GuiUtils.createBoldLabel("Desc IVA 0%"), "al r");
        distributionPanel.add(discountVatZeroField, "growx, wrap");
        
        distributionPanel.add(GuiUtils.createBoldLabel("Base IVA Exento"), "al r");
        distributionPanel.add(baseVatExemptField, "growx");
        distributionPanel.add(GuiUtils.createBoldLabel("Desc IVA Exento"), "al r");
        distributionPanel.add(discountVatExemptField, "growx, wrap");
        
        distributionPanel.add(GuiUtils.createBoldLabel("Base No Objeto"), "al r");
        distributionPanel.add(baseNoTaxField, "growx");
        distributionPanel.add(GuiUtils.createBoldLabel("Desc No Objeto"), "al r");
        distributionPanel.add(discountNoTaxField, "growx, wrap");
        
        // The 16% checkbox sits beside its amount, and the two 8% zone checkboxes share one row
        // and one amount field.
        distributionPanel.add(vat16Checkbox, "al r");
        distributionPanel.add(GuiUtils.setReadOnly(vatRate16Field), "growx");
        
        JPanel iva8Panel = new JPanel(new MigLayout("insets 0", "[]15[]5[]"));
        iva8Panel.add(GuiUtils.createSimpleLabel("IVA 8"));
        iva8Panel.add(vatFrontierNorthCheckbox);
        iva8Panel.add(vatFrontierSouthCheckbox);
        
        distributionPanel.add(iva8Panel, "growx");
        distributionPanel.add(GuiUtils.setReadOnly(vatAmount8Field), "growx");
        
        
        JPanel contentPane = new JPanel(new MigLayout("insets 10", "[]5[120!]10[]5[120!]", "[][][][][][][][][][][][fill,grow]15[]"));
        contentPane.add(GuiUtils.createSimpleLabel("Beneficiario"), "right");
        contentPane.add(beneficiarioPanel, "span 3, growx, wrap");
        
        contentPane.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
        contentPane.add(concept, "span 3, growx, wrap");
        
        contentPane.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
        contentPane.add(applyToCombo, "span 2, growx, wrap");
        
        contentPane.add(GuiUtils.createSimpleLabel("Deducible Por"), "right");
        contentPane.add(deductibleCombo, "span 3, growx, wrap");
        
        contentPane.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
        contentPane.add(datePicker, "growx, wrap");
        
        contentPane.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
        contentPane.add(paymentMethodCombo, "span 3, growx, wrap");
        
        contentPane.add(GuiUtils.createBoldLabel("Moneda (*)"), "right");
        contentPane.add(GuiUtils.setReadOnly(currencyField), "growx");
        contentPane.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
        contentPane.add(GuiUtils.setReadOnly(exchangeRateField), "growx, wrap");
        
        contentPane.add(GuiUtils.createBoldLabel("Total Pagado"), "right");
        contentPane.add(totalPaidField, "growx");
        contentPane.add(GuiUtils.createSimpleLabel("No. de Operación"), "right");
        contentPane.add(operationNumberField, "growx, wrap");
        
        contentPane.add(GuiUtils.createSimpleLabel("Cuenta Emisora"), "right");
        contentPane.add(accountPanel, "span, growx, wrap");
        
        contentPane.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
        contentPane.add(commentsField, "span, growx, wrap 15");
        
        contentPane.add(distributionPanel, "span, grow, wrap");
        
        contentPane.add(createAcceptCancelPanel(), "span, center");
        
        addWindowListener(new ActivationRefresher(this));
        
        // Enter moves focus along this chain from the beneficiary search to the accept button, and
        // the combo boxes are bound through their editor components because key events arrive
        // there.
        bindEnterNavigation(beneficiaryPicker.getSearchField(), concept);
        bindEnterNavigation(concept, applyToCombo);
        bindEnterNavigation((JComponent) applyToCombo.getEditor().getEditorComponent(), deductibleCombo);
        bindEnterNavigation((JComponent) deductibleCombo.getEditor().getEditorComponent(), datePicker);
        bindEnterNavigation(datePicker.getEditor(), paymentMethodCombo);
        bindEnterNavigation((JComponent) paymentMethodCombo.getEditor().getEditorComponent(), totalPaidField);
        bindEnterNavigation(totalPaidField, operationNumberField);
        bindEnterNavigation(operationNumberField, commentsField);
        bindEnterNavigation(commentsField, baseIsrField);
        bindEnterNavigation(baseIsrField, discountIsrField);
        bindEnterNavigation(discountIsrField, baseVatGeneralField);
        bindEnterNavigation(baseVatGeneralField, discountVatGeneralField);
        bindEnterNavigation(discountVatGeneralField, baseVatFrontierNorthField);
        bindEnterNavigation(baseVatFrontierNorthField, discountVatFrontierNorthField);
        bindEnterNavigation(discountVatFrontierNorthField, baseVatFrontierSouthField);
        bindEnterNavigation(baseVatFrontierSouthField, discountVatFrontierSouthField);
        bindEnterNavigation(discountVatFrontierSouthField, baseVatZeroField);
        bindEnterNavigation(baseVatZeroField, discountVatZeroField);
        bindEnterNavigation(discountVatZeroField, baseVatExemptField);
        bindEnterNavigation(baseVatExemptField, discountVatExemptField);
        bindEnterNavigation(discountVatExemptField, vatRate16Field);
        bindEnterNavigation(vatRate16Field, vatAmount8Field);
        bindEnterNavigation(vatAmount8Field, getAcceptButton());
        
        // The isFronteriza mode opens the general 16% pair and checks 16% while locking both zone
        // boxes; the isExportacion mode opens both zone pairs, checks both zone boxes and locks
        // 16%.
        if (isFronteriza) {
            //Se dejan capturar todos los campos normales de IVA y se marca
            //16%.
            baseVatGeneralField.setEditable(true);
            discountVatGeneralField.setEditable(true);
            vat16Checkbox.setSelected(true);
            
            vatFrontierNorthCheckbox.setEnabled(false);
            vatFrontierSouthCheckbox.setEnabled(false);
        } else if (isExportacion) {
            //Se habilitan las bases/desc y se marcan los 8% de las 2 zonas.
            baseVatFrontierNorthField.setEditable(true);
            discountVatFrontierNorthField.setEditable(true);
            baseVatFrontierSouthField.setEditable(true);
            discountVatFrontierSouthField.setEditable(true);
            vatFrontierNorthCheckbox.setSelected(true);
            vatFrontierSouthCheckbox.setSelected(true);
            vat16Checkbox.setEnabled(false);
        }
        
        // The listener is attached to the base and discount fields of all three rates.
        DialogFieldKeyListener fieldKeyListener = new DialogFieldKeyListener(this);
        baseVatGeneralField.addKeyListener(fieldKeyListener);
        baseVatFrontierNorthField.addKeyListener(fieldKeyListener);
        baseVatFrontierSouthField.addKeyListener(fieldKeyListener);
        discountVatGeneralField.addKeyListener(fieldKeyListener);
        discountVatFrontierNorthField.addKeyListener(fieldKeyListener);
        discountVatFrontierSouthField.addKeyListener(fieldKeyListener);
        return contentPane;
    }
    
    /**
     * Always leaves a blank first entry, and asks TaxUtils for the remaining entries only when
     * apply-to holds non-blank text.
     */
    private void reloadDeductibleOptions() {
        deductibleCombo.removeAllItems();
        deductibleCombo.addItem("");
        String selApply = StringUtils.stripToNull((String) applyToCombo.getSelectedItem());
        if (selApply != null) {
            TaxUtils.fillDeductionTypeItems(taxId, selApply, deductibleCombo);
        }
    }
    
    /**
     * Re-derives the whole breakdown from the total paid and always resets the ISR discount to 0.
     * For example, with 16% checked and a total of 116.00, the base is 116 / 1.16 = 100.00 and the
     * VAT is 100.00 × 0.16 = 16.00. With a frontier box checked and 108.00, the base is 100.00 and
     * the 8% VAT is 8.00.
     */
    private void recalculateTaxes() {
        BigDecimal total = CfdiReportUtils.readFieldAmount(totalPaidField);
        discountIsrField.setValue(ZERO);
        if (vat16Checkbox.isSelected()) {
            BigDecimal factor = bgAdd(sixteenPercent, ONE);
            BigDecimal ret = bgDivide(total, factor);
            // The base is rounded before the VAT is computed from it, so the VAT matches the
            // displayed base rather than the unrounded quotient.
            ret = CfdiReportUtils.round2(ret);
            baseIsrField.setValue(ret);
            baseVatGeneralField.setValue(ret);
            baseVatZeroField.setValue(ZERO);
            baseVatExemptField.setValue(ZERO);
            baseNoTaxField.setValue(ZERO);
            discountVatGeneralField.setValue(ZERO);
            discountVatZeroField.setValue(ZERO);
            discountVatExemptField.setValue(ZERO);
            discountNoTaxField.setValue(ZERO);
            BigDecimal ivaRet = bgMuliply(ret, sixteenPercent);
            ivaRet = CfdiReportUtils.round2(ivaRet);
            vatRate16Field.setValue(ivaRet);
        } else if (vatFrontierNorthCheckbox.isSelected()) {
            BigDecimal factor = bgAdd(eightPercent, ONE);
            BigDecimal ret = bgDivide(total, factor);
            ret = CfdiReportUtils.round2(ret);
            baseIsrField.setValue(ret);
            baseVatFrontierNorthField.setValue(ret);
            baseVatZeroField.setValue(ZERO);
            baseVatExemptField.setValue(ZERO);
            baseNoTaxField.setValue(ZERO);
            discountVatFrontierNorthField.setValue(ZERO);
            discountVatZeroField.setValue(ZERO);
            discountVatExemptField.setValue(ZERO);
            discountNoTaxField.setValue(ZERO);
            
            BigDecimal ivaRet = bgMuliply(ret, eightPercent);
            ivaRet = CfdiReportUtils.round2(ivaRet);
            vatAmount8Field.setValue(ivaRet);
        } else if (vatFrontierSouthCheckbox.isSelected()) {
            BigDecimal factor = bgAdd(eightPercent, ONE);
            BigDecimal ret = bgDivide(total, factor);
            ret = CfdiReportUtils.round2(ret);
            baseIsrField.setValue(ret);
            baseVatFrontierSouthField.setValue(ret);
            baseVatZeroField.setValue(ZERO);
            baseVatExemptField.setValue(ZERO);
            baseNoTaxField.setValue(ZERO);
            discountVatFrontierSouthField.setValue(ZERO);
            discountVatZeroField.setValue(ZERO);
            discountVatExemptField.setValue(ZERO);
            discountNoTaxField.setValue(ZERO);
            
            BigDecimal ivaRet = bgMuliply(ret, eightPercent);
            ivaRet = CfdiReportUtils.round2(ivaRet);
            vatAmount8Field.setValue(ivaRet);
        } else {
            //Sin tasa de IVA marcada, toda la base se toma como exenta.
            baseIsrField.setValue(total);
            // The other base, discount and VAT amount fields keep whatever values they already
            // hold in this branch.
            baseVatExemptField.setValue(total);
        }
    }
    
    /**
     * Runs when the user edits the ISR discount and works backwards from the total instead of
     * forwards. For example, a total of 116.00, 16% VAT of 16.00, no 8% VAT and a discount of
     * 10.00 give 116 − 16 − 0 + 10 = 110.00. That value goes to the ISR base and the checked
     * rate's base, and 10.00 becomes that rate's discount. The VAT amounts themselves are not
     * recomputed here.
     */
    private void recalculateBase() {
        BigDecimal discount = CfdiReportUtils.readFieldAmount(discountIsrField);
        BigDecimal baseRet = NumericUtils.bgDel(
                CfdiReportUtils.readFieldAmount(totalPaidField),
                CfdiReportUtils.readFieldAmount(vatRate16Field),
                CfdiReportUtils.readFieldAmount(vatAmount8Field)
        );
        baseRet = NumericUtils.bgAdd(baseRet, discount);
        baseIsrField.setValue(baseRet);
        if (vat16Checkbox.isSelected()) {
            baseVatGeneralField.setValue(baseRet);
            discountVatGeneralField.setValue(discount);
        } else if (vatFrontierNorthCheckbox.isSelected()) {
            baseVatFrontierNorthField.setValue(baseRet);
            discountVatFrontierNorthField.setValue(discount);
        } else if (vatFrontierSouthCheckbox.isSelected()) {
            baseVatFrontierSouthField.setValue(baseRet);
            discountVatFrontierSouthField.setValue(discount);
        }
    }
    
    /**
     * Recomputes only the VAT amount of the checked rate from its base minus its discount. For
     * example, a base of 110.00 and a discount of 10.00 at 16% give (110 − 10) × 0.16 = 16.00, and
     * the base fields are left untouched.
     */
    final void recalculateVatAmount() {
        boolean r16 = vat16Checkbox.isSelected();
        boolean rNorte = vatFrontierNorthCheckbox.isSelected();
        // When neither 16% nor the north zone is checked, the south zone pair is used, even if no
        // box is checked at all.
        BigDecimalTextField inRet = r16 ? baseVatGeneralField : rNorte ? baseVatFrontierNorthField : baseVatFrontierSouthField;
        BigDecimalTextField dctoRet = r16 ? discountVatGeneralField : rNorte ? discountVatFrontierNorthField : discountVatFrontierSouthField;
        BigDecimalTextField field = r16 ? vatRate16Field : vatAmount8Field;
        BigDecimal factor = r16 ? sixteenPercent : eightPercent;
        BigDecimal totalRet = safeBg(inRet.getValue());
        BigDecimal dctoVal = safeBg(dctoRet.getValue());
        totalRet = bgDel(totalRet, dctoVal);
        BigDecimal ivaRet = bgMuliply(totalRet, factor);
        ivaRet = CfdiReportUtils.round2(ivaRet);
        field.setValue(ivaRet);
    }
    
    /**
     * Handles a click on one VAT checkbox: checking it opens its base and discount pair and locks
     * the other two boxes, while unchecking it zeroes and locks that pair and its amount and frees
     * the other boxes.
     */
    private void toggleVatOption(JCheckBox selected) {
        boolean r16 = selected == vat16Checkbox;
        boolean rNorte = selected == vatFrontierNorthCheckbox;
        BigDecimalTextField inRet = r16 ? baseVatGeneralField : rNorte ? baseVatFrontierNorthField : baseVatFrontierSouthField;
        BigDecimalTextField dctoRet = r16 ? discountVatGeneralField : rNorte ? discountVatFrontierNorthField : discountVatFrontierSouthField;
        BigDecimalTextField field = r16 ? vatRate16Field : vatAmount8Field;
        
        // The other two boxes for each choice are: for 16%, north and south; for north, 16% and
        // south; for south, 16% and north.
        JCheckBox iva1 = r16 ? vatFrontierNorthCheckbox : rNorte ? vat16Checkbox : vat16Checkbox;
        JCheckBox iva2 = r16 ? vatFrontierSouthCheckbox : rNorte ? vatFrontierSouthCheckbox : vatFrontierNorthCheckbox;
        if (selected.isSelected()) {
            inRet.setEditable(true);
            dctoRet.setEditable(true);
            iva1.setEnabled(false);
            iva2.setEnabled(false);
        } else {
            inRet.setValue(ZERO);
            dctoRet.setValue(ZERO);
            field.setValue(ZERO);
            inRet.setEditable(false);
            dctoRet.setEditable(false);
            iva1.setEnabled(true);
            iva2.setEnabled(true);
        }
        // The breakdown is rebuilt from the total at once, for whichever box is now checked, or
        // with the whole total as the exempt base when none is.
        recalculateTaxes();
    }

    final void focusBeneficiary() {
        this.beneficiaryPicker.getSearchField().requestFocus();
    }
    
    /**
     * Procedimiento principal para desplegar el dialogo para un pago específico.
     * @param pago Pago a mostrar.
     * @return Resultado de mostrar el dialogo.
     */
    public boolean loadPayment(PagoRealizadoDto pago) {
        // The fields used below are only assigned in createContent, so the layout is built before
        // any of them is touched.
        buildLayout();
        this.paymentId = pago.getId();
        // A beneficiary id of 0 or less leaves the picker empty, and an id not in the supplier
        // list likewise selects nothing.
        if (pago.getBeneficiarioId() > 0) {
            outloop:
            for (PersonaDto persona : beneficiaryPicker.getItems()) {
                if (persona.getId() == pago.getBeneficiarioId()) {
                    beneficiaryPicker.select(persona);
                    break outloop;
                }
            }
        }
        concept.setText(pago.getConcepto());
        // The deductible list depends on apply-to, and the item listener is not attached yet, so
        // the list is reloaded explicitly before the saved deductible value is selected.
        applyToCombo.setSelectedItem(pago.getAplicaPara());
        reloadDeductibleOptions();
        deductibleCombo.setSelectedItem(pago.getDeducible());
        datePicker.setDate(pago.getFechaPago());
        paymentMethodCombo.setSelectedItem(pago.getFormaPago());
        // When the saved payment method is not among the catalog keys, the first entry is selected
        // so that the combo never stays empty.
        if (paymentMethodCombo.getSelectedIndex() == -1) {
            paymentMethodCombo.setSelectedIndex(0);
        }
        currencyField.setText(pago.getMoneda());
        exchangeRateField.setText(null);
        totalPaidField.setValue(pago.getMonto());
        operationNumberField.setText(pago.getNumeroOperacion());
        // Accounts are matched by NamedObject id, and when no entry matches, the placeholder or
        // the current selection remains.
        if (pago.getCuentaEmisorId() > 0) {
            for (int i = 0; i < issuerAccountCombo.getItemCount(); i++) {
                NamedObject item = (NamedObject) issuerAccountCombo.getItemAt(i);
                if (pago.getCuentaEmisorId() == item.getId()) {
                    issuerAccountCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        commentsField.setText(pago.getComentarios());
        String imps = pago.getImpuestosMxn();
        // When no tax JSON is stored, the breakdown fields and checkboxes keep the state
        // createContent gave them.
        if (imps != null) {
            JSONObject jsonImps = new JSONObject(imps);
            //Los impuestos pueden venir agrupados bajo la llave "0".
            if (jsonImps.has("0")) {
                // onConfirm always writes the breakdown under "0", so this unwrapping reads both
                // that form and an unwrapped object.
                jsonImps = jsonImps.getJSONObject("0");
            }
            // "imp" is required, and getBigDecimal throws when it is missing, while every other
            // amount defaults to 0.
            baseIsrField.setValue(jsonImps.getBigDecimal("imp"));
            discountIsrField.setValue(jsonImps.optBigDecimal("desc_imp", ZERO));

            baseVatGeneralField.setValue(jsonImps.optBigDecimal("base_iva_gral", ZERO));
            baseVatFrontierNorthField.setValue(jsonImps.optBigDecimal("base_iva_zfn", ZERO));
            baseVatFrontierSouthField.setValue(jsonImps.optBigDecimal("base_iva_zfs", ZERO));
            baseVatZeroField.setValue(jsonImps.optBigDecimal("base_iva_cero", ZERO));
            baseVatExemptField.setValue(jsonImps.optBigDecimal("base_iva_exento", ZERO));
            baseNoTaxField.setValue(jsonImps.optBigDecimal("base_no_objeto", ZERO));

            discountVatGeneralField.setValue(jsonImps.optBigDecimal("desc_iva_gral", ZERO));
            discountVatFrontierNorthField.setValue(jsonImps.optBigDecimal("desc_iva_zfn", ZERO));
            discountVatFrontierSouthField.setValue(jsonImps.optBigDecimal("desc_iva_zfs", ZERO));
            discountVatZeroField.setValue(jsonImps.optBigDecimal("desc_iva_cero", ZERO));
            discountVatExemptField.setValue(jsonImps.optBigDecimal("desc_iva_exento", ZERO));
            discountNoTaxField.setValue(jsonImps.optBigDecimal("desc_no_objeto", ZERO));

            // The VAT checkboxes are restored from which VAT keys are present, the same keys
            // onConfirm writes only for a checked rate, and the 16% key wins over the 8% key if
            // both appear.
            String iva16Key = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.sixteen);
            String iva8Key = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.eight);
            if (jsonImps.has(iva16Key)) {
                baseVatGeneralField.setEditable(true);
                discountVatGeneralField.setEditable(true);
                vat16Checkbox.setSelected(true);
                vat16Checkbox.setEnabled(true);
                vatRate16Field.setValue(jsonImps.getBigDecimal(iva16Key));

                baseVatFrontierNorthField.setEditable(false);
                discountVatFrontierNorthField.setEditable(false);
                baseVatFrontierSouthField.setEditable(false);
                discountVatFrontierSouthField.setEditable(false);
                vatFrontierNorthCheckbox.setSelected(false);
                vatFrontierNorthCheckbox.setEnabled(false);
                vatFrontierSouthCheckbox.setSelected(false);
                vatFrontierSouthCheckbox.setEnabled(false);
            } else if (jsonImps.has(iva8Key)) {
                //La presencia de montos sirve para determinar las banderas.
                //Son controles alternos.
                BigDecimal baseRet = readFieldAmount(this.baseVatFrontierNorthField);
                // A stored ZFN base above 0 restores the north box, and a ZFN base of 0 restores
                // the south box whatever the south base is. For example, 500 checks north, while 0
                // checks south.
                boolean zfn = gtZero(baseRet);
                baseVatFrontierNorthField.setEditable(zfn);
                discountVatFrontierNorthField.setEditable(zfn);
                baseVatFrontierSouthField.setEditable(!zfn);
                discountVatFrontierSouthField.setEditable(!zfn);
                vatFrontierNorthCheckbox.setSelected(zfn);
                vatFrontierNorthCheckbox.setEnabled(zfn);
                vatFrontierSouthCheckbox.setSelected(!zfn);
                vatFrontierSouthCheckbox.setEnabled(!zfn);
                vatAmount8Field.setValue(jsonImps.getBigDecimal(iva8Key));

                baseVatGeneralField.setEditable(false);
                discountVatGeneralField.setEditable(false);
                vat16Checkbox.setSelected(false);
                vat16Checkbox.setEnabled(false);
            } else {
                //Solo se pueden seleccionar/deseleccionar sin más chiste.
                //Se fuerza el deshabilite de los demás.
                baseVatGeneralField.setEditable(false);
                // With no VAT key stored, all three boxes start unchecked but selectable, and all
                // rate-specific pairs stay locked until one box is checked.
                discountVatGeneralField.setEditable(false);
                baseVatFrontierNorthField.setEditable(false);
                discountVatFrontierNorthField.setEditable(false);
                baseVatFrontierSouthField.setEditable(false);
                discountVatFrontierSouthField.setEditable(false);
                vat16Checkbox.setSelected(false);
                vat16Checkbox.setEnabled(true);
                vatFrontierNorthCheckbox.setSelected(false);
                vatFrontierNorthCheckbox.setEnabled(true);
                vatFrontierSouthCheckbox.setSelected(false);
                vatFrontierSouthCheckbox.setEnabled(true);
            }
        }
        // The listeners are attached only after the stored values are in place, so none of the
        // programmatic fills above can trigger a reload or recalculation that overwrites the saved
        // breakdown.
        applyToCombo.addItemListener((ItemEvent e) -> {
            reloadDeductibleOptions();
        });
        totalPaidField.addUserInputListener((JComponent component) -> {
            recalculateTaxes();
        });
        discountIsrField.addUserInputListener((JComponent component) -> {
            recalculateBase();
        });
        // All three checkboxes share toggleVatOption, which tells them apart by the event source.
        vat16Checkbox.addActionListener((ActionEvent e) -> {
            toggleVatOption((JCheckBox) e.getSource());
        });
        vatFrontierNorthCheckbox.addActionListener((ActionEvent e) -> {
            toggleVatOption((JCheckBox) e.getSource());
        });
        vatFrontierSouthCheckbox.addActionListener((ActionEvent e) -> {
            toggleVatOption((JCheckBox) e.getSource());
        });
        // The result of showDialog is returned, and getPaymentId exposes the id after a save.
        return this.showDialog();
    }
    
    public int getPaymentId() {
        return this.paymentId;
    }
    
    /**
     * Each missing required value throws with a message and stops before anything is built, while
     * the beneficiary, apply-to, deductible and account stay optional.
     */
    @Override
    public void onConfirm() {
        //Validaciones.
        PersonaDto beneficiary = beneficiaryPicker.getValue();
        String concept = StringUtils.trimToNull(this.concept.getText());
        if (concept == null) throw new RuntimeException("El concepto es requerido");
        String aplica = StringUtils.trimToNull((String) this.applyToCombo.getSelectedItem());
        String deducible = StringUtils.trimToNull((String) this.deductibleCombo.getSelectedItem());
        Date fecha = this.datePicker.getDate();
        if (fecha == null) throw new RuntimeException("La fecha es requerida");
        String formaPago = (String) this.paymentMethodCombo.getSelectedItem();
        if (formaPago == null) throw new RuntimeException("La forma de pago es requerida");
        String moneda = this.currencyField.getText();
        BigDecimal total = safeBg(this.totalPaidField.getValue());
        if (lteZero(total)) throw new RuntimeException("El monto es requerido");
        // The selected account is a NamedObject, and the id 0 placeholder is saved as account 0.
        NamedObject cuentaSel = (NamedObject) issuerAccountCombo.getSelectedItem();
        
        //Tratamiento de impuestos.
        BigDecimal baseIsrRet = readFieldAmount(this.baseIsrField);
        BigDecimal descIsrRet = readFieldAmount(this.discountIsrField);
        
        BigDecimal baseGralRet = readFieldAmount(this.baseVatGeneralField);
        BigDecimal baseZfnRet = readFieldAmount(this.baseVatFrontierNorthField);
        BigDecimal baseZfsRet = readFieldAmount(this.baseVatFrontierSouthField);
        BigDecimal baseZeroRet = readFieldAmount(this.baseVatZeroField);
        BigDecimal baseExRet = readFieldAmount(this.baseVatExemptField);
        BigDecimal baseNoRet = readFieldAmount(this.baseNoTaxField);
        
        BigDecimal descGralRet = readFieldAmount(this.discountVatGeneralField);
        BigDecimal descZfnRet = readFieldAmount(this.discountVatFrontierNorthField);
        BigDecimal descZfsRet = readFieldAmount(this.discountVatFrontierSouthField);
        BigDecimal descZeroRet = readFieldAmount(this.discountVatZeroField);
        BigDecimal descExRet = readFieldAmount(this.discountVatExemptField);
        BigDecimal descNoRet = readFieldAmount(this.discountNoTaxField);
        
        // The ISR base minus its discount must equal the six VAT bases minus their six discounts,
        // or the user is asked whether to continue. For example, an ISR base of 110 with a
        // discount of 10 nets 100, and a general base of 110 with a discount of 10 and all other
        // pairs at 0 also nets 100, so no prompt appears.
        BigDecimal baseNet = bgDel(baseIsrRet, descIsrRet);
        BigDecimal ivaNet = bgAdd(
                baseGralRet, baseZfnRet, baseZfsRet, baseZeroRet, baseExRet, baseNoRet
        );
        ivaNet = bgDel(ivaNet, descGralRet, descZfnRet, descZfsRet, descZeroRet, descExRet, descNoRet);
        if (ne(baseNet, ivaNet)) {
            String msg = String.format(
                    "La base neta para ISR (%s) es diferente que la suma de bases para IVA (%s), ¿Continuar?",
                    FormatUtils.MillionFormat.format(baseNet),
                    FormatUtils.MillionFormat.format(ivaNet)
            );
            int option = JOptionPane.showConfirmDialog(
                    this, msg, "Confirmación", 
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
            );
            // OK_OPTION and YES_OPTION share the same value in Swing, so OK continues, while
            // Cancel or closing the prompt keeps the dialog open without saving.
            if (option != JOptionPane.YES_OPTION) {
                this.setKeepOpen(true);
                return;
            }
        }
        
        BigDecimal iva16 = safeBg(this.vatRate16Field.getValue());
        BigDecimal iva8 = safeBg(this.vatAmount8Field.getValue());
        // A checked rate must carry a positive VAT amount, whichever of the two zone boxes is
        // checked for 8%.
        if (vat16Checkbox.isSelected() && lteZero(iva16)) {
            throw new RuntimeException("El IVA a la tasa 16% está marcado pero no existe cantidad");
        }
        if ((vatFrontierNorthCheckbox.isSelected() || vatFrontierSouthCheckbox.isSelected()) && lteZero(iva8)) {
            throw new RuntimeException("El IVA a la tasa 8% está marcado pero no existe cantidad");
        }
        
        JSONObject jsonImps = new JSONObject();
        jsonImps.put("imp", baseIsrRet);
        jsonImps.put("desc_imp", descIsrRet);
        
        jsonImps.put("base_iva_gral", baseGralRet);
        jsonImps.put("base_iva_zfn", baseZfnRet);
        jsonImps.put("base_iva_zfs", baseZfsRet);
        jsonImps.put("base_iva_cero", baseZeroRet);
        jsonImps.put("base_iva_exento", baseExRet);
        jsonImps.put("base_no_objeto", baseNoRet);
        
        jsonImps.put("desc_iva_gral", descGralRet);
        jsonImps.put("desc_iva_zfn", descZfnRet);
        jsonImps.put("desc_iva_zfs", descZfsRet);
        jsonImps.put("desc_iva_cero", descZeroRet);
        jsonImps.put("desc_iva_exento", descExRet);
        jsonImps.put("desc_no_objeto", descNoRet);
        
        // A VAT key is written only for a checked rate, and loadPayment depends on the presence of
        // these keys to restore the checkboxes.
        if (this.vat16Checkbox.isSelected()) {
            String key = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.sixteen);
            jsonImps.put(key, safeBg(this.vatRate16Field.getValue()));
        }
        
        if (this.vatFrontierNorthCheckbox.isSelected() || this.vatFrontierSouthCheckbox.isSelected()) {
            String key = CfdiReportUtils.taxDisplayName("Traslado", "IVA", CatalogConstants.eight);
            jsonImps.put(key, safeBg(this.vatAmount8Field.getValue()));
        }
        
        // The breakdown is nested under "0", the same wrapper that loadPayment unwraps.
        JSONObject wrapImps = new JSONObject();
        wrapImps.put("0", jsonImps);
        
        PagoRealizadoDto pago = new PagoRealizadoDto();
        pago.setId(this.paymentId);
        pago.setBeneficiarioId(beneficiary != null ? beneficiary.getId() : 0);
        pago.setConcepto(concept);
        pago.setAplicaPara(aplica);
        pago.setDeducible(deducible);
        pago.setFechaPago(fecha);
        pago.setFormaPago(formaPago);
        pago.setMoneda(moneda);
        // Currency and exchange rate are not converted, so the peso amount is the same total as
        // the payment amount.
        pago.setTipoCambio(null);
        pago.setNumeroOperacion(StringUtils.trimToEmpty(this.operationNumberField.getText()));
        pago.setMonto(total);
        pago.setCuentaEmisorId(cuentaSel != null ? cuentaSel.getId() : 0);
        pago.setCuentaReceptorId(0);
        pago.setComentarios(StringUtils.stripToNull(this.commentsField.getText()));
        pago.setMontoMxn(total);
        pago.setImpuestosMxn(wrapImps.toString());
        // An id of 0 takes the first branch, whose return value becomes paymentId, and any other
        // id is passed to cancelPago.
        if (pago.getId() == 0) {
            this.paymentId = this.paymentService.deletePago(pago);
        } else {
            this.paymentService.cancelPago(pago);
        }
    }

    /**
     * Prepares an empty supplier person, opens the person dialog for it, and on success re-reads
     * the new person by id, then adds it to the picker and selects it.
     */
    final void addBeneficiary() {
        PersonaDto receptor = new PersonaDto();
        receptor.setNombre("");
        receptor.setRfc("");
        receptor.setCurp("");
        receptor.setCliente(false);
        receptor.setNumeroCliente(null);
        receptor.setProveedor(true);
        receptor.setNumeroProveedor(null);
        receptor.setTipoProveedor(null);
        receptor.setTipoServicio(null);
        ClientSupplierDialog dialog = new ClientSupplierDialog(this, this.context, this.catalogService, this.paymentService);
        dialog.setTitle("Beneficiario");
        dialog.setFormDescription("Rellene la información correspondiente");
        dialog.buildLayout();
        // The RFC Enter binding is installed after buildLayout, so the RFC field exists, and
        // before loadPerson shows the dialog.
        this.bindRfcEnterKey(dialog);
        dialog.setFormTitle("Agregar Beneficiario");
        if (dialog.loadPerson(receptor, new ArrayList<>())) {
            int newId = dialog.getPersonId();
            receptor = catalogService.findPersona(
                    CollectionUtils.toList(
                            FilterFactory.eq("e.id", newId)
                    )
            );
            beneficiaryPicker.getItems().add(receptor);
            beneficiaryPicker.select(receptor);
        }
    }
    
    /**
     * Replaces the RFC field's Enter key, while it has focus, with RfcValidationAction, registered
     * under the name "checkRfc".
     */
    private void bindRfcEnterKey(ClientSupplierDialog dialog) {
        KeyStroke stroke = KeyStroke.getKeyStroke("pressed ENTER");
        dialog.getRfcField().getInputMap(JComponent.WHEN_FOCUSED).put(stroke, "checkRfc");
        dialog.getRfcField().getActionMap().put("checkRfc", new RfcValidationAction(this, dialog));
    }

    /**
     * A new account is read back by id and appended last, so setting the selection to itemCount −
     * 1 selects it.
     */
    final void addBankAccount() {
        List currencies = this.context.listMonedasActivas();
        BankAccountDialog bankAccountDialog = BankAccountDialog.createSimple(this, this.context, this.catalogService, this.paymentService, currencies);
        bankAccountDialog.setFormTitle("Agregar Cuenta del Contribuyente");
        if (bankAccountDialog.showForCuenta(new CuentaBancariaDto())) {
            int cuentaId = bankAccountDialog.getCuentaBancariaId();
            CuentaBancariaDto account = this.catalogService.findCuentaBancaria(
                FilterBuilders.byId(cuentaId)
            );
            issuerAccountCombo.addItem(new NamedObject(
                account.getId(),
                account.getBancoNombre()+"/"+account.getCuenta(),
                account
            ));
            issuerAccountCombo.setSelectedIndex(this.issuerAccountCombo.getItemCount()-1);
        }
    }

    /**
     * Expects a NamedObject selection whose object is the account to edit, and on success re-reads
     * it by id.
     */
    final void editBankAccount() {
        NamedObject item = (NamedObject) this.issuerAccountCombo.getSelectedItem();
        CuentaBancariaDto account = (CuentaBancariaDto) item.getObject();
        List currencies = this.context.listMonedasActivas();
        BankAccountDialog bankAccountDialog = BankAccountDialog.createSimple(this, this.context, this.catalogService, this.paymentService, currencies);
        bankAccountDialog.setFormTitle("Modificar Cuenta del Contribuyente");
        if (bankAccountDialog.showForCuenta(account)) {
            CuentaBancariaDto selAccount = this.catalogService.findCuentaBancaria(
                    FilterBuilders.byId(account.getId())
            );
            item = new NamedObject(
                selAccount.getId(),
                selAccount.getBancoNombre()+"/"+selAccount.getCuenta(),
                selAccount
            );
            // The refreshed entry replaces the old one at the same index and is reselected, so the
            // list order and the selection stay the same.
            int currIndex = this.issuerAccountCombo.getSelectedIndex();
            this.issuerAccountCombo.removeItemAt(currIndex);
            this.issuerAccountCombo.insertItemAt(item, currIndex);
            this.issuerAccountCombo.setSelectedIndex(currIndex);
        }
    }
    
}
