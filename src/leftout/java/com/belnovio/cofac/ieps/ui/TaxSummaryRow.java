/*
 * Builds one row of an IEPS tax summary: a status label plus eight right-aligned decimal fields
 * for income, collected IEPS, expenses, paid IEPS, credited favor balance, favor balance, charge
 * and tax paid. The constructor builds the fields, colours the label from the status and the lock
 * map, then fills the values from JSON. Pressing Enter in the tax-paid field invokes this row as
 * an action, which asks the parent panel to calculate it. toJson writes the same keys that
 * loadFromJson reads, so values survive a save and reload.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import org.json.JSONException;
import org.json.JSONObject;

final class TaxSummaryRow extends AbstractAction {

    public TaxSummaryRow(final IepsCalculoPanel parent,
            NamedObject item, Map data, int status, JSONObject json) {
        this.parent = parent;
        this.item = item;
        this.lockedById = data;
        // A null item marks the totals row, shown with a bold "TOTAL" label instead of the item
        // name.
        this.statusLabel = item != null ? GuiUtils.createSimpleLabel(item.getName()) : GuiUtils.createBoldLabel("TOTAL");

        incomeField = createField(false);
        iepsCollectedField = createField(true);

        expenseField = createField(false);
        iepsPaidField = createField(true);

        creditIepsField = createField(false);
        iepsFavorField = createField(true);
        iepsChargeField = createField(true);
        taxPaidField = createField(false);
        
        KeyStroke enterKey = KeyStroke.getKeyStroke("pressed ENTER");
        
        // Binding Enter in the focused tax-paid field to this action lets the user trigger a
        // recalculation directly from that field.
        taxPaidField.getInputMap(JComponent.WHEN_FOCUSED).put(enterKey, "enterGuardar");
        taxPaidField.getActionMap().put("enterGuardar", this);
        
        updateStatus(status);
        
        // A null JSON becomes an empty object, so every field starts at zero through readDecimal's
        // fallback.
        loadFromJson(json != null ? json :new JSONObject());
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        parent.calculate(this);
    }
    
    private BigDecimalTextField createField(boolean rgb) {
        BigDecimalTextField retVal = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        retVal.setHorizontalAlignment(BigDecimalTextField.RIGHT);
        // Blue marks the IEPS amounts (collected, paid, favor, charge), while the other fields
        // keep the default colour.
        if (rgb) {
            retVal.setForeground(Color.blue);
        }
        return retVal;
    }
    
    public void updateStatus(int status) {
        this.status = status;
        // A positive status means calculated: green if the item's id maps to true in the lock map,
        // amber otherwise. Zero or a negative status shows red.
        if (this.status > 0) {
            if (lockedById.get(item.getId())) {
                statusLabel.setForeground(new Color(0x08900A));
                statusLabel.setToolTipText("Cálculo realizado y bloqueado");
            } else {
                statusLabel.setForeground(new Color(0xE0B423));
                statusLabel.setToolTipText("Cálculo realizado pero no bloqueado");
            }
        } else {
            statusLabel.setForeground(Color.red);
            statusLabel.setToolTipText("Cálculo no realizado");
        }
    }

    private void loadFromJson(JSONObject json) {
        incomeField.setValue(readDecimal(json, "ingresos"));
        iepsCollectedField.setValue(readDecimal(json, "iepsCobrado"));
        expenseField.setValue(readDecimal(json, "egresos"));
        iepsPaidField.setValue(readDecimal(json, "iepsPagado"));
        creditIepsField.setValue(readDecimal(json, "acreditarIepsAFavor"));
        iepsFavorField.setValue(readDecimal(json, "iepsAFavor"));
        iepsChargeField.setValue(readDecimal(json, "iepsACargo"));
        taxPaidField.setValue(readDecimal(json, "impuestoPagado"));
    }
    
    private BigDecimal readDecimal(JSONObject json, String attr) {
        BigDecimal retVal = null;
        // A missing key makes getString throw JSONException, which becomes zero; for example,
        // {"ingresos":"1500.25"} loads income 1500.25 and zero in every other field.
        try {
            retVal = NumericUtils.newBg(json.getString(attr));
        } catch(JSONException je) {
            retVal = NumericUtils.ZERO;
        }
        return retVal;
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        // Values are stored as decimal strings, matching what readDecimal parses back.
        data.put("ingresos", incomeField.getValue().toString());
        data.put("iepsCobrado",iepsCollectedField.getValue().toString());
        data.put("egresos",expenseField.getValue().toString());
        data.put("iepsPagado",iepsPaidField.getValue().toString());
        data.put("acreditarIepsAFavor",creditIepsField.getValue().toString());
        data.put("iepsAFavor",iepsFavorField.getValue().toString());
        data.put("iepsACargo",iepsChargeField.getValue().toString());
        data.put("impuestoPagado",taxPaidField.getValue().toString());
        return (data);
    }
    
    final IepsCalculoPanel parent;
    NamedObject item;
    /**
     * Maps an item id to its lock flag, and updateStatus reads it each time the status changes.
     */
    Map<Integer, Boolean> lockedById;
    int status;
    JLabel statusLabel;
    BigDecimalTextField incomeField;
    BigDecimalTextField iepsCollectedField;
    BigDecimalTextField expenseField;
    BigDecimalTextField iepsPaidField;
    BigDecimalTextField creditIepsField;
    BigDecimalTextField iepsFavorField;
    BigDecimalTextField iepsChargeField;
    BigDecimalTextField taxPaidField;
}
