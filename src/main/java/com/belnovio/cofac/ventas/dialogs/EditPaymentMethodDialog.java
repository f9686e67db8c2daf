/*
 * Lets the user pick a payment method for an existing sale or remission ticket and saves it
 * through RecordService.setVentaCliente with the sale id. createContent fills the combo and
 * preselects the sale's current method, getSelectedPaymentMethod reads the choice back, and
 * onConfirm validates it.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.common.util.GuiUtils;

import java.awt.Window;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EditPaymentMethodDialog extends FormDialog {
	
	RecordService service;
	VentaDto sale;
	JComboBox<String> paymentCombo;
	
	public EditPaymentMethodDialog(Window window, RecordService service, VentaDto dto) {
		super(window);
		this.service = service;
		this.sale = dto;
		// The window title shows whether the ticket is a remission, and the form title shows its
		// folio.
		setTitle("Modificar " + (dto.isRemision() ? "Ticket de Remisión" : "Ticket de Venta"));
		setFormTitle("Folio: " + dto.getFolio());
		setFormDescription("Indique el método de pago correcto");
	}

	@Override
	protected JComponent createContent() {
		// Offers five catalog payment-form descriptions plus a literal "Crédito" entry.
		paymentCombo = GuiUtils.createComboBox();
		paymentCombo.addItem(PaymentFormCatalog.cash.getDescription());
		paymentCombo.addItem(PaymentFormCatalog.nominativeCheck.getDescription());
		paymentCombo.addItem(PaymentFormCatalog.electronicFundsTransfer.getDescription());
		paymentCombo.addItem(PaymentFormCatalog.creditCard.getDescription());
		paymentCombo.addItem(PaymentFormCatalog.debitCard.getDescription());
		paymentCombo.addItem("Crédito");
		final JPanel panel = new JPanel(new MigLayout("insets 10", "[]5[300!]"));
		panel.add(GuiUtils.createBoldSizedLabel("Método de Pago", 16));
		panel.add(paymentCombo, "growx, wrap 15");
		panel.add(createAcceptCancelPanel(),"span, al c");
		bindEnterNavigation(paymentCombo, this.getAcceptButton());
		// Preselects the sale's current method only when it equals one of the five catalog
		// descriptions. Any other value, including "Crédito", leaves the combo with no selection,
		// so the user must choose.
		if (PaymentFormCatalog.cash.getDescription().equals(this.sale.getMetodoPago()) || PaymentFormCatalog.nominativeCheck.getDescription().equals(this.sale.getMetodoPago())
				|| PaymentFormCatalog.electronicFundsTransfer.getDescription().equals(this.sale.getMetodoPago())
				|| PaymentFormCatalog.creditCard.getDescription().equals(this.sale.getMetodoPago())
				|| PaymentFormCatalog.debitCard.getDescription().equals(this.sale.getMetodoPago())) {
			paymentCombo.setSelectedItem(this.sale.getMetodoPago());
		} else {
			paymentCombo.setSelectedItem(null);
		}
		return panel;
	}
	
	public boolean isConfirmed() {
		return showDialog();
	}
	
	/**
	 * Returns null when nothing is selected, and onConfirm rejects that case.
	 */
	public String getSelectedPaymentMethod() {
		return (String)paymentCombo.getSelectedItem();
	}
	
	@Override
	public void onConfirm() {
		final String paymentMethod = getSelectedPaymentMethod();
		if (paymentMethod == null) {
			throw new RuntimeException("El método de pago es inválido");	
		}
		// The chosen text is stored as it appears, because the combo holds descriptions rather
		// than catalog codes.
		this.service.setVentaCliente(this.sale.getId(), paymentMethod);
	}

}
