/*
 * Shows a form for capturing or modifying a payment made to a beneficiary against one or more
 * accounts payable, and saves it together with its per-account movements. The caller passes lookup
 * maps keyed by account id, then calls loadPayment, which fills the fields from the given payment,
 * attaches the change listeners and shows the dialog. Changing the currency resets the exchange
 * rate and recomputes each movement's rate, tax split and MXN amount. editMovement edits one row
 * in a sub-dialog. save validates the fields, compares the total with the movement sum, and
 * creates or updates the payment depending on whether paymentId is zero.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.cofac.accountpicker.DateField2;
import com.belnovio.cofac.accountpicker.EntityChooserPanel;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.global.MonedaDto;
import com.belnovio.cofac.main.base.BaseDialog;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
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

/**
 * Registers itself as the item listener of its own combo boxes; itemStateChanged reacts only to
 * the apply-for and currency combos.
 */
public class PaymentCaptureDialog2 extends BaseDialog implements ItemListener
{
	DataService recordService;
	CrudFacade paymentRepository;
	ConfigService userSession;
	List<String> applyOptions;
	/**
	 * Accounts payable keyed by account id; recalculateMovements, save and editMovement look up
	 * each movement's account here by getCuentaId, so every movement shown needs an entry.
	 */
	Map<Integer, CuentaPorPagarDto> payableAccounts;
	List<MonedaDto> currencies;
	/**
	 * Tax lines per account id, under the same key as payableAccounts; used to split each paid
	 * amount and to sum the MXN amount.
	 */
	Map<Integer, List<CfdiImpuestoDto>> taxesByAccount;
	/**
	 * Expense items per account id, passed with the taxes to the distribution and to the movement
	 * editor.
	 */
	Map<Integer, List<PartidaEgresoDto>> expenseItemsByAccount;
	/**
	 * Optional prefix for the header text built in reloadPayeeAccounts.
	 */
	String conceptHeader;
	EntityChooserPanel<PersonaDto> beneficiaryPicker;
	JTextField conceptField;
	JComboBox applyForCombo;
	JComboBox deductibleCombo;
	DateField2 datePicker;
	JComboBox paymentFormCombo;
	ActionEventDisableableComboBox currencyCombo;
	BigDecimalTextField exchangeRateField;
	BigDecimalTextField totalAmountField;
	JTextField operationNumberField;
	JComboBox payerAccountCombo;
	JComboBox payeeAccountCombo;
	JTextField commentsField;
	/**
	 * Zero marks a new payment: it picks the "Nuevo" header and makes save create the record, then
	 * holds the id that creation returns.
	 */
	int paymentId;
	/**
	 * Copied from the loaded payment and written back unchanged on save.
	 */
	int receivedId;
	int receivedXmlId;
	/**
	 * One row per account-payable movement; its rows are the objects that save hands to the
	 * repository.
	 */
	PojoTable movementsTable;

	public PaymentCaptureDialog2(Window parent, ConfigService userSession,
			DataService recordService, CrudFacade paymentRepository,
			List<String> applyOptions,
			Map<Integer, CuentaPorPagarDto> payableAccounts,
			List<MonedaDto> currencies,
			Map<Integer, List<CfdiImpuestoDto>> taxesByAccount,
			Map<Integer, List<PartidaEgresoDto>> expenseItemsByAccount,
			String conceptHeader)
	{
		// Only stores collaborators and data; the widgets are created later in buildPanel.
		super(parent);
		this.userSession = userSession;
		this.recordService = recordService;
		this.paymentRepository = paymentRepository;
		this.applyOptions = applyOptions;
		this.payableAccounts = payableAccounts;
		this.currencies = currencies;
		this.taxesByAccount = taxesByAccount;
		this.expenseItemsByAccount = expenseItemsByAccount;
		this.conceptHeader = conceptHeader;
		setTitle("Capturar Pago");
		setHelpText("Los campos con asterisco (*) son obligatorios");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected JComponent buildPanel()
	{
		// Collects each distinct beneficiary id once; contains keeps duplicates out when several
		// accounts belong to the same person.
		List<Integer> beneficiaryIds = new ArrayList<Integer>();
		for (CuentaPorPagarDto account : payableAccounts.values())
			if (!beneficiaryIds.contains(account.getBeneficiarioId())) beneficiaryIds.add(account.getBeneficiarioId());
		// Only persons that own one of the payable accounts are offered, sorted by name.
		List<PersonaDto> beneficiaries = recordService.findPersonas(FilterBuilder.filterIn("e.id", beneficiaryIds), Order.toList(Order.asc("e.nombre")), -1, -1);
		// Payer accounts are the bank accounts with no person attached.
		List<CuentaBancariaDto> payerAccounts = recordService.findCuentasBancarias(FilterFactory.toList(FilterFactory.isNul("e.persona_id")), Order.toList(Order.asc("e.cuenta")), -1, -1);
		beneficiaryPicker = new EntityChooserPanel<PersonaDto>(PersonaDto.class, beneficiaries, new PojoColumn[] {
				new DefaultPojoColumn("rfc", "RFC").setSize("100"),
				new DefaultPojoColumn("nombre", "Nombre del Beneficiario").setSize("500"),
		}, new BeneficiaryChooserListener(this));
		conceptField = GuiUtils.createTextField();
		applyForCombo = GuiUtils.createAutocompletionComboBox();
		deductibleCombo = GuiUtils.createAutocompletionComboBox();
		datePicker = new DateField2();
		paymentFormCombo = GuiUtils.createComboBox();
		currencyCombo = new ActionEventDisableableComboBox();
		exchangeRateField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		totalAmountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		operationNumberField = GuiUtils.createTextField();
		payerAccountCombo = GuiUtils.createComboBox();
		payeeAccountCombo = GuiUtils.createComboBox();
		commentsField = GuiUtils.createTextField();
		// With zero or one beneficiary the picker is disabled, so the choice cannot be changed.
		beneficiaryPicker.setEnabled(beneficiaries.size() > 1);
		// The leading empty item means no apply-for option; reloadDeductibles treats it as null
		// and leaves only the blank deductible.
		applyForCombo.addItem("");
		for (String applyFor : applyOptions)
			applyForCombo.addItem(applyFor);
		applyForCombo.setSelectedIndex(0);
		// The two false flags and the disabled sorting keep table row indexes equal to model
		// indexes, which the loops over getPojo(i) depend on.
		movementsTable = new PojoTable(CuentaPorPagarMovimientoDto.class, new PojoColumn[] {
				new DefaultPojoColumn("cuentaConcepto", "CxP", "Concepto de la cuenta por pagar"),
				new DefaultPojoColumn("moneda", "Moneda"),
				new DefaultPojoColumn("tipoCambio", "T.C.", "Tipo de cambio", FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("parcialidad", "Parcialidad", "No. de parcialidad"),
				new DefaultPojoColumn("saldoAnterior", "Saldo Ant.", "Saldo anterior", FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("importePagado", "Pagado", "Importe pagado", FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("saldoInsoluto", "Saldo Ins", "Saldo insoluto", FormatUtils.MillionFormatSixDigits),
				new DefaultPojoColumn("importePagadoMxn", "Pagado MXN", "Importe pagado en pesos mexicanos", FormatUtils.MillionFormatSixDigits),
		}, false, false);
		movementsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		movementsTable.setPreferredScrollableViewportSize(new Dimension(120, 20));
		movementsTable.setSortingType(PojoTable.SORTING_DISABLED);
		JScrollPane movementsScrollPane = new JScrollPane(movementsTable);
		movementsTable.getParent().setBackground(Color.white);
		// Populate the paymentFormCombo combo with the catalog values.
		CatalogConstants.getAllConcepts().forEach(desc -> paymentFormCombo.addItem(ConceptRegistry.keyOf(desc)));
		new ComboBoxAutoCompletion(paymentFormCombo);
		for (MonedaDto moneda : currencies)
			currencyCombo.addItem(moneda.getCodigo());
		// Blank first entry with id 0; save stores the selected item's id, so choosing it records
		// no payer account.
		payerAccountCombo.addItem(new NamedObject<CuentaBancariaDto>(0, ""));
		for (CuentaBancariaDto payerAccount : payerAccounts)
			payerAccountCombo.addItem(new NamedObject<CuentaBancariaDto>(payerAccount.getId(), payerAccount.getBancoNombre() + "/" + payerAccount.getCuenta(), payerAccount));
		JPanel payerAccountPanel = new JPanel(new MigLayout("insets 0"));
		payerAccountPanel.add(GuiUtils.createButton(new AddPayerAccountAction(this)));
		payerAccountPanel.add(GuiUtils.createButton(new ModificarCuentaOrigenAction(this)));
		JPanel payeeAccountPanel = new JPanel(new MigLayout("insets 0"));
		payeeAccountPanel.add(GuiUtils.createButton(new AddPayeeAccountAction(this)));
		payeeAccountPanel.add(GuiUtils.createButton(new ModificarCuentaDestinoAction(this)));
		// Construir la forma.
		JPanel formPanel = new JPanel(
				new MigLayout(
						"insets 10",
						"[]5[150!]10[]5[150!] 5 [300,fill,grow]",
						"[][][][][][][][][][][][][150,fill,grow]15[]"
						));
		formPanel.add(GuiUtils.createBoldLabel("Beneficiario (*)"), "right");
		formPanel.add(beneficiaryPicker, "span 3, growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
		formPanel.add(conceptField, "span 3, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
		formPanel.add(applyForCombo, "span 2, growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Deducible Por"), "right");
		formPanel.add(deductibleCombo, "span 3, growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Fecha (*)"), "right");
		formPanel.add(datePicker, "growx");
		formPanel.add(GuiUtils.createSimpleLabel("hh:mm:ss"), "gapleft 20, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
		formPanel.add(paymentFormCombo, "span 3, growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Moneda (*)"), "right");
		formPanel.add(currencyCombo, "growx");
		formPanel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
		formPanel.add(exchangeRateField, "growx, wrap");
		formPanel.add(GuiUtils.createBoldLabel("Monto Total"), "right");
		formPanel.add(totalAmountField, "growx");
		formPanel.add(GuiUtils.createSimpleLabel("No. de Operación"), "right");
		formPanel.add(operationNumberField, "growx, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Cuenta del Contribuyente"), "right");
		formPanel.add(payerAccountCombo, "span 3, growx");
		formPanel.add(payerAccountPanel, "al l, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Cuenta del Proveedor"), "right");
		formPanel.add(payeeAccountCombo, "span 3, growx");
		formPanel.add(payeeAccountPanel, "al l, wrap");
		formPanel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
		formPanel.add(commentsField, "span, growx, wrap 15");
		formPanel.add(GuiUtils.reporteForm(GuiUtils.createButton(new ReportAction(this))), "skip 1, span, al l, wrap");
		formPanel.add(movementsScrollPane, "span, grow, wrap");
		formPanel.add(createButtonBar(), "span, center");
		addWindowListener(new DialogWindowListener(this));
		// Builds the Tab order by hand through the fields, using each editable combo's editor
		// component, since the focusable part is the editor rather than the combo itself.
		chainFocus(beneficiaryPicker.getSearchField(), conceptField);
		chainFocus(conceptField, applyForCombo);
		chainFocus((JComponent)applyForCombo.getEditor().getEditorComponent(), deductibleCombo);
		chainFocus((JComponent)deductibleCombo.getEditor().getEditorComponent(), datePicker.getDateSpinner().getEditor());
		chainFocus(datePicker.getDateSpinner().getEditor(), datePicker.getTimeSpinner());
		chainFocus(datePicker.getTimeSpinner(), paymentFormCombo);
		chainFocus((JComponent)paymentFormCombo.getEditor().getEditorComponent(), currencyCombo);
		chainFocus(currencyCombo, exchangeRateField);
		chainFocus(exchangeRateField, totalAmountField);
		chainFocus(totalAmountField, operationNumberField);
		chainFocus(operationNumberField, commentsField);
		chainFocus(commentsField, getLastFocusable());
		return formPanel;
	}

	@Override
	public void itemStateChanged(ItemEvent itemEvent)
	{
		// Deselection events are ignored, so each change runs the reload once, for the newly
		// selected item.
		if (itemEvent.getStateChange() == ItemEvent.SELECTED)
		{
			if (itemEvent.getSource() == applyForCombo)
				reloadDeductibles();
			else if (itemEvent.getSource() == currencyCombo)
				onCurrencyChanged();
		}
	}

	final void reloadPayeeAccounts()
	{
		// Clears the list before refilling it, so accounts of a previous beneficiary never remain.
		payeeAccountCombo.removeAllItems();
		PersonaDto beneficiary = beneficiaryPicker.getSelected();
		StringBuilder sb = new StringBuilder();
		if (conceptHeader != null) sb.append(conceptHeader);
		if (beneficiary != null)
		{
			// For example, with no header prefix, paymentId 0 and beneficiary "ACME" the header
			// reads "Nuevo pago para: ACME".
			sb.append((paymentId == 0 ? "Nuevo" : "Modificar") + " pago para: " + beneficiary.getNombre());
			@SuppressWarnings("unchecked")
			List<CuentaBancariaDto> payeeAccounts = recordService.findCuentasBancarias(FilterFactory.toList(FilterFactory.eq("e.persona_id", beneficiary.getId())), Order.toList(Order.asc("e.cuenta")), -1, -1);
			// Same blank id-0 entry as the payer combo, so no payee account can be chosen.
			payeeAccountCombo.addItem(new NamedObject<CuentaBancariaDto>(0, ""));
			for (CuentaBancariaDto payeeAccount : payeeAccounts)
				payeeAccountCombo.addItem(new NamedObject<CuentaBancariaDto>(payeeAccount.getId(), payeeAccount.getBancoNombre() + "/" + payeeAccount.getCuenta(), payeeAccount));
		}
		else sb.append("Seleccione Beneficiario");
		setHeaderText(sb.toString());
	}

	private void reloadDeductibles()
	{
		deductibleCombo.removeAllItems();
		// A blank entry is always present, even when no apply-for option is chosen.
		deductibleCombo.addItem("");
		// stripToNull turns the blank first option into null, so no deduction options are loaded
		// for it.
		String selectedOption = StringUtils.stripToNull((String)applyForCombo.getSelectedItem());
		if (selectedOption != null) CfdiTaxUtils.fillExpenseDeductionOptions(selectedOption, deductibleCombo);
	}

	private void onCurrencyChanged()
	{
		// MXN needs no rate: the field is emptied and locked. Any other currency starts at zero
		// and must be typed in.
		if ("MXN".equals((String)currencyCombo.getSelectedItem()))
		{
			exchangeRateField.setValue(null);
			exchangeRateField.setEditable(false);
		}
		else
		{
			exchangeRateField.setValue(NumericUtils.ZERO);
			exchangeRateField.setEditable(true);
		}
		// Runs while the rate may still be zero, which recalculateMovements treats as one.
		recalculateMovements();
		BigDecimal totalPagado = NumericUtils.ZERO;
		// The total becomes the sum of the rows' paid amounts; for example rows of 600 and 400
		// give 1000.
		for (int i = 0; i < movementsTable.getRowCount(); i++)
		{
			CuentaPorPagarMovimientoDto movimiento = (CuentaPorPagarMovimientoDto)movementsTable.getPojoModel().getPojo(i);
			totalPagado = NumericUtils.bgAdd(totalPagado, movimiento.getImportePagado());
		}
		totalAmountField.setValue(totalPagado);
	}

	final void recalculateMovements()
	{
		String newCurrency = (String)currencyCombo.getSelectedItem();
		BigDecimal tipoCambio = NumericUtils.safeBg((BigDecimal)exchangeRateField.getValue());
		// A zero rate is replaced by one, so the tax distribution never works with a zero rate.
		if (NumericUtils.eqZero(tipoCambio)) tipoCambio = NumericUtils.ONE;
		for (int i = 0; i < movementsTable.getRowCount(); i++)
		{
			CuentaPorPagarMovimientoDto movimiento = (CuentaPorPagarMovimientoDto)movementsTable.getPojoModel().getPojo(i);
			CuentaPorPagarDto account = payableAccounts.get(movimiento.getCuentaId());
			// Three cases for each row's rate: same currency as the payment gives none; an MXN
			// account gives one; otherwise the inverse of the account's rate rounded to six
			// places, for example an account rate of 20 gives 0.050000.
			if (newCurrency.equals(movimiento.getMoneda())) movimiento.setTipoCambio(null);
			else if ("MXN".equals(movimiento.getMoneda())) movimiento.setTipoCambio(NumericUtils.ONE);
			else movimiento.setTipoCambio(NumericUtils.bgRound(NumericUtils.bgDivide(NumericUtils.ONE, account.getTipoCambio()), 6));
			BigDecimal cfdiSubtotal = account.getCfdiSubtotal();
			BigDecimal cfdiDescuento = account.getCfdiDescuento();
			String cfdiMoneda = account.getMoneda();
			BigDecimal cfdiTipoCambio = movimiento.getTipoCambio();
			// Recomputes the row's tax map from the CFDI subtotal, discount and currency, both
			// rates and the amount paid; the map is then summed into the row's MXN amount.
			CfdiTaxUtils.applyTaxDistributionWithCurrency(
					movimiento.getImpuestosJson(),
					cfdiSubtotal, cfdiDescuento,
					newCurrency, tipoCambio,
					cfdiMoneda, cfdiTipoCambio,
					taxesByAccount.get(movimiento.getCuentaId()),
					expenseItemsByAccount.get(movimiento.getCuentaId()),
					movimiento.getImportePagado());
			movimiento.setImportePagadoMxn(CfdiTaxUtils.sumTaxAmounts(movimiento.getImpuestosJson(), taxesByAccount.get(movimiento.getCuentaId())));
			// Puts the changed object back at the same row so the table shows the new values.
			movementsTable.getPojoModel().replacePojo(movimiento, i);
		}
	}

	final void focusConceptField()
	{
		conceptField.requestFocus();
	}

	public boolean loadPayment(PagoRealizadoDto pago, List<CuentaPorPagarMovimientoDto> movimientos)
	{
		// Resets the form before loading, so values from an earlier use do not remain.
		clearFields();
		paymentId = pago.getId();
		receivedId = pago.getRecibidoId();
		receivedXmlId = pago.getRecibidoXmlId();
		// Matches the payment's beneficiary by id among the picker items; if none matches, null is
		// passed to select.
		if (pago.getBeneficiarioId() > 0)
		{
			PersonaDto beneficiary = null;
			for (PersonaDto ben : beneficiaryPicker.getItems())
				if (ben.getId() == pago.getBeneficiarioId()) beneficiary = ben;
			beneficiaryPicker.select(beneficiary);
		}
		// Must follow the beneficiary selection, because the payee accounts and header depend on
		// the selected person.
		reloadPayeeAccounts();
		conceptField.setText(pago.getConcepto());
		applyForCombo.setSelectedItem(pago.getAplicaPara());
		// Called by hand because the item listener is not yet attached; the deductible can only be
		// selected after its options exist.
		reloadDeductibles();
		deductibleCombo.setSelectedItem(pago.getDeducible());
		datePicker.setDate(pago.getFechaPago());
		paymentFormCombo.setSelectedItem(pago.getFormaPago());
		currencyCombo.setSelectedItem(pago.getMoneda());
		// Rate editability is set directly instead of through onCurrencyChanged, which would
		// overwrite the stored rate and total.
		exchangeRateField.setEditable(!"MXN".equals(pago.getMoneda()));
		exchangeRateField.setValue(pago.getTipoCambio());
		totalAmountField.setValue(pago.getMonto());
		operationNumberField.setText(pago.getNumeroOperacion());
		if (pago.getCuentaEmisorId() > 0)
		{
			// Selects the payer entry whose id matches; if none matches, the selection is left as
			// it is.
			for (int i = 0; i < payerAccountCombo.getItemCount(); i++)
			{
				NamedObject<CuentaBancariaDto> accountItem = (NamedObject<CuentaBancariaDto>)payerAccountCombo.getItemAt(i);
				if (pago.getCuentaEmisorId() == accountItem.getId())
				{
					payerAccountCombo.setSelectedIndex(i);
					break;
				}
			}
		}
		if (pago.getCuentaReceptorId() > 0)
		{
			for (int i = 0; i < payeeAccountCombo.getItemCount(); i++)
			{
				NamedObject<CuentaBancariaDto> accountItem = (NamedObject<CuentaBancariaDto>)payeeAccountCombo.getItemAt(i);
				if (pago.getCuentaReceptorId() == accountItem.getId())
				{
					payeeAccountCombo.setSelectedIndex(i);
					break;
				}
			}
		}
		commentsField.setText(pago.getComentarios());
		// The table model reads the caller's movement list, and rows edited later are the same
		// objects that save sends to the repository.
		movementsTable.getPojoModel().setDataSource(new LocalListPojoDataSource<CuentaPorPagarMovimientoDto>(movimientos));
		// Listeners are attached only after every field is filled, so the setSelectedItem calls
		// above do not run the reload and recalculation handlers.
		if (beneficiaryPicker.getItems().size() > 0) beneficiaryPicker.addPropertyChangeListener("elemento", new PersonaChangeListener(this));
		applyForCombo.addItemListener(this);
		paymentFormCombo.addItemListener(this);
		currencyCombo.addItemListener(this);
		exchangeRateField.addFocusListener(new PaymentFocusLostListener(this));
		// Returns the result of showDialog once the dialog closes.
		return showDialog();
	}

	@Override
	public void save()
	{
		// Each required field is checked in form order; the first missing one throws with its
		// message and nothing is saved.
		PersonaDto beneficiary = beneficiaryPicker.getSelected();
		if (beneficiary == null) throw new RuntimeException("El beneficiario es requerido");
		String concept = StringUtils.trimToNull(conceptField.getText());
		if (concept == null) throw new RuntimeException("El concepto es requerido");
		String aplicaPara = StringUtils.trimToNull((String)applyForCombo.getSelectedItem());
		String aplicaPor = StringUtils.trimToNull((String)deductibleCombo.getSelectedItem());
		Date paymentDate = datePicker.getDate();
		if (paymentDate == null) throw new RuntimeException("La fecha es requerida");
		String paymentForm = (String)paymentFormCombo.getSelectedItem();
		if (paymentForm == null) throw new RuntimeException("La forma de pago es requerida");
		String currency = (String)currencyCombo.getSelectedItem();
		if (currency == null) throw new RuntimeException("La moneda es requerida");
		BigDecimal exchangeRate = (BigDecimal)exchangeRateField.getValue();
		// The rate is required only for a currency other than MXN, and zero counts as missing.
		if (!"MXN".equals(currency))
			if (exchangeRate == null || NumericUtils.eqZero(exchangeRate)) throw new RuntimeException("El tipo de cambio es requerido");
		BigDecimal totalAmount = NumericUtils.safeBg((BigDecimal)totalAmountField.getValue());
		// A zero or negative total counts as missing.
		if (NumericUtils.lteZero(totalAmount)) throw new RuntimeException("El monto es requerido");
		NamedObject<CuentaBancariaDto> payerAccount = (NamedObject<CuentaBancariaDto>)payerAccountCombo.getSelectedItem();
		NamedObject<CuentaBancariaDto> payeeAccount = (NamedObject<CuentaBancariaDto>)payeeAccountCombo.getSelectedItem();
		List<CuentaPorPagarMovimientoDto> movimientos = new ArrayList<CuentaPorPagarMovimientoDto>(movementsTable.getRowCount());
		// When the payment is in MXN, the totals below are compared using each row's MXN amount;
		// otherwise they use the amount paid in the row currency.
		boolean mxn = !CurrencyUtils.isForeignCurrency(currency, exchangeRate);
		BigDecimal totalMovimientos = NumericUtils.ZERO;
		for (int i = 0; i < movementsTable.getRowCount(); i++)
		{
			CuentaPorPagarMovimientoDto movimiento = (CuentaPorPagarMovimientoDto)movementsTable.getPojoModel().getPojo(i);
			if (mxn) totalMovimientos = NumericUtils.bgAdd(totalMovimientos, movimiento.getImportePagadoMxn());
			else totalMovimientos = NumericUtils.bgAdd(totalMovimientos, movimiento.getImportePagado());
			movimientos.add(movimiento);
			// For rows whose account is not in MXN, the MXN amount is also stored in the row's tax
			// map under "pag_mxn".
			if (!"MXN".equals(payableAccounts.get(movimiento.getCuentaId()).getMoneda()))
			{
				movimiento.getImpuestosJson().put("pag_mxn", movimiento.getImportePagadoMxn());
			}
		}
		// A mismatch asks for confirmation; for example a total of 1000 with rows of 600 and 350
		// asks. Cancelling sets keep-open and returns without saving.
		if (NumericUtils.ne(totalAmount, totalMovimientos) &&
				JOptionPane.showConfirmDialog(this, "El monto total pagado no coincide con la suma de importes pagados en los cfdis, ¿Desea continuar?", "Confirmación", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
		{
			setKeepOpen(true);
			return;
		}
		PagoRealizadoDto pago = new PagoRealizadoDto();
		pago.setId(paymentId);
		pago.setBeneficiarioId(beneficiary.getId());
		pago.setConcepto(concept);
		pago.setAplicaPara(aplicaPara);
		pago.setDeducible(aplicaPor);
		pago.setFechaPago(paymentDate);
		pago.setFormaPago(paymentForm);
		pago.setMoneda(currency);
		pago.setTipoCambio(exchangeRate);
		pago.setNumeroOperacion(StringUtils.trimToEmpty(operationNumberField.getText()));
		pago.setMonto(totalAmount);
		// A null selection stores 0, the same as the blank entry.
		pago.setCuentaEmisorId(payerAccount != null ? payerAccount.getId() : 0);
		pago.setCuentaReceptorId(payeeAccount != null ? payeeAccount.getId() : 0);
		pago.setComentarios(StringUtils.stripToNull(commentsField.getText()));
		// MXN amount and MXN taxes are sent as null.
		pago.setMontoMxn(null);
		pago.setImpuestosMxn(null);
		pago.setRecibidoId(receivedId);
		pago.setRecibidoXmlId(receivedXmlId);
		// A new payment keeps the id returned by the repository, so a later save of the same
		// dialog updates instead of inserting again.
		if (paymentId == 0) paymentId = paymentRepository.savePagoRealizado(pago, movimientos, null);
		else paymentRepository.savePagoConMovimientos(pago, movimientos);
	}

	final void addPayerAccount()
	{
		// An empty person list is passed, the same way the payer accounts in the combo have no
		// person.
		BankAccountDialog dialog = new BankAccountDialog(this, userSession, paymentRepository, Collections.EMPTY_LIST, currencies);
		dialog.setDialogTitle("Agregar Cuenta del Contribuyente");
		if (dialog.openForAccount(new CuentaBancariaDto(), false))
		{
			int newAccountId = dialog.getAccountId();
			// Reads the new account back by the id the dialog returns, so the combo shows its
			// stored bank name and number; it is appended and selected.
			CuentaBancariaDto payerAccount = recordService.findCuentaBancaria(FilterBuilder.filterById(newAccountId));
			payerAccountCombo.addItem(new NamedObject<CuentaBancariaDto>(payerAccount.getId(), payerAccount.getBancoNombre() + "/" + payerAccount.getCuenta(), payerAccount));
			payerAccountCombo.setSelectedIndex(payerAccountCombo.getItemCount() - 1);
		}
	}

	@SuppressWarnings("unchecked")
	final void editPayerAccount()
	{
		CuentaBancariaDto payerAccount = ((NamedObject<CuentaBancariaDto>)payerAccountCombo.getSelectedItem()).getObject();
		BankAccountDialog dialog = new BankAccountDialog(this, userSession, paymentRepository, Collections.EMPTY_LIST, currencies);
		dialog.setDialogTitle("Modificar Cuenta del Contribuyente");
		if (dialog.openForAccount(payerAccount, false))
		{
			// Re-reads the edited account and replaces the entry at the same index, keeping its
			// position and selection.
			payerAccount = recordService.findCuentaBancaria(FilterBuilder.filterById(payerAccount.getId()));
			NamedObject<CuentaBancariaDto> item = new NamedObject(payerAccount.getId(), payerAccount.getBancoNombre() + "/" + payerAccount.getCuenta(), payerAccount);
			int selectedIndex = payerAccountCombo.getSelectedIndex();
			payerAccountCombo.removeItemAt(selectedIndex);
			payerAccountCombo.insertItemAt(item, selectedIndex);
			payerAccountCombo.setSelectedIndex(selectedIndex);
		}
	}

	@SuppressWarnings("unchecked")
	final void addPayeeAccount()
	{
		PersonaDto beneficiary = beneficiaryPicker.getSelected();
		// A payee account belongs to the beneficiary, so one must be chosen first.
		if (beneficiary == null) throw new RuntimeException("Seleccione un beneficiario primero");
		PersonaDto persona = recordService.findPersona(FilterBuilder.filterById(beneficiary.getId()));
		List<PersonaDto> empresas = Arrays.asList(persona);
		BankAccountDialog dialog = new BankAccountDialog(this, userSession, paymentRepository, empresas, currencies);
		dialog.setDialogTitle("Agregar Cuenta del Proveedor");
		CuentaBancariaDto payeeAccount = new CuentaBancariaDto();
		// The new account is preset with the beneficiary's person id, and the dialog is given that
		// person as its only choice.
		payeeAccount.setPersonaId(beneficiary.getId());
		if (dialog.openForAccount(payeeAccount, false))
		{
			int newAccountId = dialog.getAccountId();
			CuentaBancariaDto payerAccount = recordService.findCuentaBancaria(FilterBuilder.filterById(newAccountId));
			payeeAccountCombo.addItem(new NamedObject<CuentaBancariaDto>(payerAccount.getId(), payerAccount.getBancoNombre() + "/" + payerAccount.getCuenta(), payerAccount));
			payeeAccountCombo.setSelectedIndex(payeeAccountCombo.getItemCount() - 1);
		}
	}

	@SuppressWarnings("unchecked")
	final void editPayeeAccount()
	{
		// The owner passed to the dialog is looked up from the selected account's person id.
		CuentaBancariaDto payerAccount = ((NamedObject<CuentaBancariaDto>)payeeAccountCombo.getSelectedItem()).getObject();
		PersonaDto beneficiary = recordService.findPersona(FilterBuilder.filterById(payerAccount.getPersonaId()));
		List<PersonaDto> empresas = Arrays.asList(beneficiary);
		BankAccountDialog dialog = new BankAccountDialog(this, userSession, paymentRepository, empresas, currencies);
		dialog.setDialogTitle("Modificar Cuenta del Proveedor");
		if (dialog.openForAccount(payerAccount, false))
		{
			// Same in-place replacement as editPayerAccount, for the payee combo.
			payerAccount = recordService.findCuentaBancaria(FilterBuilder.filterById(payerAccount.getId()));
			NamedObject<CuentaBancariaDto> item = new NamedObject(payerAccount.getId(), payerAccount.getBancoNombre() + "/" + payerAccount.getCuenta(), payerAccount);
			int selectedIndex = payeeAccountCombo.getSelectedIndex();
			payeeAccountCombo.removeItemAt(selectedIndex);
			payeeAccountCombo.insertItemAt(item, selectedIndex);
			payeeAccountCombo.setSelectedIndex(selectedIndex);
		}
	}

	final void editMovement()
	{
		String newCurrency = (String)currencyCombo.getSelectedItem();
		BigDecimal tipoCambio = null;
		// For a foreign payment the rate must be entered before a row can be edited, since the row
		// dialog converts with it.
		if (!"MXN".equals(newCurrency))
		{
			tipoCambio = (BigDecimal)exchangeRateField.getValue();
			if (tipoCambio == null || NumericUtils.eqZero(tipoCambio)) throw new RuntimeException("Debe proporcionar primero el tipo de cambio para la moneda extranjera");
		}
		int selectedRow = movementsTable.getSelectedRow();
		CuentaPorPagarMovimientoDto movimiento = (CuentaPorPagarMovimientoDto)movementsTable.getPojoModel().getPojo(selectedRow);
		ImporteMonedaDialog dialog = new ImporteMonedaDialog(this,
				payableAccounts.get(movimiento.getCuentaId()),
				taxesByAccount.get(movimiento.getCuentaId()),
				expenseItemsByAccount.get(movimiento.getCuentaId()));
		// Only when the sub-dialog confirms are the rate, amounts, balance and tax map copied back
		// into the row and the row replaced in the table; the total field is not recomputed here.
		if (dialog.editAmount(newCurrency, tipoCambio, movimiento))
		{
			movimiento.setTipoCambio(dialog.getTipoCambio());
			movimiento.setImportePagado(dialog.getImportePagado());
			movimiento.setSaldoInsoluto(dialog.getSaldoInsoluto());
			movimiento.setImportePagadoMxn(dialog.getImportePagadoMxn());
			movimiento.setImpuestosJson(dialog.getImpuestosJson());
			movementsTable.getPojoModel().replacePojo(movimiento, selectedRow);
		}
	}
}
