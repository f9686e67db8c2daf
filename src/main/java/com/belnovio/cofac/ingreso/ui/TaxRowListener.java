/*
 * Drives one tax row of an ItemEditorPanel: a check box, an amount field holding the taxable base
 * and, for non-exempt taxes, a read-only field showing the computed tax. Ticking the box copies
 * importe minus descuento into the amount, and editing the amount normalises it to two decimals.
 * Both paths recalculate the tax and the candidate values; ticking or unticking the box then asks
 * the owner to update its totals.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.cofac.ui.DecimalTextField;
import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.common.swing.action.UserInputListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.cofac.util2.CfdiReportUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

class TaxRowListener implements UserInputListener,
		ActionListener {

	final ItemEditorPanel owner;
	
	TaxRowListener(ItemEditorPanel owner, ImpuestoDto impuesto,
			boolean trasladadosLocales, boolean retenidosLocales) {
		super();
		this.owner = owner;
		this.impuesto = impuesto;
		
		// Local taxes take the trasladados flag and all others take the retenidos flag; the result
		// only matters while the box is ticked.
		this.editable = this.impuesto.isLocal()
				? trasladadosLocales
				: retenidosLocales;
		
		checkBox = GuiUtils.createCheckBox(impuesto.getNombreUnico());
		checkBox.addActionListener(this);

		amountField = new DecimalTextField(FormatUtils.MillionFormat, null, null, 2);
		amountField.setEditable(false);
		// Exempt taxes get no rateField and no input listener, so rateField stays null, and both
		// actionPerformed and recalculate check for that.
		if (!CfdiReportUtils.isTrasladoExento(impuesto.getTipo())) {
			rateField = GuiUtils.createBigDecimal(10, 6,
					FormatUtils.MillionFormatSixDigits);
			rateField.setValue(null);
			rateField.setEditable(false);
			amountField.addUserInputListener(this);
		}
	}

	ImpuestoDto impuesto;
	boolean editable;
	JCheckBox checkBox;
	DecimalTextField amountField;
	BigDecimalTextField rateField;
	/**
	 * Cent amounts from the last recalculate, stepping by paso from min up to max.
	 */
	List<BigDecimal> values;

	@Override
	public void actionPerformed(ActionEvent e) {
		if (checkBox.isSelected()) {
			BigDecimal importe = NumericUtils.safeBg(owner.importeField.getValue());
			BigDecimal descuento = NumericUtils.safeBg(owner.descuentoField.getValue());
			// Example: an importe of 1000.00 and a descuento of 100.00 give a base of 900.00.
			amountField.setValue(importe.subtract(descuento));
			recalculate();
		} else {
			amountField.setValue((BigDecimal) null);
			if (rateField != null) {
				rateField.setValue(null);
			}
		}
		// Editing needs both the ticked box and the editable flag set at construction.
		amountField.setEditable(checkBox.isSelected() && editable);
		// Runs on both branches, so unticking the box also refreshes the owner's totals.
		owner.updateTotals();
	}

	@Override
	public void update(JComponent component) {
		BigDecimal importe = amountField.getValue();
		// A cleared field becomes 0.00, so recalculate never sees null from this path.
		if (importe == null) {
			amountField.setValue(NumericUtils.newBg(0, 2));
		} else if (importe.scale() != 2) {
			// setScale(2) is called without a rounding mode: 10.5 becomes 10.50, but 10.005 throws
			// ArithmeticException.
			amountField.setValue(importe.setScale(2));
		}
		recalculate();
	}

	private void recalculate() {
		if (rateField == null) {
			return;
		}
		// A zero percentage shows zero and skips the range, leaving values as they were.
		if (NumericUtils.eqZero(impuesto.getPorcentaje())) {
			rateField.setValue(NumericUtils.ZERO);
			return;
		}
		BigDecimal importe = amountField.getValue();
		// Example: a percentage of 16 becomes 0.160000, so a 900.00 base shows a tax of 144.00.
		BigDecimal rate = impuesto.getPorcentaje().divide(
				NumericUtils.ONE_HUNDRED, 6, RoundingMode.HALF_UP);
		// The range is the base widened by mitadPaso below and by epsilon above, times the rate,
		// then floored and ceiled to cents.
		BigDecimal min = importe.subtract(ItemEditorPanel.mitadPaso).multiply(rate)
				.setScale(2, RoundingMode.DOWN);
		BigDecimal max = importe.add(ItemEditorPanel.epsilon).multiply(rate)
				.setScale(2, RoundingMode.UP);
		List<BigDecimal> values = new ArrayList<BigDecimal>();
		// Includes max; if min already exceeds max, the list is empty.
		while (NumericUtils.lte(min, max)) {
			values.add(min);
			min = min.add(ItemEditorPanel.paso);
		}
		// The displayed figure uses the unwidened base.
		rateField.setValue(CfdiReportUtils.round2(importe.multiply(rate)));
		// The local list replaces the field only after it is complete.
		this.values = values;
	}

}
