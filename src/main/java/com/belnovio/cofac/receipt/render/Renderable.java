package com.belnovio.cofac.receipt.render;

import java.awt.Graphics2D;

/**
 * Block stacks children by getContentHeight, so it must cover everything draw paints.
 */
public interface Renderable {

	public void draw(Graphics2D g, int x, int y, int width);
	
	/**
	 * Al renderizar el documento completo, este valor permite que el siguiente elemento comience
	 * de forma automatizada luego del anterior
	 * @return Altura del elemento
	 */
	public int getContentHeight();
}
