/*
 * Draws a bitmap, such as a barcode, at its natural size and centres its text caption beneath it.
 * The caption fits into the gap that is counted in the element's height.
 */
package com.belnovio.cofac.receipt.render;

import com.belnovio.cofac.printer.Alignment;
import com.belnovio.cofac.printer.TextPosition;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;

public class LabeledImage implements Renderable {

	BufferedImage image;
	Alignment alignment;
	String caption;
	Font captionFont;
	int gap;
	TextPosition captionStyle;

	
	public LabeledImage(BufferedImage image, Alignment alignment, String text, Font font, int gap,
			TextPosition detail) {
		super();
		this.image = image;
		this.alignment = alignment;
		this.caption = text;
		this.captionFont = font;
		this.gap = gap;
		this.captionStyle = detail;
		
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.receipt.render.Renderable#draw(java.awt.Graphics2D, int, int, int)
	 */
	@Override
	public void draw(Graphics2D g, int x, int y, int width) {
		int xx = x;
		int yy = y + 5;
		
		if( alignment == Alignment.Center ) {
			// Left alignment, and any value other than centre or right, keeps the image at x;
			// centre and right offset it within width.
			xx = x + (width - image.getWidth()) / 2;
		} else if( alignment == Alignment.Right ) {
			xx = x + width - image.getWidth();
		}		
		
		g.drawImage(image, xx, yy, image.getWidth(), image.getHeight(), null);

		// The caption baseline sits one font size plus one pixel below the bottom of the image.
		int y2 = yy + image.getHeight() + captionFont.getSize() + 1;
		FontRenderContext frc = g.getFontMetrics().getFontRenderContext();
		int anchoTexto = (int)captionFont.getStringBounds(caption, frc).getWidth();
		g.setFont(captionFont);
		// The caption is centred on the image, not on the full width. A caption wider than the
		// image gets a negative offset and extends past both of its edges.
		int centrado = (image.getWidth() - anchoTexto) / 2;
		g.drawString(caption, xx + centrado, y2);

	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.receipt.render.Renderable#getContentHeight()
	 */
	@Override
	public int getContentHeight() {
		return 5 + image.getHeight() + gap;
	}

}
