/*
 * One row of the owner's monthly grid: a status label holding the month name, or a bold TOTAL when
 * month is null, followed by eight right-aligned decimal fields. The row is filled from a JSON
 * object of string amounts and written back under the same eight keys by toJson, so the two key
 * lists must stay in step. The state value and the shared monthStatus map decide the label's
 * colour and tooltip. The row is itself the Swing action bound to Enter in impuestoPagado, which
 * asks the owner to save it.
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

final class MonthPanel extends AbstractAction {

	/**
	 * A positive value means the calculation was done; zero or below means it was not.
	 */
	int state;
	Month month;
	Map<Month, Boolean> monthStatus; // True=Cálculo bloqueado
	JLabel statusLabel;
	BigDecimalTextField ingresos;
	BigDecimalTextField iepsCobrado;
	BigDecimalTextField egresos;
	BigDecimalTextField iepsPagado;
	BigDecimalTextField acreditarIepsAFavor;
	BigDecimalTextField iepsAFavor;
	BigDecimalTextField iepsACargo;
	BigDecimalTextField impuestoPagado;
	final IepsCalculoPanel owner;

	/**
	 * A null values object loads every field as zero. statusLabel is built before setState because
	 * setState styles it.
	 */
	public MonthPanel(final IepsCalculoPanel owner, Month month, Map monthStatus, int state, JSONObject values) {
		this.owner = owner;
		this.month = month;
		this.monthStatus = monthStatus;
		statusLabel = (month != null) ? GuiUtils.createSimpleLabel(CatalogConstants.monthNameByMonth(month))
				: GuiUtils.createBoldLabel("TOTAL");

		ingresos = createField(false);

		iepsCobrado = createField(true);

		egresos = createField(false);

		iepsPagado = createField(true);

		acreditarIepsAFavor = createField(false);

		iepsAFavor = createField(true);

		iepsACargo = createField(true);

		impuestoPagado = createField(false);

		// Enter pressed while impuestoPagado has focus runs this object's actionPerformed, so the
		// row can be saved without a button.
		KeyStroke s = KeyStroke.getKeyStroke("pressed ENTER");

		impuestoPagado.getInputMap(JComponent.WHEN_FOCUSED).put(s, "enterGuardar");

		impuestoPagado.getActionMap().put("enterGuardar", this);

		setState(state);

		loadValues(values != null ? values : new JSONObject());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.saveEffectivePaid(this);

	}

	/**
	 * The readOnly flag only turns the text blue; it does not change whether the field is
	 * editable.
	 */
	private BigDecimalTextField createField(boolean readOnly) {
		BigDecimalTextField f = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);

		f.setHorizontalAlignment(SwingConstants.RIGHT);

		if (readOnly) {
			f.setForeground(Color.blue);
		}

		return f;

	}

	public void setState(int state) {
		this.state = state;
		if (this.state > 0) {

			// When state is positive, monthStatus must hold a non-null entry for month, because
			// the Boolean is unboxed here.
			if (monthStatus.get(month)) {
				statusLabel.setForeground(new Color(561162));
				statusLabel.setToolTipText("Cálculo realizado y bloqueado");
			} else {
				statusLabel.setForeground(new Color(14726179));
				statusLabel.setToolTipText("Cálculo realizado pero no bloqueado");
			}
		} else {
			statusLabel.setForeground(Color.red);
			statusLabel.setToolTipText("Cálculo no realizado");

		}
	}

	private void loadValues(JSONObject values) {
		ingresos.setValue(readDecimal(values, "ingresos"));
		iepsCobrado.setValue(readDecimal(values, "iepsCobrado"));
		egresos.setValue(readDecimal(values, "egresos"));
		iepsPagado.setValue(readDecimal(values, "iepsPagado"));
		acreditarIepsAFavor.setValue(readDecimal(values, "acreditarIepsAFavor"));
		iepsAFavor.setValue(readDecimal(values, "iepsAFavor"));
		iepsACargo.setValue(readDecimal(values, "iepsACargo"));
		impuestoPagado.setValue(readDecimal(values, "impuestoPagado"));

	}

	/**
	 * A missing key raises JSONException and loads as zero; e.g. {"ingresos":"1500.50"} gives
	 * ingresos 1500.50 and zero in the other seven fields.
	 */
	private BigDecimal readDecimal(JSONObject values, String key) {
		try {
			return NumericUtils.newBg(values.getString(key));
		} catch (JSONException ex) {
			return NumericUtils.ZERO;
		}
	}

	/**
	 * Each amount is stored as its BigDecimal string, the form readDecimal parses back.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("ingresos", ingresos.getValue().toString());
		json.put("iepsCobrado", iepsCobrado.getValue().toString());
		json.put("egresos", egresos.getValue().toString());
		json.put("iepsPagado", iepsPagado.getValue().toString());
		json.put("acreditarIepsAFavor", acreditarIepsAFavor.getValue().toString());
		json.put("iepsAFavor", iepsAFavor.getValue().toString());
		json.put("iepsACargo", iepsACargo.getValue().toString());
		json.put("impuestoPagado", impuestoPagado.getValue().toString());

		return json;

	}

}
