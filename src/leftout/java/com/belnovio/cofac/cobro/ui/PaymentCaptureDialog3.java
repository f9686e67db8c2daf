/*
 * Captures or edits a payment that has no supporting document, along with a tax breakdown stored
 * as JSON text in the payment's impuestosMxn field. That breakdown holds an ISR base, IVA bases
 * and discounts per rate, and a 16 or 8 IVA amount. buildPanel loads provider persons and bank
 * accounts that have no owning person through the DataService, creates every widget and lays them
 * out. loadPayment calls initComponents, fills the widgets from a PagoRealizadoDto, attaches the
 * recalculation listeners and shows the dialog. Editing the total or toggling a rate checkbox
 * derives bases and tax through recalcTaxes and toggleTax, and whenever one rate checkbox is
 * checked the other is disabled. save validates the form, builds a new DTO with {"0": {...}} tax
 * JSON, creates or updates it through CrudFacade, and keeps the resulting id in paymentId.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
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
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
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
 * Diálogo para capturar un pago sin documento de soporte, junto con la distribución
 * de sus impuestos en pesos mexicanos.
 */
public class PaymentCaptureDialog3 extends BaseDialog {

	/**
	 * paymentService supplies the bank list for the account dialogs, facade reads persons,
	 * accounts and parameters, and paymentRepository persists the payment; the beneficiary editor
	 * receives all three.
	 */
	ConfigService paymentService;
	DataService facade;
	CrudFacade paymentRepository;
	/**
	 * Options for the "Aplica Para" combo; a blank entry is always placed before them, so the
	 * first real item sits at index 1.
	 */
	List<String> aplicaParaItems;

	EntityChooserPanel<PersonaDto> beneficiaryPicker;
	JTextField conceptField;
	JComboBox appliesToCombo;
	JComboBox deducibleCombo;
	JXDatePicker datePicker;
	JComboBox paymentMethodCombo;
	JTextField currencyField;
	JTextField exchangeRateField;
	BigDecimalTextField totalAmountField;
	JTextField operationNumberField;
	JComboBox issuingAccountCombo;
	JTextField commentsField;

	JSONObject taxesJson;
	BigDecimalTextField isrBaseField;
	BigDecimalTextField ivaGeneralBaseField;
	BigDecimalTextField ivaZfnBaseField;
	BigDecimalTextField ivaZeroBaseField;
	BigDecimalTextField ivaExemptBaseField;
	BigDecimalTextField ivaGeneralDiscountField;
	BigDecimalTextField spareAmountField;
	BigDecimalTextField ivaZfnDiscountField;
	BigDecimalTextField ivaZeroDiscountField;
	BigDecimalTextField ivaExemptDiscountField;
	BigDecimalTextField iva16Field;
	BigDecimalTextField iva8Field;
	JCheckBox iva16CheckBox;
	JCheckBox iva8CheckBox;
	/**
	 * Id of the payment being edited; 0 means a new payment, and save replaces it with the id
	 * returned by createPayment.
	 */
	int paymentId;

	/**
	 * Only stores collaborators and header texts; no widget exists until buildPanel runs, so
	 * nothing here may touch the fields.
	 */
	public PaymentCaptureDialog3(Window owner, ConfigService paymentService, DataService facade,
			CrudFacade paymentRepository, List<String> aplicaParaItems) {
		super(owner);

		this.paymentService = paymentService;
		this.facade = facade;
		this.paymentRepository = paymentRepository;
		this.aplicaParaItems = aplicaParaItems;
		setTitle("Capturar Pago"); //$NON-NLS-1$
		setHeaderTitle("Nuevo Pago Sin Documento de Soporte"); //$NON-NLS-1$
		setHeaderMessage("Los campos con asterisco (*) son obligatorios"); //$NON-NLS-1$
	}

	@Override
	protected JComponent buildPanel() {

		// Both flags are read once; when both are enabled, the 320 branch below wins and the 325
		// setup is never applied.
		final boolean prepago325 = facade.isParamEnabled("__325__"); //$NON-NLS-1$
		final boolean prepago320 = facade.isParamEnabled("__320__"); //$NON-NLS-1$

		// Only persons flagged as provider are offered as beneficiaries, sorted by name;
		// addBeneficiary creates its persons with the same flag so they fit this list.
		final List<PersonaDto> clientItems = facade
				.findPersons(FilterFactory.toList(FilterFactory.eq("e.proveedor", true)), //$NON-NLS-1$
						Order.toList(Order.asc("e.nombre")), -1, -1); //$NON-NLS-1$

		// Only accounts with no persona_id, sorted by account number, are listed as issuing
		// accounts.
		final List<CuentaBancariaDto> accountItems = facade.findBankAccounts(
				FilterFactory.toList(FilterFactory.isNul("e.persona_id")), //$NON-NLS-1$
				Order.toList(Order.asc("e.cuenta")), -1, -1); //$NON-NLS-1$

		// The picker owns the list passed here; loadPayment searches it by id and addBeneficiary
		// appends to it through getItems.
		beneficiaryPicker = new EntityChooserPanel<>(PersonaDto.class, clientItems, new PojoColumn[] {
				new DefaultPojoColumn("rfc", "RFC").setSize("100"),
				new DefaultPojoColumn("nombre", "Nombre").setSize("500"), }, new BeneficiaryChooserListener(this));
		conceptField = GuiUtils.createTextField();
		appliesToCombo = GuiUtils.createAutocompletionComboBox();
		deducibleCombo = GuiUtils.createAutocompletionComboBox();
		datePicker = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		paymentMethodCombo = GuiUtils.createComboBox();
		currencyField = GuiUtils.createTextField();
		exchangeRateField = GuiUtils.createTextField();
		totalAmountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		operationNumberField = GuiUtils.createTextField();
		issuingAccountCombo = GuiUtils.createComboBox();
		commentsField = GuiUtils.createTextField();

		// The blank first entry lets the user choose nothing; reloadDeducibleOptions and save
		// strip it to null.
		appliesToCombo.addItem(""); //$NON-NLS-1$
		for (String item : aplicaParaItems) {
			appliesToCombo.addItem(item);
		}
		appliesToCombo.setSelectedIndex(0);

		// The combo holds the keys returned by ConceptRegistry.keyOf, not the descriptions, and
		// save stores the selected key as the payment method.
		CatalogConstants.getPaymentMethods().forEach((description) -> paymentMethodCombo.addItem(ConceptRegistry.keyOf(description)));
		new ComboBoxAutoCompletion(paymentMethodCombo);
		// Placeholder with id 0 and no attached object: save turns it into issuing account id 0,
		// and editAccount returns early for it because getObject is null.
		issuingAccountCombo.addItem(new NamedObject(0, "")); //$NON-NLS-1$
		for (CuentaBancariaDto account : accountItems) {
			issuingAccountCombo.addItem(new NamedObject(account.getId(),
					account.getBancoNombre() + "/" + account.getCuenta(), account)); //$NON-NLS-1$
		}

		final JPanel beneficiaryPanel = new JPanel(new MigLayout("insets 0", "[grow]2[]")); //$NON-NLS-1$ //$NON-NLS-2$
		beneficiaryPanel.add(beneficiaryPicker, "growx"); //$NON-NLS-1$
		beneficiaryPanel.add(GuiUtils.createButton(new AddBeneficiaryAction(this)));

		final JPanel accountPanel = new JPanel(new MigLayout("insets 0", "[grow]2[]2[]")); //$NON-NLS-1$ //$NON-NLS-2$
		accountPanel.add(issuingAccountCombo, "growx"); //$NON-NLS-1$
		accountPanel.add(GuiUtils.createButton(new AddAccountAction(this)));
		accountPanel.add(GuiUtils.createButton(new EditAccountAction(this)));

		isrBaseField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		ivaGeneralBaseField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		ivaZfnBaseField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		ivaZeroBaseField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		ivaExemptBaseField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

		spareAmountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		ivaGeneralDiscountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		ivaZfnDiscountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		ivaZeroDiscountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		ivaExemptDiscountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

		iva16Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		iva8Field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

		iva16CheckBox = GuiUtils.createCheckBox("IVA 16"); //$NON-NLS-1$
		iva8CheckBox = GuiUtils.createCheckBox("IVA 8"); //$NON-NLS-1$

		// Only the ISR, 0% and exempt rows are editable from the start; the general and ZFN rows
		// and both IVA amounts stay read-only until a rate checkbox enables them.
		JPanel ivaTaxesPanel = new JPanel(new MigLayout("insets 8 10 0 10", "[]3[100!]20[]3[100!]")); //$NON-NLS-1$ //$NON-NLS-2$
		ivaTaxesPanel.setBorder(BorderFactory.createTitledBorder("Proporcione la Distribución de Impuestos en Pesos Mexicanos")); //$NON-NLS-1$
		ivaTaxesPanel.add(GuiUtils.createBoldLabel("Base para ISR"), "skip 1, al r"); //$NON-NLS-1$
		ivaTaxesPanel.add(isrBaseField, "growx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$

		ivaTaxesPanel.add(GuiUtils.createBoldLabel("Base IVA Gral"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
		// setReadOnly returns the field itself, so it can be configured and added in one call.
		ivaTaxesPanel.add(GuiUtils.setReadOnly(ivaGeneralBaseField), "growx"); //$NON-NLS-1$
		ivaTaxesPanel.add(GuiUtils.createBoldLabel("Desc IVA Gral"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
		ivaTaxesPanel.add(GuiUtils.setReadOnly(ivaGeneralDiscountField), "growx, wrap"); //$NON-NLS-1$

		ivaTaxesPanel.add(GuiUtils.createBoldLabel("Base IVA ZFN"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
		ivaTaxesPanel.add(GuiUtils.setReadOnly(ivaZfnBaseField), "growx"); //$NON-NLS-1$
		ivaTaxesPanel.add(GuiUtils.createBoldLabel("Desc IVA ZFN"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
		ivaTaxesPanel.add(GuiUtils.setReadOnly(ivaZfnDiscountField), "growx, wrap"); //$NON-NLS-1$

		ivaTaxesPanel.add(GuiUtils.createBoldLabel("Base IVA 0%"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
		ivaTaxesPanel.add(ivaZeroBaseField, "growx"); //$NON-NLS-1$
		ivaTaxesPanel.add(GuiUtils.createBoldLabel("Desc IVA 0%"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
		ivaTaxesPanel.add(ivaZeroDiscountField, "growx, wrap"); //$NON-NLS-1$

		ivaTaxesPanel.add(GuiUtils.createBoldLabel("Base IVA Exento"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
		ivaTaxesPanel.add(ivaExemptBaseField, "growx"); //$NON-NLS-1$
		ivaTaxesPanel.add(GuiUtils.createBoldLabel("Desc IVA Exento"), "al r"); //$NON-NLS-1$ //$NON-NLS-2$
		ivaTaxesPanel.add(ivaExemptDiscountField, "growx, wrap"); //$NON-NLS-1$

		ivaTaxesPanel.add(iva16CheckBox, "al r"); //$NON-NLS-1$
		ivaTaxesPanel.add(GuiUtils.setReadOnly(iva16Field), "growx"); //$NON-NLS-1$
		ivaTaxesPanel.add(iva8CheckBox, "al r"); //$NON-NLS-1$
		ivaTaxesPanel.add(GuiUtils.setReadOnly(iva8Field), "growx"); //$NON-NLS-1$

		final JPanel mainPanel = new JPanel(new MigLayout("insets 10", //$NON-NLS-1$
				"[]5[120!]10[]5[120!]", 
				"[][][][][][][][][fill,grow]15[]")); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(GuiUtils.createSimpleLabel("Beneficiario"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(beneficiaryPanel, "span 3, growx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(conceptField, "span 3, growx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(appliesToCombo, "span 2, growx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(GuiUtils.createSimpleLabel("Deducible Por"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(deducibleCombo, "span 3, growx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$

		mainPanel.add(GuiUtils.createBoldLabel("Fecha (*)"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(datePicker, "growx, wrap"); //$NON-NLS-1$
		mainPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(paymentMethodCombo, "span 3, growx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$

		mainPanel.add(GuiUtils.createBoldLabel("Moneda (*)"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(GuiUtils.setReadOnly(currencyField), "growx"); //$NON-NLS-1$
		mainPanel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(GuiUtils.setReadOnly(exchangeRateField), "growx, wrap"); //$NON-NLS-1$

		mainPanel.add(GuiUtils.createBoldLabel("Monto Total"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(totalAmountField, "growx"); //$NON-NLS-1$
		mainPanel.add(GuiUtils.createSimpleLabel("No. de Operación"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(operationNumberField, "growx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$

		mainPanel.add(GuiUtils.createSimpleLabel("Cuenta Emisora"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(accountPanel, "span, growx, wrap"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right"); //$NON-NLS-1$ //$NON-NLS-2$
		mainPanel.add(commentsField, "span, growx, wrap 15"); //$NON-NLS-1$ //$NON-NLS-2$

		mainPanel.add(ivaTaxesPanel, "span, grow, wrap"); //$NON-NLS-1$ //$NON-NLS-2$

		mainPanel.add(createButtonBar(), "span, center"); //$NON-NLS-1$

		// The listener receives this dialog; what it does on window events is decided in that
		// class.
		addWindowListener(new PaymentWindowListener(this));

		// Explicit focus chain through the editor components of the combos and the date picker, so
		// Enter or focus traversal from each input moves to the next field in form order, ending
		// on the accept button.
		setNextFocus(beneficiaryPicker.getInputComponent(), conceptField);
		setNextFocus(conceptField, appliesToCombo);
		setNextFocus((JComponent) appliesToCombo.getEditor().getEditorComponent(), deducibleCombo);
		setNextFocus((JComponent) deducibleCombo.getEditor().getEditorComponent(), datePicker);
		setNextFocus(datePicker.getEditor(), paymentMethodCombo);
		setNextFocus((JComponent) paymentMethodCombo.getEditor().getEditorComponent(), totalAmountField);
		setNextFocus(totalAmountField, operationNumberField);
		setNextFocus(operationNumberField, commentsField);
		setNextFocus(commentsField, isrBaseField);
		setNextFocus(isrBaseField, ivaGeneralBaseField);
		setNextFocus(ivaGeneralBaseField, ivaGeneralDiscountField);
		setNextFocus(ivaGeneralDiscountField, ivaZfnBaseField);
		setNextFocus(ivaZfnBaseField, ivaZfnDiscountField);
		setNextFocus(ivaZfnDiscountField, ivaZeroBaseField);
		setNextFocus(ivaZeroBaseField, ivaZeroDiscountField);
		setNextFocus(ivaZeroDiscountField, ivaExemptBaseField);
		setNextFocus(ivaExemptBaseField, ivaExemptDiscountField);
		setNextFocus(ivaExemptDiscountField, iva16Field);
		setNextFocus(iva16Field, iva8Field);
		setNextFocus(iva8Field, getAcceptButton());

		// Preselects a rate from configuration: the matching base, discount and IVA fields become
		// editable and the other rate's checkbox is disabled, the same state toggleTax produces
		// when the box is checked by hand.
		if (prepago320) {
			ivaGeneralBaseField.setEditable(true);
			ivaGeneralDiscountField.setEditable(true);
			iva16CheckBox.setSelected(true);
			iva16Field.setEditable(true);
			iva8CheckBox.setEnabled(false);
		} else if (prepago325) {
			ivaZfnBaseField.setEditable(true);
			ivaZfnDiscountField.setEditable(true);
			iva8CheckBox.setSelected(true);
			iva8Field.setEditable(true);
			iva16CheckBox.setEnabled(false);
		}

		// One listener instance is shared by the base and discount fields of both rates; the 0%,
		// exempt and ISR fields do not get it.
		final IvaKeyListener keyAdapter = new IvaKeyListener(this);
		ivaGeneralBaseField.addKeyListener(keyAdapter);
		ivaZfnBaseField.addKeyListener(keyAdapter);
		ivaGeneralDiscountField.addKeyListener(keyAdapter);
		ivaZfnDiscountField.addKeyListener(keyAdapter);

		return mainPanel;
	}

	/**
	 * Rebuilds the deduction options from the current "Aplica Para" value: the combo is emptied, a
	 * blank first entry is added, and CfdiTaxUtils fills the rest; a blank selection leaves only
	 * the blank entry.
	 */
	private void reloadDeducibleOptions() {
		deducibleCombo.removeAllItems();
		deducibleCombo.addItem(""); //$NON-NLS-1$
		final var applyPara = StringUtils.stripToNull((String) appliesToCombo.getSelectedItem());
		if (applyPara != null) {
			CfdiTaxUtils.fillExpenseDeductionOptions(applyPara, deducibleCombo);

		}

	}

	/**
	 * Derives the breakdown from the total: with a rate checked, the base is total divided by (1 +
	 * rate), rounded, and the tax is that rounded base times the rate. For example, with a rate of
	 * 0.10, a total of 110 gives base 100 and tax 10.
	 */
	private void recalcTaxes() {
		final var total = NumericUtils.safeBg((BigDecimal) totalAmountField.getValue());
		// A total that is not above zero only copies the total into the ISR base and leaves every
		// IVA field as it is.
		if (NumericUtils.gtZero(total)) {
			if (iva16CheckBox.isSelected()) {
				// The same rounded base goes into both the ISR base and the general IVA base, and
				// discounts are reset to zero, so the validation in save sees equal bases.
				final var base = CurrencyUtils
						.round(NumericUtils.bgDivide(total, NumericUtils.bgAdd(MonthNames.IVA_16_RATE, NumericUtils.ONE)));
				isrBaseField.setValue(base);
				ivaGeneralBaseField.setValue(base);
				ivaZeroBaseField.setValue(NumericUtils.ZERO);
				ivaExemptBaseField.setValue(NumericUtils.ZERO);
				ivaGeneralDiscountField.setValue(NumericUtils.ZERO);
				ivaZeroDiscountField.setValue(NumericUtils.ZERO);
				ivaExemptDiscountField.setValue(NumericUtils.ZERO);
				// The tax is computed from the already rounded base rather than from the total, so
				// base plus tax can differ from the total by rounding.
				final var iva = CurrencyUtils.round(NumericUtils.bgMuliply(base, MonthNames.IVA_16_RATE));
				iva16Field.setValue(iva);
			} else if (iva8CheckBox.isSelected()) {
				final var base = CurrencyUtils
						.round(NumericUtils.bgDivide(total, NumericUtils.bgAdd(MonthNames.IVA_8_RATE, NumericUtils.ONE)));
				isrBaseField.setValue(base);
				ivaZfnBaseField.setValue(base);
				ivaZeroBaseField.setValue(NumericUtils.ZERO);
				ivaExemptBaseField.setValue(NumericUtils.ZERO);
				ivaZfnDiscountField.setValue(NumericUtils.ZERO);
				ivaZeroDiscountField.setValue(NumericUtils.ZERO);
				ivaExemptDiscountField.setValue(NumericUtils.ZERO);
				final var iva = CurrencyUtils.round(NumericUtils.bgMuliply(base, MonthNames.IVA_8_RATE));
				iva8Field.setValue(iva);
			} else {
				isrBaseField.setValue(total);
				ivaExemptBaseField.setValue(total);
			}
		} else {
			// Reached for a total of zero or below.
			isrBaseField.setValue(total);
		}
	}

	/**
	 * Recalcula el IVA de la tasa marcada a partir de su base menos su descuento.
	 */
	final void recalcIvaAmount() {
		// The 16 rate takes precedence; if it is not checked, the 8 rate fields are used even when
		// that box is not checked either. Example with rate 0.10: base 200 minus discount 50 gives
		// 150, and tax 15.
		final boolean sixteen = iva16CheckBox.isSelected();
		final BigDecimalTextField ivaBaseField = sixteen ? ivaGeneralBaseField : ivaZfnBaseField;
		final BigDecimalTextField ivaDescField = sixteen ? ivaGeneralDiscountField : ivaZfnDiscountField;
		final BigDecimalTextField ivaAmnField = sixteen ? iva16Field : iva8Field;
		final BigDecimal ivaRate = sixteen ? MonthNames.IVA_16_RATE : MonthNames.IVA_8_RATE;
		ivaAmnField.setValue(CurrencyUtils
				.round(NumericUtils.bgMuliply(NumericUtils.bgDel(NumericUtils.safeBg((BigDecimal) ivaBaseField.getValue()),
						NumericUtils.safeBg((BigDecimal) ivaDescField.getValue())), ivaRate)));
	}

	/**
	 * Called from the checkbox action listeners with the box that changed; sixteen selects which
	 * base, discount and amount fields belong to that box, and chk is the other box.
	 */
	private void toggleTax(JCheckBox source) {
		final boolean sixteen = source == iva16CheckBox;
		final BigDecimalTextField ivaBaseField = sixteen ? ivaGeneralBaseField : ivaZfnBaseField;
		final BigDecimalTextField ivaDescField = sixteen ? ivaGeneralDiscountField : ivaZfnDiscountField;
		final BigDecimalTextField ivaAmnField = sixteen ? iva16Field : iva8Field;
		final JCheckBox chk = sixteen ? iva8CheckBox : iva16CheckBox;
		// Checking a rate unlocks its fields and disables the other checkbox, which keeps both
		// rates from being active at once.
		if (source.isSelected()) {
			ivaBaseField.setEditable(true);
			ivaDescField.setEditable(true);
			ivaAmnField.setEditable(true);
			chk.setEnabled(false);
		} else {
			// Unchecking zeroes and locks the rate's fields and re-enables the other checkbox.
			ivaBaseField.setValue(NumericUtils.ZERO);
			ivaDescField.setValue(NumericUtils.ZERO);
			ivaAmnField.setValue(NumericUtils.ZERO);
			ivaBaseField.setEditable(false);
			ivaDescField.setEditable(false);
			ivaAmnField.setEditable(false);
			chk.setEnabled(true);
		}
		// Recalculates from the total afterwards, so for a positive total the bases just typed or
		// loaded are replaced by values derived from it.
		recalcTaxes();
	}

	/**
	 * Lets code outside this class, such as the nested listeners, move focus to the beneficiary
	 * input.
	 */
	final void focusBeneficiary() {
		beneficiaryPicker.getInputComponent().requestFocus();
	}

	/**
	 * Llena la forma con los valores de un pago para editarlo.
	 * 
	 * @param money el pago a editar
	 * @return el valor que devuelve el diálogo al cerrarse
	 */
	public boolean loadPayment(PagoRealizadoDto money) {
		// Runs before any field is read or written; every field used below is assigned only in
		// buildPanel.
		initComponents();
		// Keeping the loaded id makes save call updatePayment instead of createPayment when it is
		// non-zero.
		paymentId = money.getId();

		// Ids of 0 or below mean no beneficiary, and the picker is left empty; an id not found in
		// the provider list is also left unselected.
		if (money.getBeneficiarioId() > 0) {
			for (final PersonaDto item : beneficiaryPicker.getItems()) {
				if (item.getId() == money.getBeneficiarioId()) {
					beneficiaryPicker.select(item);
					break;
				}
			}
		}
		conceptField.setText(money.getConcepto());
		// The deduction options depend on this value, so they are rebuilt before the stored
		// deduction is selected; otherwise the stored value might not be among the items.
		appliesToCombo.setSelectedItem(money.getAplicaPara());
		reloadDeducibleOptions();
		deducibleCombo.setSelectedItem(money.getDeducible());
		datePicker.setDate(money.getFechaPago());
		paymentMethodCombo.setSelectedItem(money.getFormaPago());
		// A stored method that is not in the combo leaves the index at -1, so the first method is
		// selected instead.
		if (paymentMethodCombo.getSelectedIndex() == -1) {
			paymentMethodCombo.setSelectedIndex(0);
		}
		currencyField.setText(money.getMoneda());
		// The exchange rate is always cleared, matching save, which always stores a null rate.
		exchangeRateField.setText(null);
		totalAmountField.setValue(money.getMonto());
		operationNumberField.setText(money.getNumeroOperacion());

		// Walks the combo items because they are NamedObject wrappers, not account DTOs; an id of
		// 0 or an unknown id keeps the blank placeholder selected.
		if (money.getCuentaEmisorId() > 0) {
			for (int i = 0; i < issuingAccountCombo.getItemCount(); i++) {
				final NamedObject item = (NamedObject) issuingAccountCombo.getItemAt(i);
				if (money.getCuentaEmisorId() == item.getId()) {
					issuingAccountCombo.setSelectedIndex(i);
					break;
				}
			}
		}
		commentsField.setText(money.getComentarios());

		// Tax fields are filled only when JSON exists; without it the fields and checkboxes keep
		// whatever buildPanel set up from the configuration flags.
		if (money.getImpuestosMxn() != null) {
			JSONObject json = new JSONObject(money.getImpuestosMxn());
			// Accepts both the wrapped form {"0": {...}}, which save writes, and a flat object.
			if (json.has("0")) { //$NON-NLS-1$
				json = json.getJSONObject("0"); //$NON-NLS-1$
			}
			// "imp" is read with getBigDecimal, so a JSON object without it makes org.json throw;
			// the other amounts default to zero when absent.
			isrBaseField.setValue(json.getBigDecimal("imp")); //$NON-NLS-1$
			ivaGeneralBaseField.setValue(json.optBigDecimal("base_iva_gral", NumericUtils.ZERO)); //$NON-NLS-1$
			ivaZfnBaseField.setValue(json.optBigDecimal("base_iva_zfn", NumericUtils.ZERO)); //$NON-NLS-1$
			ivaZeroBaseField.setValue(json.optBigDecimal("base_iva_cero", NumericUtils.ZERO)); //$NON-NLS-1$
			ivaExemptBaseField.setValue(json.optBigDecimal("base_iva_exento", NumericUtils.ZERO)); //$NON-NLS-1$
			ivaGeneralDiscountField.setValue(json.optBigDecimal("desc_iva_gral", NumericUtils.ZERO)); //$NON-NLS-1$
			ivaZfnDiscountField.setValue(json.optBigDecimal("desc_iva_zfn", NumericUtils.ZERO)); //$NON-NLS-1$
			ivaZeroDiscountField.setValue(json.optBigDecimal("desc_iva_cero", NumericUtils.ZERO)); //$NON-NLS-1$
			ivaExemptDiscountField.setValue(json.optBigDecimal("desc_iva_exento", NumericUtils.ZERO)); //$NON-NLS-1$

			// These keys must be built exactly as in save, or a saved tax amount would not be
			// recognized when the payment is reopened.
			final String iva16Key = CurrencyUtils.taxKey("Traslado", "IVA", MonthNames.IVA_16_RATE_CODE); //$NON-NLS-1$ //$NON-NLS-2$
			final String iva8Key = CurrencyUtils.taxKey("Traslado", "IVA", MonthNames.IVA_8_RATE_CODE); //$NON-NLS-1$ //$NON-NLS-2$
			// If both rate keys are present, the 16 key wins and the 8 fields stay locked; this
			// mirrors the one-rate-at-a-time rule of toggleTax.
			if (json.has(iva16Key)) {
				ivaGeneralBaseField.setEditable(true);
				ivaGeneralDiscountField.setEditable(true);
				iva16CheckBox.setSelected(true);
				iva16CheckBox.setEnabled(true);
				iva16Field.setEditable(true);
				iva16Field.setValue(json.getBigDecimal(iva16Key));
				ivaZfnBaseField.setEditable(false);
				ivaZfnDiscountField.setEditable(false);
				iva8CheckBox.setSelected(false);
				iva8CheckBox.setEnabled(false);
				iva8Field.setEditable(false);
			} else if (json.has(iva8Key)) {
				ivaZfnBaseField.setEditable(true);
				ivaZfnDiscountField.setEditable(true);
				iva8CheckBox.setSelected(true);
				iva8CheckBox.setEnabled(true);
				iva8Field.setEditable(true);
				iva8Field.setValue(json.getBigDecimal(iva8Key));
				ivaGeneralBaseField.setEditable(false);
				ivaGeneralDiscountField.setEditable(false);
				iva16CheckBox.setSelected(false);
				iva16CheckBox.setEnabled(false);
				iva16Field.setEditable(false);
			} else {
				// No rate key present: both rate rows are locked and both checkboxes are enabled
				// and unchecked, so the user may pick either.
				ivaGeneralBaseField.setEditable(false);
				ivaGeneralDiscountField.setEditable(false);
				ivaZfnBaseField.setEditable(false);
				ivaZfnDiscountField.setEditable(false);
				iva16CheckBox.setSelected(false);
				iva16CheckBox.setEnabled(true);
				iva8CheckBox.setSelected(false);
				iva8CheckBox.setEnabled(true);
				iva16Field.setEditable(false);
				iva8Field.setEditable(false);
			}
		}

		// Listeners are attached only after the stored values are in place, so filling the form
		// does not trigger a reload or recalculation that would overwrite them.
		appliesToCombo.addItemListener((event) -> {
			reloadDeducibleOptions();
		});

		totalAmountField.addUserInputListener((comp) -> recalcTaxes());
		iva16CheckBox.addActionListener((evt) -> toggleTax((JCheckBox) evt.getSource()));
		iva8CheckBox.addActionListener((evt) -> toggleTax((JCheckBox) evt.getSource()));

		return showDialog();
	}

	/**
	 * After a successful save of a new payment this holds the id returned by createPayment.
	 */
	public int getPaymentId() {
		return paymentId;
	}

	/**
	 * Validation failures throw RuntimeException with the message shown to the user; nothing is
	 * persisted before all checks pass.
	 */
	@Override
	public void save() {

		// The beneficiary is optional and saved as id 0 when none is selected.
		final PersonaDto perBeneficiario = beneficiaryPicker.getSelected();
		final String concept = StringUtils.trimToNull(conceptField.getText());
		if (concept == null) {
			throw new RuntimeException("El concepto es requerido"); //$NON-NLS-1$
		}
		final String appliesTo = StringUtils.trimToNull((String) appliesToCombo.getSelectedItem());
		final String expenseDeduction = StringUtils.trimToNull((String) deducibleCombo.getSelectedItem());
		final Date date = datePicker.getDate();
		if (date == null) {
			throw new RuntimeException("La fecha es requerida"); //$NON-NLS-1$
		}
		final String paymentMethod = (String) paymentMethodCombo.getSelectedItem();
		if (paymentMethod == null) {
			throw new RuntimeException("La forma de pago es requerida"); //$NON-NLS-1$
		}
		final String currency = currencyField.getText();
		// A missing total is read as zero by safeBg and fails this check, as does any negative
		// total.
		final BigDecimal payAmount = NumericUtils.safeBg((BigDecimal) totalAmountField.getValue());
		if (NumericUtils.lteZero(payAmount)) {
			// error invalid pay amount
			throw new RuntimeException("El monto es requerido"); //$NON-NLS-1$
		}
		final NamedObject issuingAccount = (NamedObject) issuingAccountCombo.getSelectedItem();

		// Each empty numeric field is read through safeBg so the sums below work on every field.
		final var pBaseIsr = NumericUtils.safeBg((BigDecimal) isrBaseField.getValue());

		final var pBase16In = NumericUtils.safeBg((BigDecimal) ivaGeneralBaseField.getValue());
		final var pBase08In = NumericUtils.safeBg((BigDecimal) ivaZfnBaseField.getValue());
		final var pBase00In = NumericUtils.safeBg((BigDecimal) ivaZeroBaseField.getValue());
		final var pBaseExIn = NumericUtils.safeBg((BigDecimal) ivaExemptBaseField.getValue());

		final var pDésc16In = NumericUtils.safeBg((BigDecimal) ivaGeneralDiscountField.getValue());
		final var pDésc08In = NumericUtils.safeBg((BigDecimal) ivaZfnDiscountField.getValue());
		final var pDésc00In = NumericUtils.safeBg((BigDecimal) ivaZeroDiscountField.getValue());
		final var pDéscExIn = NumericUtils.safeBg((BigDecimal) ivaExemptDiscountField.getValue());

		// Sum of the four IVA bases minus the four discounts. Example: general base 100, zero base
		// 20, general discount 10 gives 110.
		final var baseTotal = NumericUtils.bgDel(NumericUtils.bgAdd(pBase16In, pBase08In, pBase00In, pBaseExIn),
				pDésc16In, pDésc08In, pDésc00In, pDéscExIn);

		// With the totals above, an ISR base of 105 is rejected, 110 passes silently, and 120 asks
		// for confirmation.
		if (NumericUtils.lt(pBaseIsr, baseTotal)) {
			throw new RuntimeException(
					"La base para ISR es menor que la suma de las bases de IVA menos sus descuentos");
		} else if (NumericUtils.gt(pBaseIsr, baseTotal)) {
			// Declining the confirmation returns before anything is built or stored, with
			// setKeepOpen(true) set.
			if (JOptionPane.showConfirmDialog(this,
					"La base para ISR es mayor que la base para IVA, ¿Continuar?", "Confirmación", //$NON-NLS-1$
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				setKeepOpen(true);
				return;
			}
		}

		final var pImp16In = NumericUtils.safeBg((BigDecimal) iva16Field.getValue());
		final var pImp08In = NumericUtils.safeBg((BigDecimal) iva8Field.getValue());

		// A checked rate needs a positive amount; an unchecked rate's amount is never written to
		// the JSON.
		if (iva16CheckBox.isSelected() && NumericUtils.lteZero(pImp16In)) {
			throw new RuntimeException("El IVA a la tasa 16% está marcado pero no existe cantidad");
		}
		if (iva8CheckBox.isSelected() && NumericUtils.lteZero(pImp08In)) {
			throw new RuntimeException("El IVA a la tasa 8% está marcado pero no existe cantidad");
		}

		// start json object composition

		final JSONObject json = new JSONObject();
		// "imp" is written with put directly, while the base and discount amounts go through
		// ExtraJsonParser.putDecimal.
		json.put("imp", pBaseIsr); //$NON-NLS-1$

		ExtraJsonParser.putDecimal(json, "base_iva_gral", pBase16In); //$NON-NLS-1$
		ExtraJsonParser.putDecimal(json, "base_iva_zfn", pBase08In); //$NON-NLS-1$
		ExtraJsonParser.putDecimal(json, "base_iva_cero", pBase00In); //$NON-NLS-1$
		ExtraJsonParser.putDecimal(json, "base_iva_exento", pBaseExIn); //$NON-NLS-1$

		ExtraJsonParser.putDecimal(json, "desc_iva_gral", pDésc16In); //$NON-NLS-1$
		ExtraJsonParser.putDecimal(json, "desc_iva_zfn", pDésc08In); //$NON-NLS-1$
		ExtraJsonParser.putDecimal(json, "desc_iva_cero", pDésc00In); //$NON-NLS-1$
		ExtraJsonParser.putDecimal(json, "desc_iva_exento", pDéscExIn); //$NON-NLS-1$

		// The tax keys match the ones loadPayment looks for to decide which rate checkbox to
		// restore.
		if (iva16CheckBox.isSelected()) {
			json.put(CurrencyUtils.taxKey("Traslado", "IVA", MonthNames.IVA_16_RATE_CODE), //$NON-NLS-1$ //$NON-NLS-2$
					NumericUtils.safeBg((BigDecimal) iva16Field.getValue()));
		}
		if (iva8CheckBox.isSelected()) {
			json.put(CurrencyUtils.taxKey("Traslado", "IVA", MonthNames.IVA_8_RATE_CODE), //$NON-NLS-1$ //$NON-NLS-2$
					NumericUtils.safeBg((BigDecimal) iva8Field.getValue()));
		}

		// end json object composition

		final JSONObject jsonTaxes = new JSONObject();
		// The breakdown is wrapped under key "0", which loadPayment unwraps when reading.
		jsonTaxes.put("0", json); //$NON-NLS-1$

		final PagoRealizadoDto money = new PagoRealizadoDto();
		// A new DTO is built on each save; a paymentId of 0 marks it as new for the branch at the
		// end.
		money.setId(paymentId);
		// The blank account placeholder also yields id 0, so 0 means "none" for both beneficiary
		// and issuing account.
		money.setBeneficiarioId(perBeneficiario != null ? perBeneficiario.getId() : 0);
		money.setConcepto(concept);
		money.setAplicaPara(appliesTo);
		money.setDeducible(expenseDeduction);
		money.setFechaPago(date);
		money.setFormaPago(paymentMethod);
		money.setMoneda(currency);
		// The MXN amount equals the entered amount and no exchange rate is stored; the receiving
		// account is always 0.
		money.setTipoCambio(null);
		money.setNumeroOperacion(StringUtils.trimToEmpty(operationNumberField.getText()));
		money.setMonto(payAmount);
		money.setCuentaEmisorId(issuingAccount != null ? issuingAccount.getId() : 0);
		money.setCuentaReceptorId(0);
		money.setComentarios(StringUtils.stripToNull(commentsField.getText()));
		money.setMontoMxn(payAmount);
		money.setImpuestosMxn(jsonTaxes.toString());

		// On create, the returned id is kept so a later save from the same dialog updates the
		// record instead of creating a duplicate.
		if (money.getId() == 0) {
			paymentId = paymentRepository.createPayment(money);
		} else {
			paymentRepository.updatePayment(money);
		}
	}

	/**
	 * Opens the person editor for a blank provider (not a client); when it returns true, the saved
	 * person is reread by id, appended to the picker's list and selected.
	 */
	final void addBeneficiary() {

		final PersonaDto client = new PersonaDto();
		client.setNombre(""); //$NON-NLS-1$
		client.setRfc(""); //$NON-NLS-1$
		client.setCurp(""); //$NON-NLS-1$
		client.setCliente(false);
		client.setNumeroCliente(null);
		client.setProveedor(true);
		client.setNumeroProveedor(null);
		client.setTipoProveedor(null);
		client.setTipoServicio(null);

		// The editor receives the same services as this dialog and is initialized before the Enter
		// binding, because the RFC field must exist when it is bound.
		final ClientEditorDialog dialog = new ClientEditorDialog(this, paymentService, facade, paymentRepository);
		dialog.setTitle("Beneficiario"); //$NON-NLS-1$
		dialog.setHeaderMessage("Rellene la información correspondiente"); //$NON-NLS-1$
		dialog.initComponents();
		bindRfcCheckOnEnter(dialog);
		dialog.setHeaderTitle("Agregar Beneficiario"); //$NON-NLS-1$
		// When the editor returns false, nothing is reread or added to the picker.
		if (dialog.loadPerson(client)) {
			final int beneficiaryId = dialog.getPersonId();
			final PersonaDto newBeneficiary = facade.findPerson(
					FilterFactory.toList(FilterFactory.eq("e.id", beneficiaryId))); //$NON-NLS-1$
			beneficiaryPicker.getItems().add(newBeneficiary);
			beneficiaryPicker.select(newBeneficiary);
		}
	}

	/**
	 * Binds Enter, while the editor's RFC field has focus, to a CheckRfcAction built with this
	 * dialog and the editor.
	 */
	private void bindRfcCheckOnEnter(ClientEditorDialog dialog) {
		final KeyStroke key = KeyStroke.getKeyStroke("pressed ENTER"); //$NON-NLS-1$
		dialog.getRfcField().getInputMap(JComponent.WHEN_FOCUSED).put(key, "checkRfc"); //$NON-NLS-1$
		dialog.getRfcField().getActionMap().put("checkRfc", new CheckRfcAction(this, dialog)); //$NON-NLS-1$
	}

	/**
	 * Opens the bank account dialog for a new account; on success the saved account is reread by
	 * id and appended as a bank/account item.
	 */
	final void addAccount() {

		final List bankItems = paymentService.findBanks();

		// The dialog gets an empty list for its first list argument and the current bank list for
		// the second.
		final BankAccountDialog dialog = new BankAccountDialog(this, paymentService, paymentRepository,
				Collections.EMPTY_LIST, bankItems);
		dialog.setHeaderTitle("Agregar Cuenta del Contribuyente"); //$NON-NLS-1$
		final CuentaBancariaDto account = new CuentaBancariaDto();
		if (dialog.loadAccount(account, false)) {
			final int accountId = dialog.getAccountId();
			final CuentaBancariaDto newAccount = facade.findBankAccount(FilterBuilder.byId(accountId));
			issuingAccountCombo.addItem(new NamedObject(newAccount.getId(),
					newAccount.getBancoNombre() + "/" + newAccount.getCuenta(), newAccount)); //$NON-NLS-1$
			// The new item is appended at the end rather than in account-number order, so its
			// index is the item count minus one.
			issuingAccountCombo.setSelectedIndex(issuingAccountCombo.getItemCount() - 1);
		}
	}

	/**
	 * Rereads the edited account and replaces the selected item at the same index, so its
	 * bank/account label is refreshed. Nothing happens when the selected item holds no account object.
	 */
	final void editAccount() {

		// The blank placeholder carries no object, which makes this null and ends the method
		// before any dialog opens.
		final CuentaBancariaDto oldAccount = (CuentaBancariaDto) ((NamedObject) issuingAccountCombo.getSelectedItem())
				.getObject();
		if (oldAccount == null) {
			return;
		}

		final List bankItems = paymentService.findBanks();

		final BankAccountDialog dialog = new BankAccountDialog(this, paymentService, paymentRepository,
				Collections.EMPTY_LIST, bankItems);
		dialog.setHeaderTitle("Modificar Cuenta del Contribuyente"); //$NON-NLS-1$
		if (dialog.loadAccount(oldAccount, false)) {
			// Rereads the account by id after the dialog succeeds, so the label reflects what was
			// stored rather than the object handed to the dialog.
			final CuentaBancariaDto account = facade.findBankAccount(FilterBuilder.byId(oldAccount.getId()));
			final NamedObject newAccount = new NamedObject(account.getId(),
					account.getBancoNombre() + "/" + account.getCuenta(), account); //$NON-NLS-1$
			// Removing the item changes the selection, so the index is captured first, reused for
			// the insert and then selected again to keep the account's position.
			final int index = issuingAccountCombo.getSelectedIndex();
			issuingAccountCombo.removeItemAt(index);
			issuingAccountCombo.insertItemAt(newAccount, index);
			issuingAccountCombo.setSelectedIndex(index);
		}
	}

}
