/*
 * Modal form for scheduling a year-end bonus payment for one employee. The caller passes a
 * suggested day count and an upper limit to setValues, which shows the dialog, and then reads the
 * chosen date and days back through the getters. validateFields rejects a missing date, missing
 * days, or days above the limit by throwing a RuntimeException whose message is meant for the
 * user.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.nomina.dialog.BaseDialog;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class AguinaldoPaymentDialog extends BaseDialog {

	JXDatePicker fechaPagoField;

	BigDecimalTextField diasField;

	/**
	 * Upper bound for the days field. Only setValues sets it, so validation depends on setValues
	 * having been called first.
	 */
	BigDecimal diasMaximos;

	public AguinaldoPaymentDialog(Window parent, int anio, EmpleadoNominaDto empleado) {
		super(parent);

		setTitle("Pagar Aguinaldo");
		setHeader("Programar Pago de Aguinaldo del " + anio);
		setDescription(
				"No de empleado: " + empleado.getNumero() + ", " + empleado.getPersonaNombre());
	}

	@Override
	protected JComponent buildPanel() {
		fechaPagoField = GuiUtils.createDatePicker(FormatUtils.SimpleDateFormat, null);
		diasField = GuiUtils.createBigDecimal(2, 2, FormatUtils.TwoDigitsTwoDecimalsFormat);

		JPanel panel = new JPanel(new MigLayout("insets 10, wrap 2", "[]5[100!][130!]"));

		panel.add(GuiUtils.createSimpleLabel("Fecha para el Pago"));
		panel.add(fechaPagoField, "growx");
		panel.add(GuiUtils.createSimpleLabel("Dias a Pagar"));
		panel.add(diasField, "growx, wrap");
		panel.add(buttonPanel(), "span, align center");
		return panel;
	}

	/**
	 * Prefills the days with the suggestion but always clears the payment date, so the user must
	 * pick one. It returns whatever accepted() reports.
	 */
	public boolean setValues(BigDecimal dias, BigDecimal diasMaximos) {
		this.diasMaximos = diasMaximos;
		clearFields();

		fechaPagoField.setDate(null);
		diasField.setValue(dias);
		return accepted();
	}

	public Date getFechaPago() {
		return fechaPagoField.getDate();
	}

	public BigDecimal getDias() {
		return (BigDecimal) diasField.getValue();
	}

	@Override
	public void validateFields() {
		if (getFechaPago() == null) {
			throw new RuntimeException("La fecha de pago es inválida");
		}

		BigDecimal dias = getDias();
		if (dias == null) {
			throw new RuntimeException("Los días a pagar son inválidos");
		}

		// Example: with diasMaximos of 15, entering 15 passes and 15.5 is rejected, with the limit
		// shown in the two-decimal format.
		if (NumericUtils.gt(dias, diasMaximos) == true) {
			throw new RuntimeException(
					"Los días a pagar no pueden ser mayores a: " + FormatUtils.TwoDigitsTwoDecimalsFormat.format(diasMaximos));
		}

	}
}
