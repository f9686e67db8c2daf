/*
 * Wraps BigDecimalTextField with a default value kept only in this class. The two-argument
 * constructor takes the default from the starting value, the four-argument one receives the two
 * apart, and setDefaultValue replaces it later. Every constructor adds a FocusDelegateAdapter over
 * this field. selectAllText and onFocusLost hold the work for focus changes.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.components.BigDecimalTextField;

import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.SwingUtilities;

/**
 * Amount field that selects its text when it gains the focus and, when it is left empty, takes
 * back its default value.
 */
public class DecimalTextField extends BigDecimalTextField {

	private BigDecimal defaultValue;

	public DecimalTextField(NumberFormat format, BigDecimal value) {
		super(format, value);
		this.defaultValue = value;
		addFocusListener(new FocusDelegateAdapter(this));
	}

	/**
	 * @param fractionDigits digits that can be typed after the point
	 */
	public DecimalTextField(NumberFormat format, BigDecimal defaultValue, int fractionDigits) {
		// One value serves both as the starting value and as the value restored when the field is
		// left empty.
		this(format, defaultValue, defaultValue, fractionDigits);
	}

	public DecimalTextField(NumberFormat format, BigDecimal value, BigDecimal defaultValue, int fractionDigits) {
		super(-1, fractionDigits, true, BigDecimal.class, format);
		// setValue runs before the default is stored, so the default is still null at this point.
		setValue(value);
		this.defaultValue = defaultValue;
		addFocusListener(new FocusDelegateAdapter(this));
	}

	public BigDecimal getDecimalValue() {
		return getValue();
	}

	public void setDecimalValue(BigDecimal value) {
		setValue(value);
	}

	public void setDefaultValue(BigDecimal defaultValue) {
		this.defaultValue = defaultValue;
	}

	void selectAllText() {
		// Selecting later lets the caret placement of the focus change happen first.
		SwingUtilities.invokeLater(this::selectAll);
	}

	void onFocusLost() {
		// Only an empty field takes the default. Zero or any other typed value is kept, and a null
		// default leaves the field empty.
		if (getValue() == null && defaultValue != null) {
			setValue(defaultValue);
		}
	}
}
