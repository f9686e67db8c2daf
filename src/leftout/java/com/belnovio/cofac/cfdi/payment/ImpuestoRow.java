/*
 * One tax line in an InvoiceItemDialog, made of a check box, a read-only amount field and, for
 * taxes that are not fixed amounts, a percent field. Ticking the box fills the amount from the
 * owner's importe and descuento, and unticking clears it. Every change ends with
 * owner.updateTotals(). For non-fixed taxes the row also listens to its own amount field, so edits
 * there recompute the percent field.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.cofac.dto.empresa.ImpuestoDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.widgets.AmountTextField;
import com.belnovio.common.swing.action.UserInputListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

class ImpuestoRow implements UserInputListener, ActionListener {

    ImpuestoDto impuesto;

    boolean defaultSelected;

    JCheckBox checkBox;

    AmountTextField amountField;

    BigDecimalTextField percentField;
    
    final InvoiceItemDialog owner;

    ImpuestoRow(InvoiceItemDialog owner, ImpuestoDto impuestoDto, boolean defaultTraslado, boolean defaultRetencion) {
	this.owner = owner;
	this.impuesto = impuestoDto;
	// Local taxes take the traslado default, and all others take the retención default.
	this.defaultSelected = impuestoDto.isLocal() ? defaultTraslado : defaultRetencion;
	this.checkBox = GuiUtils.createCheckBox(impuestoDto.getNombreUnico());
	checkBox.addActionListener(this);
	this.amountField = new AmountTextField(FormatUtils.MillionFormat, null, null, 2);
	amountField.setEditable(false);
	// percentField stays null for fixed-amount taxes, and the listener is registered only in this
	// branch, so update() never meets a null percentField when the field fires it.
	if (!CurrencyUtils.isFixedAmount(impuestoDto.getTipo())) {
	    percentField = GuiUtils.createBigDecimal(10, 2, FormatUtils.MillionFormatSixDigits);
	    percentField.setEditable(false);
	    amountField.addListener(this);
	}
    }

    void setAmount(BigDecimal importe, boolean updatePercent) {
	amountField.setValue(importe);
	if (percentField != null && updatePercent) {
	    update(null);
	}
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
	if (checkBox.isSelected()) {
	    BigDecimal base = NumericUtils.bgDel(owner.getImporte(), owner.getDescuento());
	    amountField.setValue(CurrencyUtils.round(base));
	    if (percentField != null) {
		percentField.setValue(CurrencyUtils.round(NumericUtils.bgAmountOfPercent(base, impuesto.getPorcentaje())));
	    }
	} else {
	    amountField.setValue((BigDecimal)null);
	    if (percentField != null) {
		percentField.setValue(null);
	    }
	}
	// The amount becomes editable only while the box is ticked, gated by editableTaxes for local
	// taxes and by editable for the rest.
	amountField.setEditable(checkBox.isSelected() && (impuesto.isLocal() ? owner.editableTaxes : owner.editable));
	owner.updateTotals();
    }

    @Override
    public void update(JComponent c) {
	BigDecimal base = amountField.getValue();
	if (base == null) {
	    percentField.setValue(null);
	} else {
	    percentField.setValue(CurrencyUtils.round(NumericUtils.bgAmountOfPercent(base, impuesto.getPorcentaje())));
	}
	owner.updateTotals();
    }
}
