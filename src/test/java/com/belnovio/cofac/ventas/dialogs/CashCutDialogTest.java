/*
 * Builds a cash-cut breakdown with every denomination key at zero except two, then creates
 * CashCutDialog without any constructor. It sets the null rate and the breakdown that
 * createContent reads, and requires the content to be built. A null exchange rate stands for a cut
 * stored without the "usd" key.
 */
package com.belnovio.cofac.ventas.dialogs;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

/**
 * The cash-cut list's detail (PaymentsPanel) opens a stored breakdown. A cut taken with no dollar
 * rate stores no "usd" key (CashCountTotalizer.toJson). The dialog is a window, which a headless
 * run can't construct: it is made without its constructor and given what the detail constructor
 * sets.
 */
class CashCutDialogTest {

	@Test
	void showsTheBreakdownOfACutTakenWithoutDollarRate() throws Exception {
		JSONObject breakdown = new JSONObject();
		// All fifteen keys are present. Only the two counts set below, 3 and 2, are non-zero.
		for (String key : new String[] { "B1000P", "B500P", "B200P", "B100P", "B50P", "B20P", "M20P", "M10P", "M5P",
				"M2P", "M1P", "M50C", "M20C", "M10C", "M5C" }) {
			breakdown.put(key, 0);
		}
		breakdown.put("B100P", 3);
		breakdown.put("M5P", 2);

		// The serialization constructor skips every constructor, window ones included, so nothing
		// runs that needs a display.
		CashCutDialog dialog = (CashCutDialog) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(CashCutDialog.class, Object.class.getDeclaredConstructor()).newInstance();
		dialog.exchangeRate = null;
		dialog.breakdown = breakdown;
		assertNotNull(dialog.createContent());
	}
}
