/*
 * Draws one line of text in a fixed font and occupies a slot of lineHeight pixels in the stack.
 */
package com.belnovio.cofac.receipt.render;

import java.awt.Font;
import java.awt.Graphics2D;

public class TextLine implements Renderable {

	String text;
	Font font;
	int lineHeight;

	public TextLine(String text, Font font, int lineHeight) {
		super();
		this.text = text;
		this.font = font;
		this.lineHeight = lineHeight;
	}
	
	/* (non-Javadoc)
	 * @see com.belnovio.cofac.receipt.render.Renderable#draw(java.awt.Graphics2D, int, int, int)
	 */
	@Override
	public void draw(Graphics2D g, int x, int y, int width) {
		g.setFont(font);

		// The baseline goes at the bottom of the slot, at x, with no horizontal alignment.
		g.drawString(text, x, y + getContentHeight());		
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.receipt.render.Renderable#getContentHeight()
	 */
	@Override
	public int getContentHeight() {
		return lineHeight;
	}

}
