/*
 * Paginates a receipt layout for the Java printing system: each print call walks every layout item
 * from the start, stacks their heights into pages, and draws only the items on the requested page,
 * shifted by the layout margins.
 */
package com.belnovio.cofac.printer;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.List;

import com.belnovio.cofac.receipt.render.ReceiptLayout;
import com.belnovio.cofac.receipt.render.Renderable;

public class LinePrintable implements Printable {

    private ReceiptLayout layout;

    public LinePrintable(ReceiptLayout layout) {
        this.layout = layout;
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
        Graphics2D g = (Graphics2D) graphics;
        int totalHeight = 0;
        int nextHeight = 0;
        boolean drawPage = false;
        g.translate(layout.getMarginLeft(), layout.getMarginTop());

        List<Renderable> items = layout.getItems();
        // i counts pages, o walks the items; an item that does not fit starts a new page
        for (int i = 0, o = 0; o < items.size(); ++o) {
            Renderable r = items.get(o);
            int h = r.getContentHeight();
            // With page height 100 and heights 40, 40, 40, the third item would reach 120, so it
            // opens page 1 and is drawn at y 0.
            if (totalHeight + h > layout.getPageHeight()) {
                totalHeight = h;
                nextHeight = h;
                ++i;
            } else {
                totalHeight += h;
                nextHeight += h;
            }

            if (i < pageIndex) {
                continue;
            }
            if (i == pageIndex) {
                drawPage = true;
                r.draw(g, 0, nextHeight - h, layout.getColumnPixels());
            } else if (i > pageIndex) {
                break;
            }
        }
        // Returning NO_SUCH_PAGE when nothing fell on this page tells the print system to stop
        // asking for pages.
        return drawPage ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
    }
}
