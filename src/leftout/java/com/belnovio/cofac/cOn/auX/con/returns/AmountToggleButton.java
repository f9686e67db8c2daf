/*
 * Toggle button for one amount option of an AmountSelectionDialog; it keeps its JSON entry and
 * owning dialog, and its label comes from that entry.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.common.util.FormatUtils;

import javax.swing.JToggleButton;

import org.json.JSONObject;

final class AmountToggleButton extends JToggleButton {
	
	JSONObject json;
	final AmountSelectionDialog owner;

	AmountToggleButton(final AmountSelectionDialog owner, final JSONObject json) {
		this.owner = owner;
		this.json = json;
		// The string, though named toolTip, becomes the button text: for t "Extra" and a 5 it is
		// "Extra | +" followed by 5 in MillionFormat, and without "a" it is just the t text.
		final StringBuilder toolTip = new StringBuilder(json.getString("t"));
		if(json.has("a")) {
			toolTip.append(" | +");
			toolTip.append(FormatUtils.MillionFormat.format(json.getBigDecimal("a")));
		}
		this.setText(toolTip.toString());
	}
	
}
