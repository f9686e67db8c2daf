/*
 * Toggle button that keeps a JSON object and its CommentsDialog. Its label is the object's "t"
 * text.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.FormatUtils;

import javax.swing.JToggleButton;

import org.json.JSONObject;

final class AmountToggleButton extends JToggleButton {

	JSONObject data;

	final CommentsDialog parent;

	AmountToggleButton(final CommentsDialog parentArg, final JSONObject dataArg) {
		super();
		this.parent = parentArg;
		this.data = dataArg;
		var sb = new StringBuilder(dataArg.getString("t"));
		// When the "a" key exists, its amount is appended after " | +" in million format, so an
		// "a" of 15 would show as "t | +15" in that format.
		if (dataArg.has("a")) {
			sb.append(" | +");
			sb.append(FormatUtils.MillionFormat.format(dataArg.getBigDecimal("a")));
		}
		setText(sb.toString());
	}

}
