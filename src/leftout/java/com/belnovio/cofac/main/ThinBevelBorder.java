/*
 * Swing border with 2-pixel insets that draws a light top and left line and a gray bottom line,
 * leaving the right edge undrawn.
 */
package com.belnovio.cofac.main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

class ThinBevelBorder extends AbstractBorder {
   private static final Insets insets = new Insets(2, 2, 2, 2);

   @Override
   public Insets getBorderInsets(Component component) {
      return insets;
   }

   @Override
   public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
      // Shifting the origin lets the rectangles use 0-based coordinates; with h=20 the bottom line
      // lands on row 19. Translating back restores the caller's origin.
      g.translate(x, y);
      g.setColor(UIManager.getColor("controlLtHighlight"));
      g.fillRect(0, 0, w, 1);
      g.fillRect(0, 1, 1, h - 1);
      g.setColor(Color.GRAY);
      g.fillRect(0, h - 1, w, 1);
      g.translate(-x, -y);
   }
}
