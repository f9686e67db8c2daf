/*
 * Keeps the inputs for one payment entry consistent with the chosen form of payment. The
 * constructor fills the combo from the three include flags, builds the optional read-only detail
 * row when importeParcial is given, and attaches the listeners last. A new combo selection runs
 * refreshState, which sets labels, editability and focus for that form, toggles the owner's method
 * tabs, and ends with owner.updateChange. Typed amounts reach the owner through update. The reset
 * method returns the combo to index 0 and locks the fields without notifying the owner.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.aux.catalog.BankCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.ui.AutoCompletePanel;
import com.belnovio.common.swing.action.UserInputListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Inputs for one payment. The chosen form of payment decides which fields are editable and what
 * the labels say. Every amount edit makes the owner recompute change.
 */
final class PaymentInputPanel implements UserInputListener, ItemListener {
	int tipo;
	JComboBox formaCombo;
	JTextField referenceField;
	JTextField bankField;
	/**
	 * Offers BankCatalog entries with a name column and a description column. In refreshState it
	 * is enabled only for the nominative check.
	 */
	AutoCompletePanel<NamedDescription> bankSelector;
	/**
	 * refreshState sets firstLabel, secondLabel and thirdLabel together with referenceField,
	 * bankField and bankSelector. Each label is blank whenever its input is locked.
	 */
	JLabel firstLabel;
	JLabel secondLabel;
	JLabel thirdLabel;
	/**
	 * Right-aligned amount input whose user-input listener is this panel. refreshState and reset
	 * detach that listener while they write to the field.
	 */
	BigDecimalTextField amountField;

	BigDecimalTextField changeField;
	BigDecimalTextField receivedField;

	JPanel detailPanel;

	/**
	 * Receives setMethodTabsEnabled and updateChange calls, and is also handed to the bank
	 * selector's converter.
	 */
	final PaymentDialog owner;

	PaymentInputPanel(final PaymentDialog owner, final int tipo, final boolean includeSelect,
			final boolean includeCredit, final boolean includePending, final BigDecimal importeParcial) {
		super();
		this.owner = owner;
		this.tipo = tipo;
		this.formaCombo = GuiUtils.createComboBox();
		this.referenceField = GuiUtils.createTextField();
		this.bankField = GuiUtils.createTextField();
		// The converter gets both this panel and the owner, so choosing a bank can reach either of
		// them.
		this.bankSelector = new AutoCompletePanel<>(NamedDescription.class,
				BankCatalog.catalog.getEntries(), new PojoColumn[] {
						new DefaultPojoColumn("name", "Clave").setSize("80"),
						new DefaultPojoColumn("description", "Nombre").setSize("200") },
				new NamedDescriptionConverter(this, owner));
		this.firstLabel = GuiUtils.createBoldSizedLabel("", 16);
		this.secondLabel = GuiUtils.createBoldSizedLabel("", 16);
		this.thirdLabel = GuiUtils.createBoldSizedLabel("", 16);
		this.amountField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);

		// changeField, receivedField and detailPanel exist only when importeParcial is given;
		// otherwise they stay null.
		if (importeParcial != null) {
			this.changeField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
			this.receivedField = GuiUtils.createBigDecimal(9, 6, FormatUtils.MillionFormatSixDigits);
		}

		// With neither credit nor pending, the full list is offered, optionally headed by
		// "Seleccionar". includeCredit wins over includePending, and each leaves a single fixed
		// choice.
		if (!includeCredit && !includePending) {
			if (includeSelect) {
				this.formaCombo.addItem("Seleccionar");
			}
			// reset selects index 0, which is the placeholder only when includeSelect is true. For
			// example, with includeSelect false there are six items and index 0 is cash.
			this.formaCombo.addItem(PaymentFormCatalog.cash.getDescription());
			this.formaCombo.addItem(PaymentFormCatalog.nominativeCheck.getDescription());
			this.formaCombo.addItem(PaymentFormCatalog.electronicFundsTransfer.getDescription());
			this.formaCombo.addItem(PaymentFormCatalog.creditCard.getDescription());
			this.formaCombo.addItem(PaymentFormCatalog.debitCard.getDescription());
			// "Crédito" and "Pendiente" are plain strings, not catalog descriptions, so
			// refreshState sends them to its final branch.
			this.formaCombo.addItem("Crédito");
		} else if (includeCredit) {
			this.formaCombo.addItem("Crédito");
		} else {
			this.formaCombo.addItem("Pendiente");
		}
		GuiUtils.makeAutocompletionComboBox(this.formaCombo);
		this.formaCombo.setFont(new Font(null, Font.BOLD, 16));
		this.referenceField.setFont(new Font(null, Font.BOLD, 16));
		this.bankField.setFont(new Font(null, Font.BOLD, 16));
		this.bankSelector.getSearchField().setFont(new Font(null, Font.BOLD, 16));
		this.amountField.setFont(new Font(null, Font.BOLD, 16));
		if (importeParcial != null) {
			this.changeField.setFont(new Font(null, Font.BOLD, 16));
			this.receivedField.setFont(new Font(null, Font.BOLD, 16));
		}
		this.amountField.setHorizontalAlignment(JTextField.RIGHT);
		if (importeParcial != null) {
			this.changeField.setHorizontalAlignment(JTextField.CENTER);
			this.receivedField.setHorizontalAlignment(JTextField.RIGHT);
			// The detail row reads "* importeParcial = received", and both fields are read-only.
			this.changeField.setValue(importeParcial);
			this.detailPanel = new JPanel(new MigLayout("insets 0", "[15!]5[100!]5[15!]5[200!]"));
			this.detailPanel.add(GuiUtils.createBoldSizedLabel("*", 16), "al c");
			this.detailPanel.add(GuiUtils.setReadOnly(changeField), "growx");
			this.detailPanel.add(GuiUtils.createBoldSizedLabel("=", 16), "al c");
			this.detailPanel.add(GuiUtils.setReadOnly(receivedField), "growx");
		}

		// Listeners are attached last. The first addItem already selects an item, and attaching
		// them earlier would run refreshState and updateChange before setup is done.
		this.formaCombo.addItemListener(this);
		this.amountField.addUserInputListener(this);
	}

	@Override
	public void itemStateChanged(ItemEvent evt) {
		// Each change fires DESELECTED for the old item and SELECTED for the new one. Filtering on
		// SELECTED makes refreshState run once per change.
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			refreshState();
		}
	}

	/**
	 * The amount listener is detached while fields are set programmatically, so those changes
	 * don't reach update(). The owner is then recomputed once at the end.
	 */
	void refreshState() {
		var forma = formaCombo.getSelectedItem();
		amountField.removeUserInputListener(this);
		// The placeholder choice clears and locks everything but leaves the method tabs as they
		// were.
		if ("Seleccionar".equals(forma)) {
			referenceField.setText(null);
			referenceField.setEditable(false);
			firstLabel.setText(null);
			bankField.setText(null);
			bankField.setEditable(false);
			secondLabel.setText(null);
			bankSelector.setEnabled(false);
			thirdLabel.setText(null);
			bankSelector.select((NamedDescription) null);
			amountField.setValue(null);
			amountField.setEditable(false);
		} else if (PaymentFormCatalog.cash.getDescription().equals(forma)) {
			amountField.setEditable(true);
			referenceField.setText(null);
			referenceField.setEditable(false);
			firstLabel.setText(null);
			bankField.setText(null);
			bankField.setEditable(false);
			secondLabel.setText(null);
			bankSelector.setEnabled(false);
			thirdLabel.setText(null);
			bankSelector.select((NamedDescription) null);
			amountField.requestFocus();
			owner.setMethodTabsEnabled(true);
		} else if (PaymentFormCatalog.nominativeCheck.getDescription().equals(forma)) {
			amountField.setEditable(true);
			referenceField.setText(null);
			referenceField.setEditable(true);
			referenceField.requestFocus();
			firstLabel.setText("No. de Cheque");
			bankField.setText(null);
			bankField.setEditable(true);
			secondLabel.setText("Nombre del Emisor");
			bankSelector.setEnabled(true);
			thirdLabel.setText("Banco Emisor");
			owner.setMethodTabsEnabled(true);
		} else if (PaymentFormCatalog.electronicFundsTransfer.getDescription().equals(forma)) {
			amountField.setEditable(true);
			referenceField.setText(null);
			referenceField.setEditable(true);
			referenceField.requestFocus();
			firstLabel.setText("Referencia (opcional)");
			bankField.setText(null);
			bankField.setEditable(false);
			secondLabel.setText(null);
			bankSelector.setEnabled(false);
			thirdLabel.setText(null);
			bankSelector.select((NamedDescription) null);
			owner.setMethodTabsEnabled(true);
		} else if (PaymentFormCatalog.creditCard.getDescription().equals(forma)
				|| PaymentFormCatalog.debitCard.getDescription().equals(forma)) {
			amountField.setEditable(true);
			referenceField.setText(null);
			referenceField.setEditable(true);
			referenceField.requestFocus();
			firstLabel.setText("Últimos 4 Dígitos");
			bankField.setText(null);
			bankField.setEditable(true);
			secondLabel.setText("No. de Autorización");
			bankSelector.setEnabled(false);
			thirdLabel.setText(null);
			bankSelector.select((NamedDescription) null);
			owner.setMethodTabsEnabled(true);
		} else {
			amountField.setValue(NumericUtils.ZERO);
			amountField.setEditable(false);
			referenceField.setText(null);
			referenceField.setEditable(false);
			firstLabel.setText(null);
			bankField.setText(null);
			bankField.setEditable(false);
			secondLabel.setText(null);
			bankSelector.setEnabled(false);
			thirdLabel.setText(null);
			bankSelector.select((NamedDescription) null);
			owner.setMethodTabsEnabled(false);
		}
		// The listener is restored before updateChange, so the owner reads the amount this method
		// just set. Every branch, the placeholder included, ends with this one recomputation.
		amountField.addUserInputListener(this);
		owner.updateChange();
	}

	@Override
	public void update(JComponent source) {
		// The source argument is ignored, and each user edit of the amount triggers a full
		// recompute in the owner.
		owner.updateChange();
	}

	/**
	 * Selects index 0 with the item listener detached, so refreshState does not run. Unlike
	 * refreshState, this calls no updateChange and leaves the tabs untouched.
	 */
	public void reset() {
		formaCombo.removeItemListener(this);
		formaCombo.setSelectedIndex(0);
		formaCombo.addItemListener(this);
		// These steps mirror the placeholder branch of refreshState. Here the bank selector is
		// cleared before it is disabled.
		referenceField.setText(null);
		referenceField.setEditable(false);
		firstLabel.setText(null);
		bankField.setText(null);
		bankField.setEditable(false);
		secondLabel.setText(null);
		bankSelector.select((NamedDescription) null);
		bankSelector.setEnabled(false);
		thirdLabel.setText(null);
		// The amount listener is detached so that clearing the value does not reach update and the
		// owner.
		amountField.removeUserInputListener(this);
		amountField.setValue(null);
		amountField.setEditable(false);
		amountField.addUserInputListener(this);
	}

}
