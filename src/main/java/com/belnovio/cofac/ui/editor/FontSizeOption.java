/*
 * Size combo entry: toString supplies the label and getSize the point size that is applied. The
 * heading's -1 is never applied, because handleEditorAction skips index 0.
 */
package com.belnovio.cofac.ui.editor;

/**
 * An entry of the font size list: the label shown and the size in points it applies (-1 for the
 * heading entry).
 */
class FontSizeOption {
	private final String label;
	private final int size;

	FontSizeOption( String label, int size ) {
		this.label = label;
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public String toString() {
		return label;
	}
}
