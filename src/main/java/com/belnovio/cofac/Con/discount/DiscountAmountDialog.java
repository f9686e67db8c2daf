/*
 * Form for entering a discount amount, shown beside the read-only remaining balance, the amount
 * still to discount, the currency and a peso amount. Callers use loadDiscount, which builds the
 * layout, fills every field and returns the result of showDialog; getDescuento then reads the
 * entered value. When the user confirms, onConfirm checks the discount against the pending amount
 * and the balance, and throws a RuntimeException with a formatted message when a limit is broken.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * Diálogo en el que se captura el monto del descuento a aplicar.
 */
public class DiscountAmountDialog extends FormDialog{

	/**
	 * All numeric fields are created with the same arguments and the same display format.
	 */
	BigDecimalTextField saldoField, pendienteField, descuentoField;
	JTextField monedaField;
	BigDecimalTextField importeField;
  /**
   * Set by loadDiscount from CfdiReportUtils.isPesoAmount, using the currency code and the peso
   * amount.
   */
  boolean esCxP;
  /**
   * The peso amount as passed to loadDiscount.
   */
  BigDecimal montoOriginal;

	public DiscountAmountDialog(Window owner){
		super(owner);
		setTitle("Capturar Monto a Descontar");
		setFormDescription("Los campos con asterisco (*) son obligatorios");
	}

	@Override
	protected JComponent createContent() {
		saldoField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		pendienteField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		descuentoField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		monedaField=GuiUtils.createTextField();
		importeField=GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		JPanel content= new JPanel(new MigLayout("insets 10", "[]2[100!]2[60!]2[100!]"));
    // A form title starting with cxp in any letter case, such as CXP-12, gives CxP; any other
    // title gives CxC.
    String tipo = getFormTitle().toLowerCase().startsWith("cxp") ? "CxP" : "CxC";
		content.add(GuiUtils.createSimpleLabel("Saldo Restante en la "+tipo),"al r");
		content.add(GuiUtils.setReadOnly(saldoField),"growx, wrap");
		content.add(GuiUtils.createSimpleLabel("Por Descontar"), "al r");
		content.add(GuiUtils.setReadOnly(pendienteField),"growx, wrap");
		content.add(GuiUtils.createSimpleLabel("Descuento en moneda del CFDI"),"al r");
		content.add(descuentoField,"growx");
		content.add(GuiUtils.setReadOnly(monedaField),"growx");
		// Currency and peso amount share the discount's row, and only the discount field on that
		// row can be edited.
		content.add(GuiUtils.setReadOnly(importeField),"growx, wrap 15");
		content.add(createAcceptCancelPanel(),"span, al c");
		bindEnterNavigation(descuentoField, getAcceptButton());
		return content;
	}

	public boolean loadDiscount(BigDecimal saldo, BigDecimal pendiente, BigDecimal descuento, String tipoMoneda, BigDecimal montoPeso){
		// The fields are null until createContent runs, so the layout is built before the setters
		// below.
		buildLayout();
    // Both values come straight from the arguments and are stored before the dialog is shown.
    esCxP = CfdiReportUtils.isPesoAmount(tipoMoneda, montoPeso);
    montoOriginal = montoPeso;
		this.saldoField.setValue(saldo);
		this.pendienteField.setValue(pendiente);
		this.descuentoField.setValue(descuento);
		this.monedaField.setText(tipoMoneda);
		this.importeField.setValue(montoPeso);
		descuentoField.requestFocus();
		return showDialog();
	}

	public BigDecimal getDescuento(){
		return NumericUtils.safeBg(descuentoField.getValue());
	}

	@Override
	protected void onConfirm(){
		// The checks run in order and the first failure stops the confirm: with pending 500,
		// balance 300 and discount 400, the pending check passes and the balance check throws.
		// Zero is not below zero, so it passes the first check.
		BigDecimal descuento=getDescuento();
		if (NumericUtils.ltZero(descuento))
				throw new RuntimeException("El descuento debe ser mayor que cero");
		if (NumericUtils.gt(descuento, pendienteField.getValue()))
			throw new RuntimeException("El descuento ("+FormatUtils.MillionFormatSixDigits.format(descuento)+") debe ser menor o igual que el monto pendiente de descontar ("+FormatUtils.MillionFormatSixDigits.format(pendienteField.getValue())+")");
		if (NumericUtils.gt(descuento, saldoField.getValue()))
			throw new RuntimeException("El descuento ("+FormatUtils.MillionFormatSixDigits.format(descuento)+") es mayor que el saldo de la cuenta ("+FormatUtils.MillionFormatSixDigits.format(saldoField.getValue())+")");
	}
}
