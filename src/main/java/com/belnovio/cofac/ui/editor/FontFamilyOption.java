/*
 * Font combo entry: toString supplies the label and getFamily the family that is applied. The
 * heading's null family is never applied, because handleAction skips index 0.
 */
package com.belnovio.cofac.ui.editor;

/**
 * An entry of the font family list: the label shown and the family it applies (null for the
 * heading entry).
 */
class FontFamilyOption {
	private final String label;
	private final String family;

	FontFamilyOption( String label, String family ) {
		this.label = label;
		this.family = family;
	}

	public String getFamily() {
		return family;
	}

	public String toString() {
		return label;
	}
}
