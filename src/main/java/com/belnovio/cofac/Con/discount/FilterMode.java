/*
 * Two filter modes, with helpers that list them and parse their exact constant names.
 */
package com.belnovio.cofac.Con.discount;

public enum FilterMode {
	COMPLETO,
	PARCIAL;

	public static FilterMode[] getAll() {
		return values().clone();
	}

	public static FilterMode parse(String patt) {
		// Matching is case-sensitive: "PARCIAL" parses, while "parcial" or any unknown name throws
		// IllegalArgumentException.
		return Enum.valueOf(FilterMode.class, patt);
	}
}
