/*
 * Models one row of a VAT calculation table: one period, or a bold "TOTAL" row when the period is
 * null. The constructor builds twenty-one right-aligned decimal fields, colours the row label with
 * updateStatus and fills the fields from a JSON object with loadValues. toJson writes the same
 * twenty-one keys back out. The action doubles as the row's save trigger: pressing Enter in the
 * tax paid field, or any other invocation, hands this row to the parent panel through addSaveRow.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NamedObject;
import com.belnovio.cofac.accounting2.CurrencyUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.json.JSONObject;

final class VatSummaryAction extends AbstractAction {

    /**
     * The period this row shows, or null for the totals row; its id is the key into lockStates.
     */
    NamedObject period;

    /**
     * Lock flag per period id, read by updateStatus only when the calculation status is positive.
     */
    Map<Integer, Boolean> lockStates;

    /**
     * Last status given to updateStatus; a value above zero means the calculation was done, and
     * zero or below means it was not.
     */
    int calcStatus;

    /**
     * Row label; its foreground colour and tooltip show the calculation and lock state.
     */
    JLabel statusLabel;

    boolean hasDetail;

    boolean locked;

    /**
     * Each field is made by createField; the ones made with true (totals and derived VAT amounts)
     * are drawn in blue to set them apart from plain inputs.
     */
    BigDecimalTextField incomeGeneralRate;
    BigDecimalTextField incomeRate8;
    BigDecimalTextField incomeZeroRate;
    BigDecimalTextField incomeExempt;
    BigDecimalTextField incomeTotal;
    BigDecimalTextField vatCollected;

    BigDecimalTextField expenseGeneralRate;
    BigDecimalTextField expenseRate8;
    BigDecimalTextField expenseZeroRate;
    BigDecimalTextField expenseExempt;
    BigDecimalTextField expenseTotal;
    BigDecimalTextField vatPaid;

    BigDecimalTextField vatNet;
    BigDecimalTextField vatWithheld;
    BigDecimalTextField vatDetermined;
    BigDecimalTextField vatCreditable;
    BigDecimalTextField otherTaxesCredit;
    BigDecimalTextField vatInFavor;
    BigDecimalTextField vatPayable;
    BigDecimalTextField taxPaid;
    BigDecimalTextField vatRetained;


    /**
     * Panel that collects rows to save when this action fires.
     */
    final VatCalculationPanel parent;

    public VatSummaryAction(final VatCalculationPanel parent, final NamedObject period, final Map lockStates,
                            final int calcStatus, final JSONObject json, final boolean hasDetail, final boolean locked) {
        this.parent = parent;
        this.period = period;
        this.lockStates = lockStates;
        // The label must exist before updateStatus runs at the end of the constructor, since that
        // method recolours it.
        statusLabel = period != null?GuiUtils.createSimpleLabel(period.getName()):GuiUtils.createBoldLabel("TOTAL");
        this.hasDetail = hasDetail;
        this.locked = locked;
        incomeGeneralRate = createField(false);
        incomeRate8 = createField(false);
        incomeZeroRate = createField(false);
        incomeExempt = createField(false);
        incomeTotal = createField(true);
        vatCollected = createField(true);
        expenseGeneralRate = createField(false);
        expenseRate8 = createField(false);
        expenseZeroRate = createField(false);
        expenseExempt = createField(false);
        expenseTotal = createField(true);
        vatPaid = createField(true);
        vatNet = createField(false);
        vatWithheld = createField(false);
        vatDetermined = createField(true);
        vatCreditable = createField(false);
        otherTaxesCredit = createField(false);
        vatInFavor = createField(true);
        vatPayable = createField(true);
        taxPaid = createField(false);
        vatRetained = createField(false);

        // pressing ENTER in the tax paid field triggers this action (save)
        final KeyStroke enter=KeyStroke.getKeyStroke("pressed ENTER");
        // The binding is registered under WHEN_FOCUSED, so Enter fires this action only while the
        // tax paid field has focus. The "enterGuardar" key must match between the input map and
        // the action map.
        taxPaid.getInputMap(JComponent.WHEN_FOCUSED).put(enter,"enterGuardar");
        taxPaid.getActionMap().put("enterGuardar",this);


        // A null json becomes an empty object, so loadValues still looks up every key instead of
        // dereferencing null.
        updateStatus(calcStatus);
        loadValues(json!=null?json:new JSONObject());
    }

    @Override
    public void actionPerformed(final ActionEvent ae) {
        // Passes this whole row to the parent rather than individual values; its fields can then
        // be read as a unit through toJson.
        parent.addSaveRow(this);
    }

    /**
     * The blue flag only changes the text colour; size, scale and number format are the same for
     * every field.
     */
    private BigDecimalTextField createField(final boolean blue) {
        final BigDecimalTextField field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        if (blue) field.setForeground(Color.blue);
        return field;
    }

    public void updateStatus(final int calcStatus) {
        this.calcStatus = calcStatus;
        // There are three cases. A positive status with the period locked gets one fixed RGB
        // colour and a "done and locked" tooltip. A positive status that is not locked gets a
        // second colour and a "done but not locked" tooltip. Any status of zero or below turns the
        // label red with a "not done" tooltip.
        if (this.calcStatus > 0) {
            if (lockStates.get(this.period.getId())) {
                this.statusLabel.setForeground(new Color(561162));
                statusLabel.setToolTipText("Cálculo realizado y bloqueado");
            } else {
                statusLabel.setForeground(new Color(14726179));
                this.statusLabel.setToolTipText("Cálculo realizado pero no bloqueado");
            }
        } else {
            this.statusLabel.setForeground(Color.red);
            this.statusLabel.setToolTipText("Cálculo no realizado");
        }
    }

    /**
     * Reads one key per field. The key names match those written by toJson, so passing toJson's
     * output back in restores the same field values.
     */
    private void loadValues(final JSONObject json) {
        incomeGeneralRate.setValue(CurrencyUtils.getBigDecimal(json,"ingresosTasaGeneral"));
        incomeRate8.setValue(CurrencyUtils.getBigDecimal(json,"ingresosTasa8"));
        incomeZeroRate.setValue(CurrencyUtils.getBigDecimal(json,"ingresosTasaCero"));
        incomeExempt.setValue(CurrencyUtils.getBigDecimal(json,"ingresosExentos"));
        incomeTotal.setValue(CurrencyUtils.getBigDecimal(json,"ingresosTotal"));
        vatCollected.setValue(CurrencyUtils.getBigDecimal(json,"ivaCobrado"));
        expenseGeneralRate.setValue(CurrencyUtils.getBigDecimal(json,"egresosTasaGeneral"));
        expenseRate8.setValue(CurrencyUtils.getBigDecimal(json,"egresosTasa8"));
        expenseZeroRate.setValue(CurrencyUtils.getBigDecimal(json,"egresosTasaCero"));
        expenseExempt.setValue(CurrencyUtils.getBigDecimal(json,"egresosExentos"));
        expenseTotal.setValue(CurrencyUtils.getBigDecimal(json,"egresosTotal"));
        vatPaid.setValue(CurrencyUtils.getBigDecimal(json,"ivaPagado"));
        vatNet.setValue(CurrencyUtils.getBigDecimal(json,"ivaNeto"));
        vatWithheld.setValue(CurrencyUtils.getBigDecimal(json,"ivaRetenido"));
        vatDetermined.setValue(CurrencyUtils.getBigDecimal(json,"ivaDeterminado"));
        vatCreditable.setValue(CurrencyUtils.getBigDecimal(json,"acreditarIvaAFavor"));
        otherTaxesCredit.setValue(CurrencyUtils.getBigDecimal(json,"compensarOtrosImpuestosAFavor"));
        vatInFavor.setValue(CurrencyUtils.getBigDecimal(json,"ivaAFavor"));
        vatPayable.setValue(CurrencyUtils.getBigDecimal(json,"ivaACargo"));
        taxPaid.setValue(CurrencyUtils.getBigDecimal(json,"impuestoPagado"));
        vatRetained.setValue(CurrencyUtils.getBigDecimal(json,"ivaQueRetuve"));
    }

    /**
     * Builds a fresh object on each call with all twenty-one keys. Each value is stored as the
     * decimal's string form, for example "1250.50", rather than as a JSON number, so any reader
     * has to parse strings.
     */
    public JSONObject toJson(){
        final JSONObject json = new JSONObject();
        json.put("ingresosTasaGeneral", incomeGeneralRate.getValue().toString());
        json.put("ingresosTasa8", incomeRate8.getValue().toString());
        json.put("ingresosTasaCero", incomeZeroRate.getValue().toString());
        json.put("ingresosExentos", incomeExempt.getValue().toString());
        json.put("ingresosTotal", incomeTotal.getValue().toString());
        json.put("ivaCobrado", vatCollected.getValue().toString());
        json.put("egresosTasaGeneral", expenseGeneralRate.getValue().toString());
        json.put("egresosTasa8", expenseRate8.getValue().toString());
        json.put("egresosTasaCero", expenseZeroRate.getValue().toString());
        json.put("egresosExentos", expenseExempt.getValue().toString());
        json.put("egresosTotal", expenseTotal.getValue().toString());
        json.put("ivaPagado", vatPaid.getValue().toString());
        json.put("ivaNeto", vatNet.getValue().toString());
        json.put("ivaRetenido", vatWithheld.getValue().toString());
        json.put("ivaDeterminado", vatDetermined.getValue().toString());
        json.put("acreditarIvaAFavor", vatCreditable.getValue().toString());
        json.put("compensarOtrosImpuestosAFavor", otherTaxesCredit.getValue().toString());
        json.put("ivaAFavor", vatInFavor.getValue().toString());
        json.put("ivaACargo", vatPayable.getValue().toString());
        // Tax paid is the field that carries the Enter binding, so its current value is saved
        // together with the rest of the row.
        json.put("impuestoPagado", taxPaid.getValue().toString());
        json.put("ivaQueRetuve", vatRetained.getValue().toString());
        return json;
    }


}
