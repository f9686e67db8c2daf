/*
 * Supplies Block with a 12-point monospaced font stretched 1.4 times vertically, 20-pixel lines
 * and a scale of 1.0, so images and barcodes keep their pixel size.
 */
package com.belnovio.cofac.receipt.render;

import java.awt.Font;
import java.awt.geom.AffineTransform;

public class MonospacedBlock extends Block {

	final Font font = new Font("Monospaced", 0, 12).deriveFont(AffineTransform.getScaleInstance(1.0, 1.4));
	final int lineHeight = 20;
	
	public MonospacedBlock(int width, int height, int padding) {
		super(width, height, padding);
		
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.receipt.render.Block#getFont()
	 */
	@Override
	protected Font getFont() {
		return font;
	}

	/* (non-Javadoc)
	 * @see com.belnovio.cofac.receipt.render.Block#getLineHeight()
	 */
	@Override
	protected int getLineHeight() {
		return lineHeight;
	}

	@Override
	protected double getScale() {
		return 1.0;
	}


}
