/*
 * Turns the counts typed into one field per bill and coin denomination, plus an optional dollar
 * amount, into a running cash total for the CashCutDialog that owns it. Every count field reports
 * user input back to update. update reads each field, rejects negatives, weights each count by its
 * CatalogConstants denomination and writes the sum into the total field. The constructor chains
 * Enter navigation through the fields in creation order, from the 1000 bills down to the dollar
 * field. toJson exports the same counts under fixed keys.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.common.swing.action.UserInputListener;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.json.JSONObject;

/**
 * Utility class to read bills and coins and sum the total.
 */
final class CashCountTotalizer implements UserInputListener {

	/**
	 * Dollar exchange rate.
	 */
	BigDecimal exchangeRate;

	/**
	 * 1000 bills field.
	 */
	BigDecimalTextField bills1000;

	/**
	 * 500 bills field.
	 */
	BigDecimalTextField bills500;

	/**
	 * 200 bills field
	 */
	BigDecimalTextField bills200;

	/**
	 * 100 bills field.
	 */
	BigDecimalTextField bills100;

	/**
	 * 50 bills field.
	 */
	BigDecimalTextField bills50;

	/**
	 * 20 bills field.
	 */
	BigDecimalTextField bills20;

	/**
	 * 20 coins field.
	 */
	BigDecimalTextField coins20;

	/**
	 * 10 coins field.
	 */
	BigDecimalTextField coins10;

	/**
	 * 5 coins field.
	 */
	BigDecimalTextField coins5;

	/**
	 * 2 coins field.
	 */
	BigDecimalTextField coins2;

	/**
	 * 1 coins field.
	 */
	BigDecimalTextField coins1;

	/**
	 * 50 cents field.
	 */
	BigDecimalTextField centavos50;

	/**
	 * 20 cents field.
	 */
	BigDecimalTextField centavos20;

	/**
	 * 10 cents field.
	 */
	BigDecimalTextField centavos10;

	/**
	 * 5 cents field.
	 */
	BigDecimalTextField centavos5;

	/**
	 * USD amount field.
	 */
	BigDecimalTextField usdAmount;

	/**
	 * Total amount field.
	 */
	BigDecimalTextField total;

	/**
	 * Dialog that supplies Enter navigation between the fields and parents the error box shown by
	 * update.
	 */
	final CashCutDialog owner;

	/**
	 * Create the component
	 */
	CashCountTotalizer(CashCutDialog owner, BigDecimal exchangeRate) {
		super();
		this.owner = owner;
		this.exchangeRate = exchangeRate;
		// Creation order sets the Enter chain: each new field is bound to the one made just before
		// it, so Enter walks from the 1000 bills field down to the dollar field; the first field
		// gets null and has no predecessor.
		this.bills1000 = this.createField(null);
		this.bills500 = this.createField(bills1000);
		this.bills200 = this.createField(bills500);
		this.bills100 = this.createField(bills200);
		this.bills50 = this.createField(bills100);
		this.bills20 = this.createField(bills50);
		this.coins20 = this.createField(bills20);
		this.coins10 = this.createField(coins20);
		this.coins5 = this.createField(coins10);
		this.coins2 = this.createField(coins5);
		this.coins1 = this.createField(coins2);
		this.centavos50 = this.createField(coins1);
		this.centavos20 = this.createField(centavos50);
		this.centavos10 = this.createField(centavos20);
		this.centavos5 = this.createField(centavos10);
		this.usdAmount = this.createField(centavos5);

		// The total is built apart from the rest: it is neither a listener nor in the Enter chain,
		// and it keeps 6 decimals where the count fields keep none.
		this.total = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);
		// Without a usable rate, null or zero, the dollar field is locked, and update then leaves
		// it out of the sum.
		if (exchangeRate == null || NumericUtils.eqZero(exchangeRate)) {
			this.usdAmount.setEditable(false);
		}
	}

	/**
	 * Count fields hold whole numbers only (scale 0) and notify this object on input; the binding
	 * to previous is skipped when previous is null.
	 */
	private BigDecimalTextField createField(BigDecimalTextField previous) {
		BigDecimalTextField tf = GuiUtils.createBigDecimal(6, 0, FormatUtils.ExcelFormat);
		tf.addUserInputListener(this);
		if (previous != null) { this.owner.bindEnterNavigation(previous, tf); }
		return tf;
	}

	@Override
	public void update(JComponent c) {
		// Recomputes the whole total from every field on each input, whatever component c changed,
		// so the result never depends on which field was edited.
		try {
			// Folds the weighted counts left to right; the 1 coins count is added as is, without a
			// denomination factor, and the 20 coins use the same constant as the 20 bills.
			BigDecimal money = NumericUtils.bgAdd(
					NumericUtils.bgAdd(
							NumericUtils.bgAdd(
									NumericUtils.bgAdd(
											NumericUtils.bgAdd(
													NumericUtils.bgAdd(
															NumericUtils.bgAdd(
																	NumericUtils.bgAdd(
																			NumericUtils.bgAdd(
																					NumericUtils.bgAdd(
																							NumericUtils.bgAdd(
																									NumericUtils.bgAdd(
																											NumericUtils.bgAdd(
																													NumericUtils.bgAdd(NumericUtils.bgMuliply(this.readAmount(this.bills1000), CatalogConstants.denomination1000),
																															NumericUtils.bgMuliply(this.readAmount(this.bills500), CatalogConstants.denomination500)),
																													NumericUtils.bgMuliply(this.readAmount(this.bills200), CatalogConstants.denomination200)),
																											NumericUtils.bgMuliply(this.readAmount(this.bills100), CatalogConstants.denomination100)),
																									NumericUtils.bgMuliply(this.readAmount(this.bills50), CatalogConstants.denomination50)),
																							NumericUtils.bgMuliply(this.readAmount(this.bills20), CatalogConstants.denomination20)),
																					NumericUtils.bgMuliply(this.readAmount(this.coins20), CatalogConstants.denomination20)),
																			NumericUtils.bgMuliply(this.readAmount(this.coins10), CatalogConstants.denomination10)),
																	NumericUtils.bgMuliply(this.readAmount(this.coins5), CatalogConstants.denomination5)),
															NumericUtils.bgMuliply(this.readAmount(this.coins2), CatalogConstants.denomination2)),
													this.readAmount(this.coins1)),
											NumericUtils.bgMuliply(this.readAmount(this.centavos50), CatalogConstants.denomination0Point5)),
									NumericUtils.bgMuliply(this.readAmount(this.centavos20), CatalogConstants.denomination0Point2)),
							NumericUtils.bgMuliply(this.readAmount(this.centavos10), CatalogConstants.denomination0Point1)),
					NumericUtils.bgMuliply(this.readAmount(this.centavos5), CatalogConstants.denomination0Point05));

			// Dollars count only while the field is editable, that is when the rate is non-zero:
			// for example 10 dollars at a rate of 17.5 adds 175 to the total.
			if (this.usdAmount.isEditable()) { money = NumericUtils.bgAdd(money, NumericUtils.bgMuliply(this.readAmount(this.usdAmount), this.exchangeRate)); }
			this.total.setValue(money);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this.owner, CatalogConstants.errorMessage(ex), "Error", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Passes the field value through NumericUtils.safeBg and rejects anything below zero, so every
	 * caller, toJson included, fails on a negative count.
	 */
	private BigDecimal readAmount(BigDecimalTextField field) {
		BigDecimal val = NumericUtils.safeBg(field.getValue());
		if (NumericUtils.ltZero(val)) { throw new RuntimeException("La cantidad es negativa"); }
		return val;
	}

	/**
	 * Like update, this throws on a negative count instead of exporting it.
	 */
	JSONObject toJson() {
		JSONObject jo = new JSONObject();
		jo.put("B1000P", this.readAmount(this.bills1000));
		jo.put("B500P", this.readAmount(this.bills500));
		jo.put("B200P", this.readAmount(this.bills200));
		jo.put("B100P", this.readAmount(this.bills100));
		jo.put("B50P", this.readAmount(this.bills50));
		jo.put("B20P", this.readAmount(this.bills20));
		jo.put("M20P", this.readAmount(this.coins20));
		jo.put("M10P", this.readAmount(this.coins10));
		jo.put("M5P", this.readAmount(this.coins5));
		jo.put("M2P", this.readAmount(this.coins2));
		jo.put("M1P", this.readAmount(this.coins1));
		jo.put("M50C", this.readAmount(this.centavos50));
		jo.put("M20C", this.readAmount(this.centavos20));
		jo.put("M10C", this.readAmount(this.centavos10));
		jo.put("M5C", this.readAmount(this.centavos5));
		// The dollar key is written whenever a rate object exists, including a zero rate that made
		// the field read-only in the constructor.
		if (this.exchangeRate != null) { jo.put("usd", this.readAmount(this.usdAmount)); }
		return jo;
	}
}
