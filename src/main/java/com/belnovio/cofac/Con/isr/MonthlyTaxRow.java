/*
 * Builds one column of amount fields for the monthly IVA calculation, loads it from a JSON object
 * and writes it back to JSON under the same keys. The constructor does its steps in a fixed order:
 * it creates every field, binds Enter on taxPaid to this action, sets the status colour, and only
 * then loads the values. updateStatus and loadValues therefore rely on the label and all fields
 * already existing. When Enter fires, actionPerformed hands the whole row to
 * IvaCalculoPanel.saveMonth. updateStatus stays package-visible so the status colour can be set
 * again after construction. Every key loadValues reads must stay paired with the key toJson
 * writes.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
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

import org.json.JSONObject;

/**
 * One month column of the IVA calculation, or the TOTAL column when month is null. Enter in the
 * "IVA efectivamente pagado" field saves the month as shown.
 */
final class MonthlyTaxRow extends AbstractAction {

	/**
	 * The panel that saves this row. actionPerformed is the only place this class uses it.
	 */
	final IvaCalculoPanel owner;
	Month month;
	/**
	 * Stored by reference, not copied, so updateStatus sees the map's contents at the moment it is
	 * called.
	 */
	Map<Month, Boolean> blockedByMonth;
	/**
	 * Written only by updateStatus, and the constructor also goes through updateStatus.
	 */
	int calcStatus;
	/** "__326__" is configured: sales concepts without an IVA rate are warned about. */
	boolean totalRow;
	/** "__321__" is configured: sales concepts without an IVA rate are warned about. */
	boolean blocked;
	/**
	 * Shows the month name, or a bold TOTAL when month is null. Its colour and tooltip carry the
	 * calculation status.
	 */
	JLabel statusLabel;

	/**
	 * Each amount field is created once in the constructor and never replaced, so the panel can
	 * keep references to them.
	 */
	BigDecimalTextField incomeGeneralRate;
	BigDecimalTextField incomeRate8;
	BigDecimalTextField incomeZeroRate;
	BigDecimalTextField incomeExempt;
	BigDecimalTextField incomeNonTaxable;
	BigDecimalTextField incomeReturnedGeneral;
	BigDecimalTextField incomeReturnedRate8;
	BigDecimalTextField incomeTotal;
	BigDecimalTextField ivaCollected;
	BigDecimalTextField ivaCollectedReturned;
	BigDecimalTextField ivaCollectedTotal;
	BigDecimalTextField expenseGeneralRate;
	BigDecimalTextField expenseRate8;
	BigDecimalTextField expenseZeroRate;
	BigDecimalTextField expenseExempt;
	BigDecimalTextField expenseNonTaxable;
	BigDecimalTextField expenseReturnedGeneral;
	BigDecimalTextField expenseReturnedRate8;
	BigDecimalTextField expenseTotal;
	BigDecimalTextField ivaPaid;
	BigDecimalTextField ivaPaidReturned;
	BigDecimalTextField ivaPaidTotal;
	BigDecimalTextField ivaProportion;
	BigDecimalTextField ivaCreditable;
	BigDecimalTextField ivaWithheld;
	BigDecimalTextField ivaDetermined;
	BigDecimalTextField ivaRefundRequested;
	BigDecimalTextField otherTaxesCompensated;
	BigDecimalTextField ivaInFavor;
	BigDecimalTextField ivaDue;
	BigDecimalTextField taxPaid;
	BigDecimalTextField ivaWithheldByMe;

	MonthlyTaxRow(final IvaCalculoPanel owner, final Month month, final Map<Month, Boolean> blockedByMonth,
			final int calcStatus, final JSONObject values, final boolean totalRow, final boolean blocked) {
		this.owner = owner;
		this.month = month;
		this.blockedByMonth = blockedByMonth;
		this.totalRow = totalRow;
		this.blocked = blocked;
		statusLabel = month != null ? GuiUtils.createSimpleLabel(CatalogConstants.monthNameByMonth(month)) : GuiUtils.createBoldLabel("TOTAL");
		incomeGeneralRate = createField(false);
		incomeRate8 = createField(false);
		incomeZeroRate = createField(false);
		incomeExempt = createField(false);
		incomeNonTaxable = createField(false);
		incomeReturnedGeneral = createField(false);
		incomeReturnedRate8 = createField(false);
		// Totals and result fields are the ones created with true and are painted blue. All
		// component amounts keep the default colour.
		incomeTotal = createField(true);
		ivaCollected = createField(false);
		ivaCollectedReturned = createField(false);
		ivaCollectedTotal = createField(true);
		expenseGeneralRate = createField(false);
		expenseRate8 = createField(false);
		expenseZeroRate = createField(false);
		expenseExempt = createField(false);
		expenseNonTaxable = createField(false);
		expenseReturnedGeneral = createField(false);
		expenseReturnedRate8 = createField(false);
		expenseTotal = createField(true);
		ivaPaid = createField(false);
		ivaPaidReturned = createField(false);
		ivaPaidTotal = createField(true);
		ivaProportion = createField(false);
		ivaCreditable = createField(true);
		ivaWithheld = createField(false);
		ivaDetermined = createField(true);
		ivaRefundRequested = createField(false);
		otherTaxesCompensated = createField(false);
		ivaInFavor = createField(true);
		ivaDue = createField(true);
		taxPaid = createField(false);
		ivaWithheldByMe = createField(false);

		// Enter in the tax paid field saves the month through the panel.
		taxPaid.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("pressed ENTER"), "enterGuardar");
		// The input map only names the action, and this line maps that name to this row so Enter
		// reaches actionPerformed. The binding is WHEN_FOCUSED, so pressing Enter in any other
		// field does not save.
		taxPaid.getActionMap().put("enterGuardar", this);

		// A null values object is replaced by an empty one. Every key is then absent, and each
		// field gets whatever getJsonBigDecimal returns for a missing key.
		updateStatus(calcStatus);
		loadValues(values != null ? values : new JSONObject());
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Passes the row itself rather than the event, so the panel receives all its fields and
		// its month.
		owner.saveMonth(this);
	}

	/**
	 * Every field gets the same size arguments and the million format, and only the colour
	 * differs. Right alignment lines amounts up by their last digit.
	 */
	private BigDecimalTextField createField(final boolean blue) {
		final BigDecimalTextField field = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
		field.setHorizontalAlignment(SwingConstants.RIGHT);
		if (blue)
			field.setForeground(Color.blue);
		return field;
	}

	/**
	 * A status above zero is the id of the stored calculation: green when the month is closed,
	 * amber otherwise. Zero shows red.
	 */
	void updateStatus(final int calcStatus) {
		this.calcStatus = calcStatus;
		// With a positive status, month must be a key in blockedByMonth. get returns a Boolean
		// that is unboxed here, so a missing entry throws NullPointerException. A status of zero
		// or below never touches the map.
		if (this.calcStatus > 0) {
			if (blockedByMonth.get(month)) {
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

	/**
	 * Each key is read once into its matching field. Order does not matter, but this key set must
	 * equal the one toJson writes, or a saved month reloads with gaps.
	 */
	private void loadValues(final JSONObject json) {
		incomeGeneralRate.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosTasaGeneral"));
		incomeRate8.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosTasa8"));
		incomeZeroRate.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosTasaCero"));
		incomeExempt.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosExentos"));
		incomeNonTaxable.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosNoObjeto"));
		incomeReturnedGeneral.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosDevueltosTasaGeneral"));
		incomeReturnedRate8.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosDevueltosTasa8"));
		incomeTotal.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ingresosTotal"));
		ivaCollected.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaCobrado"));
		ivaCollectedReturned.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaCobradoDevuelto"));
		ivaCollectedTotal.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaCobradoTotal"));
		expenseGeneralRate.setValue(CfdiReportUtils.getJsonBigDecimal(json, "egresosTasaGeneral"));
		expenseRate8.setValue(CfdiReportUtils.getJsonBigDecimal(json, "egresosTasa8"));
		expenseZeroRate.setValue(CfdiReportUtils.getJsonBigDecimal(json, "egresosTasaCero"));
		expenseExempt.setValue(CfdiReportUtils.getJsonBigDecimal(json, "egresosExentos"));
		expenseNonTaxable.setValue(CfdiReportUtils.getJsonBigDecimal(json, "egresosNoObjeto"));
		expenseReturnedGeneral.setValue(CfdiReportUtils.getJsonBigDecimal(json, "egresosDevueltosTasaGeneral"));
		expenseReturnedRate8.setValue(CfdiReportUtils.getJsonBigDecimal(json, "egresosDevueltosTasa8"));
		expenseTotal.setValue(CfdiReportUtils.getJsonBigDecimal(json, "egresosTotal"));
		ivaPaid.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaPagado"));
		ivaPaidReturned.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaPagadoDevuelto"));
		ivaPaidTotal.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaPagadoTotal"));
		ivaProportion.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaProporcion"));
		ivaCreditable.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaAcreditable"));
		ivaWithheld.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaRetenido"));
		ivaDetermined.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaDeterminado"));
		ivaRefundRequested.setValue(CfdiReportUtils.getJsonBigDecimal(json, "acreditarIvaAFavor"));
		otherTaxesCompensated.setValue(CfdiReportUtils.getJsonBigDecimal(json, "compensarOtrosImpuestosAFavor"));
		ivaInFavor.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaAFavor"));
		ivaDue.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaACargo"));
		taxPaid.setValue(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagado"));
		ivaWithheldByMe.setValue(CfdiReportUtils.getJsonBigDecimal(json, "ivaQueRetuve"));
	}

	/**
	 * Writes the keys loadValues reads, amounts as strings, so a stored month loads back unchanged.
	 */
	JSONObject toJson() {
		// A new object on every call, so the caller can change it without affecting the row.
		final JSONObject json = new JSONObject();
		put(json, "ingresosTasaGeneral", incomeGeneralRate);
		put(json, "ingresosTasa8", incomeRate8);
		put(json, "ingresosTasaCero", incomeZeroRate);
		put(json, "ingresosExentos", incomeExempt);
		put(json, "ingresosNoObjeto", incomeNonTaxable);
		put(json, "ingresosDevueltosTasaGeneral", incomeReturnedGeneral);
		put(json, "ingresosDevueltosTasa8", incomeReturnedRate8);
		put(json, "ingresosTotal", incomeTotal);
		put(json, "ivaCobrado", ivaCollected);
		put(json, "ivaCobradoDevuelto", ivaCollectedReturned);
		put(json, "ivaCobradoTotal", ivaCollectedTotal);
		put(json, "egresosTasaGeneral", expenseGeneralRate);
		put(json, "egresosTasa8", expenseRate8);
		put(json, "egresosTasaCero", expenseZeroRate);
		put(json, "egresosExentos", expenseExempt);
		put(json, "egresosNoObjeto", expenseNonTaxable);
		put(json, "egresosDevueltosTasaGeneral", expenseReturnedGeneral);
		put(json, "egresosDevueltosTasa8", expenseReturnedRate8);
		put(json, "egresosTotal", expenseTotal);
		put(json, "ivaPagado", ivaPaid);
		put(json, "ivaPagadoDevuelto", ivaPaidReturned);
		put(json, "ivaPagadoTotal", ivaPaidTotal);
		put(json, "ivaProporcion", ivaProportion);
		put(json, "ivaAcreditable", ivaCreditable);
		put(json, "ivaRetenido", ivaWithheld);
		put(json, "ivaDeterminado", ivaDetermined);
		put(json, "acreditarIvaAFavor", ivaRefundRequested);
		put(json, "compensarOtrosImpuestosAFavor", otherTaxesCompensated);
		put(json, "ivaAFavor", ivaInFavor);
		put(json, "ivaACargo", ivaDue);
		put(json, "impuestoPagado", taxPaid);
		put(json, "ivaQueRetuve", ivaWithheldByMe);
		return json;
	}

	private static void put(final JSONObject json, final String key, final BigDecimalTextField field) {
		// Unlike PeriodRow.toJson, the value passes through NumericUtils.safeBg before toString is
		// called.
		json.put(key, NumericUtils.safeBg(field.getValue()).toString());
	}
}
