/*
 * Only getText changes. The document keeps the zeros as typed, and stripping is applied on each
 * read while the flag is on, so turning it off shows the text unchanged again.
 */
package com.belnovio.cofac.ui;

import javax.swing.JTextField;

/**
 * Text field for product codes and bar codes. When stripping is on, the text it returns has no
 * leading zeros, so "000123" looks up the code "123".
 */
public class LeadingZeroTextField extends JTextField {

	private boolean stripLeadingZeros;

	public LeadingZeroTextField() {
		this(false);
	}

	public LeadingZeroTextField(boolean stripLeadingZeros) {
		this.stripLeadingZeros = stripLeadingZeros;
	}

	public boolean isStripLeadingZeros() {
		return stripLeadingZeros;
	}

	public void setStripLeadingZeros(boolean stripLeadingZeros) {
		this.stripLeadingZeros = stripLeadingZeros;
	}

	@Override
	public String getText() {
		String text = super.getText();
		if (!stripLeadingZeros || text == null) {
			return text;
		}
		int start = 0;
		// The loop stops one character before the end, so an all-zero text keeps its last digit:
		// "000" gives "0", and "" stays "".
		while (start < text.length() - 1 && text.charAt(start) == '0') {
			start++;
		}
		return text.substring(start);
	}
}
