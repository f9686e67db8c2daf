/*
 * Renders a bitmap scaled by a fixed factor, centred horizontally in the width given to draw and
 * placed five pixels below the top of its slot.
 */
package com.belnovio.cofac.receipt.render;

import com.belnovio.cofac.printer.Alignment;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageBlock implements Renderable {

	BufferedImage image;
	Alignment alignment;
	double scale;
	
	public ImageBlock(final BufferedImage image, final Alignment alignment, final double scale) {
		super();
		this.image = image;
		this.alignment = alignment;
		this.scale = scale;
	}

	@Override
	public void draw(Graphics2D g, int x, int y, int width) {
		// For example, a 200-pixel image at scale 1 in a width of 294 starts 47 pixels from x.
		g.drawImage(image, x + (width - (int)(image.getWidth() * scale)) / 2, y + 5, (int)(image.getWidth() * scale), (int)(image.getHeight() * scale), null);
	}

	@Override
	public int getContentHeight() {
		return (int)(image.getHeight() * scale) + 5;
	}

}
