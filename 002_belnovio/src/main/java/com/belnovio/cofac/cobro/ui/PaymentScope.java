package com.belnovio.cofac.cobro.ui;

public enum PaymentScope {
	COMPLETO,
	PARCIAL;

	/**
	 * Returns a separate array, so a caller can modify it without affecting other callers.
	 */
	public static PaymentScope[] copyValues() {
		return values().clone();
	}

	/**
	 * Case-sensitive. An unknown name throws IllegalArgumentException and null throws
	 * NullPointerException.
	 */
	public static PaymentScope parse(String value) {
		return Enum.valueOf(PaymentScope.class, value);
	}

}
