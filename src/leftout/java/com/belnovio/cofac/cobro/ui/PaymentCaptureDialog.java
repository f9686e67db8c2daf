/*
 * Captures or edits one payment against a CFDI and keeps that payment's per-item tax distribution
 * in MXN. The constructor stores the services and amounts, builds the tax panel from the stored
 * taxes and derives maxAmount from the CFDI total and the amount already paid. loadPayment builds
 * the form, copies the payment into the widgets, reads this CFDI's entry from the tax JSON,
 * attaches listeners and shows the dialog. updateTaxes redistributes taxes for the amount typed,
 * capped at maxAmount. save validates the form, writes it back to the payment and inserts or
 * updates it. addBankAccount and editBankAccount keep the issuer-account combo in step with
 * BankAccountDialog.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.cobro.dialog.BaseDialog;
import com.belnovio.cofac.cobro.dialog.MonedaPanel;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.report.ConfigService;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.cofac.accountpicker.DateField2;
import com.belnovio.cofac.partidas.table.CfdiPartidaTablePanel;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.ComboBoxAutoCompletion;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.payroll.catalog.ConceptRegistry;

import java.awt.Color;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PaymentCaptureDialog extends BaseDialog {
	ConfigService sourceProvider;
	DataService accountService;
	CrudFacade accountDao;

	/**
	 * Options for the "Aplica Para" combo, placed after a leading blank entry.
	 */
	List<String> applicableConcepts;
	BigDecimal baseAmount;
	BigDecimal taxBase;

	/**
	 * Full CFDI total; save checks the entered amount against it according to paymentType.
	 */
	BigDecimal cfdiTotal;
	BigDecimal cfdiPaid;
	/**
	 * Upper bound that updateTaxes applies to the amount before distributing taxes.
	 */
	BigDecimal maxAmount;

	PagoRealizadoDto payment;
	List<? extends CfdiPartidaDto> items;
	/**
	 * Chosen through setAccumulable, which must run before the content is built, because
	 * createContent picks the label and refreshDeductibles picks the option source from this flag.
	 */
	boolean acumulable;
	/**
	 * COMPLETO requires the amount to reach cfdiTotal; PARCIAL requires it to stay below.
	 */
	EstadoCobro paymentType;

	JTextField concept;
	JComboBox appliesTo;
	JComboBox deductibleBy;
	DateField2 paymentDate;
	JComboBox paymentMethod;
	JTextField operationNumber;
	JTextField currency;
	BigDecimalTextField exchangeRate;
	BigDecimalTextField amount;
	BigDecimalTextField amountMxn;
	JComboBox issuerAccount;
	JTextField comments;
	CfdiPartidaTablePanel impuestoPanel;
	/**
	 * Unlike the other widgets, it is created in the constructor from dbTaxes, so it already holds
	 * the stored taxes when createContent lays it out.
	 */
	MonedaPanel taxPanel;

	public PaymentCaptureDialog(Window owner, ConfigService sourceProvider, DataService accountService,
			CrudFacade accountDao, List<String> applicableConcepts, BigDecimal baseAmount, BigDecimal taxBase,
			BigDecimal cfdiTotal, BigDecimal cfdiPaid, PagoRealizadoDto payment, List<CfdiImpuestoDto> dbTaxes,
			List<? extends CfdiPartidaDto> items, EstadoCobro paymentType) {
		super(owner);
		this.sourceProvider = sourceProvider;
		this.accountService = accountService;
		this.accountDao = accountDao;
		this.applicableConcepts = applicableConcepts;
		this.baseAmount = baseAmount;
		this.taxBase = taxBase;
		this.taxBase = taxBase;
		this.cfdiTotal = cfdiTotal;
		this.cfdiPaid = cfdiPaid;
		// Example: with cfdiTotal 1000 and cfdiPaid 400, this is the 600 that updateTaxes treats
		// as the remaining balance to cover.
		this.maxAmount = NumericUtils.bgDel(cfdiTotal, cfdiPaid);
		this.payment = payment;
		this.items = items;
		this.paymentType = paymentType;
		this.taxPanel = new MonedaPanel(dbTaxes);
		setTitle("Capturar Pago");
		setHeaderTitle("Agregar Pago con un Monto Total del CFDI de " + FormatUtils.MillionFormatSixDigits.format(cfdiTotal));
		setHeaderDescription("Los campos con asterisco (*) son obligatorios");
	}

	public void setAccumulable(boolean v) {
		this.acumulable = v;
	}

	@Override
	protected JComponent createContent() {
		// Only accounts whose persona_id is null are offered as issuer accounts, ordered by
		// account number.
		List<CuentaBancariaDto> dbBankAccounts = this.accountService.findCuentasBancarias(
				FilterFactory.toList(FilterFactory.isNul("e.persona_id")), Order.toList(Order.asc("e.cuenta")), -1, -1);

		this.concept = GuiUtils.createTextField();
		this.appliesTo = GuiUtils.createAutocompletionComboBox();
		this.deductibleBy = GuiUtils.createAutocompletionComboBox();
		this.paymentDate = new DateField2();
		this.paymentMethod = GuiUtils.createComboBox();
		this.operationNumber = GuiUtils.createTextField();
		this.currency = GuiUtils.createTextField();
		this.exchangeRate = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		this.amount = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		this.amountMxn = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		this.issuerAccount = GuiUtils.createComboBox();
		this.comments = GuiUtils.createTextField();
		this.impuestoPanel = new CfdiPartidaTablePanel(this.items);
		JScrollPane scrollPaneHijos = new JScrollPane(this.impuestoPanel.getTable());
		this.impuestoPanel.getTable().setBackground(Color.white);
		// Cargar los conceptos aplicables
		appliesTo.addItem("");
		// The blank entry added just before lets "applies to" stay empty, which save trims to
		// null.
		for (String applicableConcept : this.applicableConcepts) {
			appliesTo.addItem(applicableConcept);
		}
		appliesTo.setSelectedIndex(0);

		// Cargar las formas de pago
		CatalogConstants.paymentMethods().forEach((description) -> {
			// The combo holds the key derived from each catalog description, and save stores the
			// selected string unchanged as formaPago.
			paymentMethod.addItem(ConceptRegistry.keyOf(description));
		});
		new ComboBoxAutoCompletion(paymentMethod);

		// Cargar las cuentas
		issuerAccount.addItem(new NamedObject(0, ""));
		// The placeholder item has id 0, so an empty selection saves cuentaEmisorId as 0. Each
		// real item carries its DTO so editBankAccount can get it back.
		for (CuentaBancariaDto account : dbBankAccounts) {
			issuerAccount.addItem(new NamedObject(account.getId(), account.getBancoNombre() + "/" + account.getCuenta(),
					account));
		}
		JPanel issuerAccountPanel = new JPanel(new MigLayout("insets 0", "[]2[]2[]"));
		issuerAccountPanel.add(issuerAccount, "w 260!");
		issuerAccountPanel.add(GuiUtils.createButton(new AddIssuerAccountAction(this)));
		issuerAccountPanel
				.add(GuiUtils.createButton(new EditIssuerAccountAction(this)));

		// Five columns; the tax panel on the right spans nine rows, and the item table row below
		// takes the remaining height.
		JPanel panel = new JPanel(new MigLayout("insets 10",
				"[]5[150!]10[]5[150!] 5 [300,fill,grow]",
				"[]2[]2[]2[]2[]2[]2[]2[]2[]2[]2[200,fill,grow]15[]"));
		panel.add(GuiUtils.createBoldLabel("Concepto (*)"), "right");
		panel.add(concept, "span 3, growx");
		panel.add(taxPanel, "spanx, spany 9, align r, aligny t, wrap");
		panel.add(GuiUtils.createSimpleLabel("Aplica Para"), "right");
		panel.add(appliesTo, "span 2, growx, wrap");
		// Reads acumulable at layout time, so changing the flag after the content exists does not
		// relabel the field.
		panel.add(GuiUtils.createSimpleLabel(this.acumulable ? "Acumulable Por" : "Deducible Por"), "right");
		panel.add(deductibleBy, "span 3, growx,wrap");
		panel.add(GuiUtils.createBoldLabel("Fecha de Pago (*)"), "right");
		panel.add(paymentDate, "growx,wrap");
		panel.add(GuiUtils.createBoldLabel("Forma de Pago (*)"), "right");
		panel.add(paymentMethod, "span 3,growx,wrap");
		panel.add(GuiUtils.createSimpleLabel("No de Operación"), "right");
		panel.add(operationNumber, "growx,wrap");
		// Fila con monto y moneda
		panel.add(GuiUtils.createSimpleLabel("Monto Total"), "right");
		panel.add(amount, "growx");
		panel.add(GuiUtils.createSimpleLabel("Moneda (*)"), "right");
		// Currency, MXN amount and exchange rate are read-only; only the amount is editable, and
		// updateTaxes takes currency and rate from the payment, not from these fields.
		panel.add(GuiUtils.setReadOnly(this.currency), "growx,wrap");
		// Fila con monto en moneda local y tipo de cambio
		panel.add(GuiUtils.createSimpleLabel("Monto Total en MXN"), "right");
		panel.add(GuiUtils.setReadOnly(this.amountMxn), "growx");
		panel.add(GuiUtils.createSimpleLabel("Tipo de Cambio"), "right");
		panel.add(GuiUtils.setReadOnly(exchangeRate), "growx,wrap");
		// Fila con cuenta emisora
		panel.add(GuiUtils.createSimpleLabel("Cuenta Emisora"), "right");
		panel.add(issuerAccountPanel, "span,growx,wrap");
		panel.add(GuiUtils.createSimpleLabel("Comentarios"), "right");
		panel.add(comments, "span,growx,wrap");
		panel.add(scrollPaneHijos, "span,grow,wrap 15");
		panel.add(createButtonPanel(), "span,center");

		this.addWindowListener(new PaymentCaptureWindowListener(this));

		// Chains Enter or focus traversal from field to field. For the autocompleting combos the
		// link is made on the editor component, because that component, not the combo, holds focus
		// while typing.
		linkFocus(concept, appliesTo);
		linkFocus((JComponent) this.appliesTo.getEditor().getEditorComponent() /* appliesTo */, deductibleBy);
		linkFocus((JComponent) deductibleBy.getEditor().getEditorComponent() /* deductibleBy */, paymentDate);
		linkFocus(paymentDate, paymentMethod);
		linkFocus((JComponent) paymentMethod.getEditor().getEditorComponent() /* paymentMethod */, operationNumber);
		linkFocus(operationNumber, currency);
		linkFocus(currency, exchangeRate);
		linkFocus(exchangeRate, amount);
		linkFocus(amount, comments);
		linkFocus(comments, getAcceptButton());
		return panel;
	}

	/**
	 * Rebuilds the deductible options from scratch, always starting with a blank. A blank or
	 * whitespace-only "applies to" leaves only the blank. Otherwise acumulable selects
	 * sales-discount options or expense-deduction options for that concept.
	 */
	private void refreshDeductibles() {
		this.deductibleBy.removeAllItems();
		this.deductibleBy.addItem("");
		final String concept = StringUtils.stripToNull((String) this.appliesTo.getSelectedItem());
		if (concept != null) {
			if (this.acumulable)
				CfdiTaxUtils.fillSalesDiscountOptions(concept, this.deductibleBy);
			else
				CfdiTaxUtils.fillExpenseDeductionOptions(concept, this.deductibleBy);
		}
	}

	/**
	 * Amount comes from the field, treated through safeBg when empty; currency and exchange rate
	 * come from the stored payment. Example: typing 800 with maxAmount 600 distributes taxes over
	 * 600, while the MXN total below still uses 800.
	 */
	final void updateTaxes() {
		BigDecimal amount = NumericUtils.safeBg((BigDecimal) this.amount.getValue());
		String currency = this.payment.getMoneda();
		BigDecimal exchangeRate = this.payment.getTipoCambio();
		BigDecimal amountMax = amount;

		// Evitamos que el monto del pago exceda el importe restante por cubrir del CFDI
		if (NumericUtils.gt(amountMax, this.maxAmount))
			amountMax = this.maxAmount;

		// applyTaxDistribution fills this object from the bases, rate, current taxes and items;
		// the tax panel then shows that result.
		JSONObject partidaPropiedades = new JSONObject();
		CfdiTaxUtils.applyTaxDistribution(partidaPropiedades, this.baseAmount, this.taxBase, currency, exchangeRate,
				this.taxPanel.getCurrentTaxes(), this.items, amountMax);
		this.taxPanel.setTaxes(partidaPropiedades);

		// Example: 100 in USD at a rate of 17.5 gives 1750 after rounding. A null currency also
		// takes this conversion branch, since the comparison is made on the literal.
		if (!"MXN".equals(currency)) {
			this.amountMxn.setValue(CurrencyUtils.roundAmount(NumericUtils.bgMuliply(amount, exchangeRate)));
		} else {
			this.amountMxn.setValue(amount);
		}
	}

	final void focusConcept() {
		this.concept.requestFocus();
	}

	/**
	 * Order matters. The content is built first so the widgets exist. Deductibles are refreshed
	 * before the stored value is selected so that value can be found. The appliesTo listener is
	 * added only after loading, so setting the stored value does not fire a refresh that would
	 * clear the deductible just chosen.
	 */
	public boolean loadPayment() {
		this.buildContent();
		this.concept.setText(this.payment.getConcepto());
		this.appliesTo.setSelectedItem(this.payment.getAplicaPara());
		this.refreshDeductibles();
		this.deductibleBy.setSelectedItem(this.payment.getDeducible());
		this.paymentDate.setDate(this.payment.getFechaPago());
		this.paymentMethod.setSelectedItem(this.payment.getFormaPago());
		// If the stored payment method is not one of the combo items, the first method is selected
		// instead.
		if (this.paymentMethod.getSelectedIndex() == -1)
			this.paymentMethod.setSelectedIndex(0);
		this.operationNumber.setText(this.payment.getNumeroOperacion());
		this.currency.setText(this.payment.getMoneda());
		this.exchangeRate.setValue(this.payment.getTipoCambio());
		this.amount.setValue(this.payment.getMonto());
		this.amountMxn.setValue(this.payment.getMontoMxn());
		// The id 0 placeholder is skipped by this guard; if no item matches the stored id, the
		// combo keeps its current selection.
		if (this.payment.getCuentaEmisorId() > 0) {
			for (int i = 0; i < this.issuerAccount.getItemCount(); i++) {
				NamedObject item = (NamedObject) this.issuerAccount.getItemAt(i);
				if (this.payment.getCuentaEmisorId() == item.getId()) {
					this.issuerAccount.setSelectedIndex(i);
					break;
				}
			}
		}
		this.comments.setText(this.payment.getComentarios());
		// impuestosMxn is a JSON object keyed by the related CFDI id. The max of the two ids picks
		// whichever one is set: with egresoId 0 and ingresoId 57 the key is "57". org.json's
		// getJSONObject throws if that key is missing.
		JSONObject taxesObject = new JSONObject(this.payment.getImpuestosMxn());
		JSONObject partidaImpuestos = taxesObject
				.getJSONObject(Integer.toString(Math.max(this.payment.getEgresoId(), this.payment.getIngresoId())));
		this.taxPanel.setTaxes(partidaImpuestos);

		this.appliesTo.addItemListener((e) -> {
			refreshDeductibles();
		});

		this.amount.addKeyListener(new AmountKeyListener(this));

		// Returns whatever showDialog reports for how the dialog was closed.
		return showDialog();
	}

	@Override
	public void save() {
		String concepto = StringUtils.trimToNull(this.concept.getText());
		if (concepto == null)
			throw new RuntimeException("El concepto es requerido");
		String aplicaPara = StringUtils.trimToNull((String) this.appliesTo.getSelectedItem());
		String deducible = StringUtils.trimToNull((String) this.deductibleBy.getSelectedItem());
		Date pago = this.paymentDate.getDate();
		if (pago == null)
			throw new RuntimeException("La fecha de pago es requerida");
		String formaPago = (String) this.paymentMethod.getSelectedItem();
		if (formaPago == null)
			throw new RuntimeException("La forma de pago es requerida");
		String operacionNo = StringUtils.trimToNull(this.operationNumber.getText());
		NamedObject emisora = ((NamedObject) this.issuerAccount.getSelectedItem());
		BigDecimal amount = NumericUtils.safeBg((BigDecimal) this.amount.getValue());
		// The check is against cfdiTotal, not the remaining balance. With a total of 1000, a
		// complete payment of 999 is rejected, and so is a partial payment of 1000.
		if (this.paymentType == EstadoCobro.COMPLETO && NumericUtils.lt(amount, this.cfdiTotal))
			throw new RuntimeException("El monto pagado (" + CofacUtils.formatMillions(amount)
					+ "), debe ser igual o mayor que el total del CFDI: " + CofacUtils.formatMillions(this.cfdiTotal));
		if (this.paymentType == EstadoCobro.PARCIAL && NumericUtils.gte(amount, this.cfdiTotal))
			throw new RuntimeException("El monto pagado (" + CofacUtils.formatMillions(amount)
					+ "), debe ser menor que el total del CFDI: " + CofacUtils.formatMillions(this.cfdiTotal));
		// Check if there is a taxbase diff
		BigDecimal baseIsr = this.taxPanel.getBaseIsr();
		BigDecimal baseIva = this.taxPanel.getBaseIva();
		// At most one alert is set, because the two comparisons exclude each other. Cancelling
		// sets keepOpen and returns before the payment is modified, so the user can keep editing.
		String alert = null;
		if (NumericUtils.lt(baseIsr, baseIva))
			alert = "La sumatoria de bases para IVA (" + CofacUtils.formatMillions(baseIva)
					+ ") es MAYOR a la base para ISR (" + CofacUtils.formatMillions(baseIsr) + "), ¿Continuar?";
		if (NumericUtils.gt(baseIsr, baseIva))
			alert = "La sumatoria de bases para IVA (" + CofacUtils.formatMillions(baseIva)
					+ ") es MENOR a la base para ISR (" + CofacUtils.formatMillions(baseIsr) + "), ¿Continuar?";
		if (alert != null) {
			int result = JOptionPane.showConfirmDialog(this, alert, "Confirmación", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.OK_OPTION) {
				setKeepOpen(true);
				return;
			}
		}

		this.payment.setConcepto(concepto);
		this.payment.setAplicaPara(aplicaPara);
		this.payment.setDeducible(deducible);
		this.payment.setFechaPago(pago);
		this.payment.setFormaPago(formaPago);
		this.payment.setMonto(amount);
		// Saves whatever the MXN field holds, as loaded from the payment or as last computed by
		// updateTaxes.
		this.payment.setMontoMxn((BigDecimal) this.amountMxn.getValue());
		this.payment.setNumeroOperacion(operacionNo);
		this.payment.setCuentaEmisorId(emisora != null ? emisora.getId() : 0);
		// The receiving account is always cleared on save.
		this.payment.setCuentaReceptorId(0);
		this.payment.setComentarios(StringUtils.trimToNull(this.comments.getText()));
		// Parses the existing tax JSON again and replaces only this CFDI's key, so entries stored
		// under other keys are kept.
		final JSONObject jsonObject = new JSONObject(this.payment.getImpuestosMxn());
		jsonObject.put(Integer.toString(Math.max(this.payment.getEgresoId(), this.payment.getIngresoId())),
				this.taxPanel.getTaxes());
		this.payment.setImpuestosMxn(jsonObject.toString());

		// Id 0 marks a new payment. The egreso link is tried before the ingreso link, and the
		// returned id is stored so a later save updates instead of inserting. When neither link is
		// set, it throws after the fields above have already been copied into the payment.
		if (this.payment.getId() == 0) {
			if (this.payment.getEgresoId() > 0) {
				this.payment.setId(this.accountDao.insertPagoEgreso(this.payment));
			} else if (this.payment.getIngresoId() > 0) {
				this.payment.setId(this.accountDao.insertPagoIngreso(this.payment));
			} else {
				throw new RuntimeException("El pago no está asociado a ningun cfdi emitido o recibido");
			}
		} else {
			this.accountDao.updatePago(this.payment);
		}
	}

	/**
	 * Opens BankAccountDialog on an empty account. When it is accepted, the account is read back
	 * by its new id so the combo label uses stored bank data, then appended and selected.
	 */
	final void addBankAccount() {
		final List satBankCodes = this.sourceProvider.getBankCatalog();
		final BankAccountDialog accountDialog = new BankAccountDialog(this, this.sourceProvider, this.accountDao,
				Collections.emptyList(), satBankCodes);
		accountDialog.setHeaderTitle("Agregar Cuenta del Contribuyente");
		if (accountDialog.openForAccount(new CuentaBancariaDto(), false)) {
			int accountId = accountDialog.getAccountId();
			final CuentaBancariaDto account = this.accountService
					.getCuentaBancaria(FilterBuilder.filterById(accountId));
			this.issuerAccount.addItem(new NamedObject(account.getId(), account.getBancoNombre() + "/" + account.getCuenta(), account));
			this.issuerAccount.setSelectedIndex(this.issuerAccount.getItemCount() - 1);
		}
	}

	/**
	 * Uses the DTO carried by the selected NamedObject and, after a successful edit, reloads it
	 * from storage so the combo shows the saved bank name and account.
	 */
	final void editBankAccount() {
		// Obtener la cuenta seleccionada en el comboBox
		final CuentaBancariaDto account = (CuentaBancariaDto) ((NamedObject) this.issuerAccount.getSelectedItem()).getObject();
		// Show the edit dialog
		final List satBankCodes = this.sourceProvider.getBankCatalog();
		final BankAccountDialog accountDialog = new BankAccountDialog(this, this.sourceProvider, this.accountDao,
				Collections.emptyList(), satBankCodes);
		accountDialog.setHeaderTitle("Modificar Cuenta del Contribuyente");
		if (accountDialog.openForAccount(account, false)) {
			final CuentaBancariaDto dbAccount = this.accountService
					.getCuentaBancaria(FilterBuilder.filterById(account.getId()));
			final NamedObject namedObject = new NamedObject(dbAccount.getId(),
					dbAccount.getBancoNombre() + "/" + dbAccount.getCuenta(), dbAccount);
			// The index is saved first because removing the selected item changes the selection;
			// the fresh item is inserted at the same position and selected again.
			int selectedIndex = this.issuerAccount.getSelectedIndex();
			this.issuerAccount.removeItemAt(selectedIndex);
			this.issuerAccount.insertItemAt(namedObject, selectedIndex);
			this.issuerAccount.setSelectedIndex(selectedIndex);
		}
	}
}
