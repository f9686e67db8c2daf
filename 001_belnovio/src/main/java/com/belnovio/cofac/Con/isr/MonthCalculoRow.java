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

/**
 * One editable row of monthly amounts in CalculoIshPanel, or the TOTAL row when month is null. The
 * row is also the Action that asks the parent to save it.
 */
final class MonthCalculoRow extends AbstractAction {
    Month month;
    JLabel etMonth;

    BigDecimalTextField etIngresos;
    BigDecimalTextField etIshCobrado;
    BigDecimalTextField etEgresos;
    BigDecimalTextField etIshPagado;
    BigDecimalTextField etIshAcreditado;
    BigDecimalTextField etIsrOtrosPagos;
    BigDecimalTextField etIsrFavor;
    BigDecimalTextField etIsrCargo;
    BigDecimalTextField etImpuestoPagado;
    Map<Month, Boolean> bloqueados;
    int calculados;
    final CalculoIshPanel parent;

    /**
     * mes is the month-to-locked map that updateStatus reads. dato may be null, in which case
     * every field starts at zero.
     */
    public MonthCalculoRow(CalculoIshPanel parent, Month month, Map mes, int calculados, JSONObject dato) {
        this.parent = parent;
        this.month = month;
        this.bloqueados = mes;
        this.etMonth = month != null ? GuiUtils.createSimpleLabel(CatalogConstants.monthNameByMonth(month)) : GuiUtils.createBoldLabel("TOTAL");
        this.etIngresos = newMoney(false);
        this.etIshCobrado = newMoney(true);
        this.etEgresos = newMoney(false);
        this.etIshPagado = newMoney(true);
        this.etIshAcreditado = newMoney(false);
        this.etIsrOtrosPagos = newMoney(false);
        this.etIsrFavor = newMoney(true);
        this.etIsrCargo = newMoney(true);
        this.etImpuestoPagado = newMoney(false);
        // Enter on the last field saves the month
        KeyStroke key = KeyStroke.getKeyStroke("pressed ENTER");
        this.etImpuestoPagado.getInputMap(JComponent.WHEN_FOCUSED).put(key, "enterGuardar");
        // The row itself is the bound action, so Enter hands this row to parent.guardarMes.
        this.etImpuestoPagado.getActionMap().put("enterGuardar",this);
        // This must run after etMonth and bloqueados are assigned, because it colours that label
        // from that map.
        this.updateStatus(calculados);
        JSONObject json= dato!=null? dato:new JSONObject();
        this.fillFields(json);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.parent.guardarMes(this);
    }

    /**
     * solo only turns the text blue. Every money field shares the same size and format.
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
     * Any count above zero means calculated, and the colour and tooltip then depend on whether
     * bloqueados marks this month as locked. Zero or less shows red.
     */
    public void updateStatus(int calculados) {
        this.calculados = calculados;
        if (this.calculados > 0) {
            if (bloqueados.get(month)) {
                this.etMonth.setForeground(new Color(561162));
                this.etMonth.setToolTipText("Cálculo realizado y bloqueado");
            } else {
                this.etMonth.setForeground(new Color(14726179));
                this.etMonth.setToolTipText("Cálculo realizado pero no bloqueado");
            }
        } else {
            this.etMonth.setForeground(Color.red);
            this.etMonth.setToolTipText("Cálculo no realizado");
        }
    }

    void fillFields(JSONObject result) {
        this.etIngresos.setValue(this.readBigDecimal(result, "ingresos"));
        this.etIshCobrado.setValue(this.readBigDecimal(result, "ishCobrado"));
        this.etEgresos.setValue(this.readBigDecimal(result, "egresos"));
        this.etIshPagado.setValue(this.readBigDecimal(result, "ishPagado"));
        this.etIshAcreditado.setValue(this.readBigDecimal(result, "acreditarIshAFavor"));
        this.etIsrOtrosPagos.setValue(this.readBigDecimal(result, "compensarOtrosImpuestosAFavor"));
        this.etIsrFavor.setValue(this.readBigDecimal(result, "ishAFavor"));
        this.etIsrCargo.setValue(this.readBigDecimal(result, "ishACargo"));
        this.etImpuestoPagado.setValue(this.readBigDecimal(result, "impuestoPagado"));
    }

    /**
     * A key that getString cannot read yields zero, so missing keys never stop the row from
     * filling.
     */
    private BigDecimal readBigDecimal(JSONObject json, String key) {
        try {
            String value = json.getString(key);
            return NumericUtils.newBg(value);
        } catch (JSONException jSONException) {
            return NumericUtils.ZERO;
        }
    }

    /**
     * These keys must match the ones read in fillFields so a saved row reloads into the same
     * fields. etIsrFavor and etIsrCargo use the ish keys.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        data.put("ingresos", this.etIngresos.getValue().toString());
        data.put("ishCobrado", this.etIshCobrado.getValue().toString());
        data.put("egresos", this.etEgresos.getValue().toString());
        data.put("ishPagado", this.etIshPagado.getValue().toString());
        data.put("acreditarIshAFavor", this.etIshAcreditado.getValue().toString());
        data.put("compensarOtrosImpuestosAFavor", this.etIsrOtrosPagos.getValue().toString());
        data.put("ishAFavor", this.etIsrFavor.getValue().toString());
        data.put("ishACargo", this.etIsrCargo.getValue().toString());
        data.put("impuestoPagado", this.etImpuestoPagado.getValue().toString());
        return data;
    }

}
