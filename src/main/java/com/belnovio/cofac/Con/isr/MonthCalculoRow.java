/*
 * One month row of the ISH calculation grid in CalculoIshPanel, or the TOTAL row when month is
 * null. The constructor builds a title label and nine right-aligned money fields, and it binds
 * Enter on the last field so the panel's guardarMes receives this row. It then colours the title
 * from the calculation status and the per-month lock map, and loads the field values from a JSON
 * object. fillFields reads every value as a string and toJson writes every value back as a string.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.time.Month;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.json.JSONException;
import org.json.JSONObject;

final class MonthCalculoRow extends AbstractAction {
    Month month;
    JLabel titleLabel;

    BigDecimalTextField ingresosField;
    BigDecimalTextField ishCobradoField;
    BigDecimalTextField egresosField;
    BigDecimalTextField ishPagadoField;
    BigDecimalTextField acreditarIshField;
    BigDecimalTextField compensarField;
    BigDecimalTextField ishAFavorField;
    BigDecimalTextField ishACargoField;
    BigDecimalTextField impuestoPagadoField;
    /**
     * Map from month to a locked flag; updateStatus looks up this row's month in it only when the
     * status is positive.
     */
    Map<Month, Boolean> bloqueados;
    /**
     * Last status passed to updateStatus; a value above zero means the month was calculated.
     */
    int calcStatus;
    final CalculoIshPanel parent;

    public MonthCalculoRow(CalculoIshPanel parent, Month month, Map mes, int calcStatus, JSONObject dato) {
        this.parent = parent;
        this.month = month;
        this.bloqueados = mes;
        // A null month marks the totals row, which gets a bold "TOTAL" title instead of a month
        // name.
        this.titleLabel = month != null ? GuiUtils.createSimpleLabel(CatalogConstants.monthNameByMonth(month)) : GuiUtils.createBoldLabel("TOTAL");
        this.ingresosField = newMoney(false);
        this.ishCobradoField = newMoney(true);
        this.egresosField = newMoney(false);
        this.ishPagadoField = newMoney(true);
        this.acreditarIshField = newMoney(false);
        this.compensarField = newMoney(false);
        this.ishAFavorField = newMoney(true);
        this.ishACargoField = newMoney(true);
        this.impuestoPagadoField = newMoney(false);
        // Enter on the last field saves the month
        KeyStroke key = KeyStroke.getKeyStroke("pressed ENTER");
        this.impuestoPagadoField.getInputMap(JComponent.WHEN_FOCUSED).put(key, "enterGuardar");
        this.impuestoPagadoField.getActionMap().put("enterGuardar",this);
        // This must run after titleLabel and bloqueados are assigned, because it colours that label
        // from that map.
        this.updateStatus(calcStatus);
        // A null dato loads an empty object; every key is then missing, so readBigDecimal returns
        // zero for all nine fields.
        JSONObject json= dato!=null? dato:new JSONObject();
        this.fillFields(json);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Reached through the Enter binding on impuestoPagadoField, and it hands this row to the
        // parent to save.
        this.parent.guardarMes(this);
    }

    /**
     * solo=true paints the text blue; the ISH cobrado, ISH pagado, a favor and a cargo fields use
     * it to stand apart from the plain amounts.
     */
    private BigDecimalTextField newMoney(boolean solo) {
        BigDecimalTextField et = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        et.setHorizontalAlignment(SwingConstants.RIGHT);
        if (solo) {
            et.setForeground(Color.blue);
        }
        return et;
    }

    /**
     * Example: status 1 with the month mapped to true gives the locked colour and tooltip, and
     * status 1 with false gives the unlocked ones. Status 0 or below gives red and the "not
     * calculated" tooltip without consulting the map.
     */
    public void updateStatus(int calcStatus) {
        this.calcStatus = calcStatus;
        if (this.calcStatus > 0) {
            if (bloqueados.get(month)) {
                this.titleLabel.setForeground(new Color(561162));
                this.titleLabel.setToolTipText("Cálculo realizado y bloqueado");
            } else {
                this.titleLabel.setForeground(new Color(14726179));
                this.titleLabel.setToolTipText("Cálculo realizado pero no bloqueado");
            }
        } else {
            this.titleLabel.setForeground(Color.red);
            this.titleLabel.setToolTipText("Cálculo no realizado");
        }
    }

    void fillFields(JSONObject result) {
        this.ingresosField.setValue(this.readBigDecimal(result, "ingresos"));
        this.ishCobradoField.setValue(this.readBigDecimal(result, "ishCobrado"));
        this.egresosField.setValue(this.readBigDecimal(result, "egresos"));
        this.ishPagadoField.setValue(this.readBigDecimal(result, "ishPagado"));
        this.acreditarIshField.setValue(this.readBigDecimal(result, "acreditarIshAFavor"));
        this.compensarField.setValue(this.readBigDecimal(result, "compensarOtrosImpuestosAFavor"));
        this.ishAFavorField.setValue(this.readBigDecimal(result, "ishAFavor"));
        this.ishACargoField.setValue(this.readBigDecimal(result, "ishACargo"));
        this.impuestoPagadoField.setValue(this.readBigDecimal(result, "impuestoPagado"));
    }

    private BigDecimal readBigDecimal(JSONObject json, String key) {
        try {
            // org.json getString throws JSONException when the key is absent; the catch turns that
            // into zero, so one missing key does not stop the rest of the fill.
            String value = json.getString(key);
            return NumericUtils.newBg(value);
        } catch (JSONException jSONException) {
            return NumericUtils.ZERO;
        }
    }

    /**
     * These keys must match the ones read in fillFields so a saved row reloads into the same
     * fields. ishAFavorField and ishACargoField use the ish keys.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        data.put("ingresos", this.ingresosField.getValue().toString());
        data.put("ishCobrado", this.ishCobradoField.getValue().toString());
        data.put("egresos", this.egresosField.getValue().toString());
        data.put("ishPagado", this.ishPagadoField.getValue().toString());
        data.put("acreditarIshAFavor", this.acreditarIshField.getValue().toString());
        data.put("compensarOtrosImpuestosAFavor", this.compensarField.getValue().toString());
        data.put("ishAFavor", this.ishAFavorField.getValue().toString());
        data.put("ishACargo", this.ishACargoField.getValue().toString());
        data.put("impuestoPagado", this.impuestoPagadoField.getValue().toString());
        return data;
    }

}
