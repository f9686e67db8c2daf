/*
 * A Swing panel that asks its block for its margins and width and lets the block draw itself into
 * a copy of the panel's graphics.
 */
package com.belnovio.cofac.receipt.layout;

import com.belnovio.cofac.receipt.render.Block;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * One finished receipt on screen: its block painted on white paper. The block's width and height
 * are the left and top margins, and its padding is the width of the printed area.
 */
public class BlockPanel extends JPanel {

	final Block block;

	public BlockPanel(Block block) {
		this.block = block;
		setOpaque(true);
		setBackground(Color.WHITE);
	}

	@Override
	public Dimension getPreferredSize() {
		// Margins count twice, once per side: a block with width 10, height 20, padding 200 and
		// content height 300 asks for 220 by 340.
		return new Dimension(2 * block.getWidth() + block.getPadding(), 2 * block.getHeight() + block.getContentHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Painting on a copy keeps the color and hint set here out of later painting with g;
		// dispose releases only the copy.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(Color.BLACK);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		block.draw(g2, block.getWidth(), block.getHeight(), block.getPadding());
		g2.dispose();
	}
}
