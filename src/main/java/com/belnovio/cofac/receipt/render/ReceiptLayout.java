/*
 * Keeps the left and top margins and the column width in the width, height and padding slots
 * inherited from Block, and supplies the font, line height and scale that Block uses when drawing.
 * The margin and column getters here only rename those slots, and getItems hands back whatever
 * getChildren returns.
 */
package com.belnovio.cofac.receipt.render;

import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * The receipt as it goes to the printer, in points: its lines and images are the block's children,
 * which LinePrintable places page by page inside the margins, in a column columnPixels wide.
 * It draws like the screen's MonospacedBlock at 8/12 of its size, so 42 columns of 4.78125 points
 * hold 42 characters of the 8 pt monospaced font.
 */
public class ReceiptLayout extends Block {

	static final double SCALE = 8.0 / 12.0;

	/**
	 * The plain 8 pt monospaced font is stretched 1.4 times vertically, so glyphs are taller
	 * without being wider.
	 */
	final Font font = new Font("Monospaced", 0, 8).deriveFont(AffineTransform.getScaleInstance(1.0, 1.4));
	final int lineHeight = 13;

	int pageHeight;

	/**
	 * @param marginLeft left margin, where the column starts
	 * @param marginTop top margin of each page
	 * @param pageWidth width of the page inside both margins; lines are bounded by columnPixels
	 * @param pageHeight height of each page inside both margins
	 * @param columnPixels width of the printed column
	 */
	public ReceiptLayout(int marginLeft, int marginTop, int pageWidth, int pageHeight, int columnPixels) {
		// pageHeight has no slot in Block, so it is kept in this class.
		super(marginLeft, marginTop, columnPixels);
		this.pageHeight = pageHeight;
	}

	public int getMarginLeft() {
		return getWidth();
	}

	public int getMarginTop() {
		return getHeight();
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public int getColumnPixels() {
		return getPadding();
	}

	/**
	 * The largest logo side, in image pixels, that still fits the column once drawn at the scale.
	 */
	public int getMaxImageSize() {
		// Dividing by 8/12 multiplies by 1.5 and truncates: a 201-point column allows 301 image
		// pixels.
		return (int) (getColumnPixels() / SCALE);
	}

	public List<Renderable> getItems() {
		return getChildren();
	}

	@Override
	protected Font getFont() {
		return font;
	}

	@Override
	protected int getLineHeight() {
		return lineHeight;
	}

	@Override
	protected double getScale() {
		return SCALE;
	}
}
