/*
 * Thin raised border: a one-pixel light line along the top and left edges and a gray line along
 * the bottom, with no right edge drawn.
 */
package com.belnovio.cofac.ui2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

class SimpleBevelBorder extends AbstractBorder {
  /**
   * Every call returns this same instance, reserving 2 pixels per side though only 1 is painted.
   */
  private static final Insets insets = new Insets(2,2,2,2);

  public Insets getBorderInsets(Component c) {
    return insets;
  }

  public void paintBorder(Component c, Graphics g, int x, int y,
                          int width, int height) {
    // Translating makes drawing relative to the border's corner and the final translate restores
    // the origin; for width 100, height 20 the top row is y=0, the left column y=1..19, the bottom
    // row y=19.
    g.translate(x,y);

    g.setColor( UIManager.getColor("controlLtHighlight") );
    g.fillRect(0, 0, width, 1);
    g.fillRect(0, 1, 1, height-1);

    g.setColor(Color.GRAY);
    g.fillRect(0, height-1, width, 1);

    g.translate(-x,-y);
  }
}
