/*
 * Shows one ActivoFijoDepreciacionDto row of DepreciacionActivoDialog as a set of formatted
 * fields, each filled from the dto once in the constructor. The component itself is the text field
 * for the month's accounting depreciation, and the other values sit in companion fields. The
 * poliza number label gets a RowClickAdapter, and handleLabelClick sends the row back to the owner
 * to create or edit its poliza. LinkExpenseAction and UnlinkExpenseAction read the depreciation
 * field to decide whether they are enabled.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDepreciacionDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

final class DepreciationRowPanel extends BigDecimalTextField {

    /**
     * Read directly by LinkExpenseAction and UnlinkExpenseAction, whose enabled state depends on
     * its pagoId and depreciacionFiscal.
     */
    ActivoFijoDepreciacionDto depreciation;

    BigDecimalTextField accumulatedField;

    BigDecimalTextField adjustedField;

    BigDecimalTextField balanceField;

    BigDecimalTextField fiscalField;

    BigDecimalTextField fiscalAccumField;

    JLabel policyLabel;

    JTextField lastMonthField;

    BigDecimalTextField inpcField;

    BigDecimalTextField factorField;

    BigDecimalTextField updateAmountField;

    BigDecimalTextField paymentField;

    BigDecimalTextField pendingField;

    final DepreciacionActivoDialog owner;

    DepreciationRowPanel(final DepreciacionActivoDialog owner, final ActivoFijoDepreciacionDto depreciation,
                         final BigDecimal initialAdjustment) {
        super(10, 6, false, BigDecimal.class, FormatUtils.MillionFormat);
        this.owner = owner;
        this.depreciation = depreciation;
        this.accumulatedField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.adjustedField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.balanceField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.fiscalField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.fiscalAccumField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.policyLabel = GuiUtils.createSimpleLabel();
        this.lastMonthField = GuiUtils.createTextField();
        this.inpcField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.factorField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
        this.updateAmountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.paymentField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.pendingField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        // The panel's own value is the month's accounting depreciation, since the class itself is
        // a BigDecimalTextField.
        setValue(depreciation.getDepreciacionContable());
        this.accumulatedField.setValue(depreciation.getDepreciacionContableAcumAnio());
        // The running adjustment passed in plus this month's accounting depreciation: 1200 carried
        // in and 100 this month show 1300.
        this.adjustedField.setValue(NumericUtils.bgAdd(initialAdjustment, depreciation.getDepreciacionContable()));
        this.balanceField.setValue(depreciation.getDepreciacionContableSaldoTotal());
        this.fiscalField.setValue(depreciation.getDepreciacionFiscal());
        this.fiscalAccumField.setValue(depreciation.getDepreciacionFiscalAcumAnio());
        this.policyLabel.setText(Integer.toString(depreciation.getPolizaNumero()));
        // Keeps only the first three characters of the month text, for example "Marzo" becomes
        // "Mar". StringUtils.substring returns null for a null string instead of throwing.
        this.lastMonthField.setText(StringUtils.substring(depreciation.getUltimoMesPrimeraMitadStr(), 0, 3));
        this.inpcField.setValue(depreciation.getInpcUltimoMesPrimeraMitad());
        this.factorField.setValue(depreciation.getFactorActualizacion());
        this.updateAmountField.setValue(depreciation.getMontoActualizacion());
        this.paymentField.setValue(depreciation.getPagoMonto());
        // Pending starts empty, and nothing in this class computes it.
        this.pendingField.setValue(null);
        this.policyLabel.addMouseListener(new RowClickAdapter(this, owner));
    }

    final void handleLabelClick(final MouseEvent e) {
        // A row without a poliza gets one created, otherwise the existing one is edited
        if (depreciation.getPolizaId() == 0) {
            owner.createPoliza(this);
        } else {
            owner.editPoliza(this);
        }
    }
}
