/*
 * Label that draws either its ordinary label content or a report page painted by the renderer
 * panel, chosen by the superPaint flag, which starts false so page painting is the default.
 */
package com.belnovio.cofac.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

class PageCanvas extends JLabel {
    private static final long serialVersionUID = 10200L;

    PagedPanel renderer = null;
    final PagedPanel viewer;

    public PageCanvas(PagedPanel viewer, PagedPanel renderer) {
        super();
        this.viewer = viewer;
        this.renderer = renderer;
    }

    @Override
    public void paintComponent(Graphics g) {
        if (isSuperPaint()) {
            super.paintComponent(g);
        } else {
            // The renderer gets a copy of the graphics context, so state it changes does not carry
            // over to the caller's context.
            Graphics2D grx = (Graphics2D) g.create();
            this.renderer.paintPage(grx);
        }
    }

    public boolean isSuperPaint() {
        return this.superPaint;
    }

    public void setSuperPaint(boolean superPaint) {
        this.superPaint = superPaint;
    }

    private boolean superPaint;
}
