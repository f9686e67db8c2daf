/*
 * Mouse overlay for one image-map element of a report page. It loads the hyperlink areas for the
 * given bounds once, at construction, and maps mouse positions back to unzoomed page coordinates
 * to find the area under the pointer. Clicks open that area's hyperlink through the viewer,
 * movement shows a hand cursor over linked areas, tooltips come from the viewer, and press, drag
 * and release are passed to the viewer so panning still works over the overlay.
 */
package com.belnovio.cofac.ui;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JPanel;

import net.sf.jasperreports.engine.ImageMapRenderable;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintImageAreaHyperlink;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;

/**
 * Panel that handles the hyperlink areas of an image map.
 */
public class HyperlinkOverlayPanel extends JPanel implements MouseListener, MouseMotionListener {
    private static final long serialVersionUID = 10200L;

    /**
     * Areas in list order; the search runs from the end, so later entries win where areas overlap.
     * The null check in hyperlinkAt covers a renderable that returns no list.
     */
    protected final List<JRPrintImageAreaHyperlink> hyperlinks;

    final PagedPanel viewer;

    public HyperlinkOverlayPanel(PagedPanel viewer, Rectangle bounds, ImageMapRenderable renderable) {
        super();

        this.viewer = viewer;

        // The checked JRException is wrapped in JRRuntimeException, so a failure to read the areas
        // aborts construction.
        try {
            this.hyperlinks = renderable.getImageAreaHyperlinks(bounds);
        } catch (JRException e) {
            throw new JRRuntimeException(e);
        }

        this.addMouseListener(this);
        this.addMouseMotionListener(this);
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        String tooltip = null;

        JRPrintImageAreaHyperlink hyperlink = hyperlinkAt(e);
        if (hyperlink != null) {
            tooltip = viewer.hyperlinkTooltip(hyperlink.getHyperlink());
        }

        // Falls back to the panel's own tooltip when no area is under the pointer or the viewer
        // supplies none.
        if (tooltip == null) {
            tooltip = super.getToolTipText(e);
        }

        return tooltip;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        viewer.handleDrag(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        JRPrintImageAreaHyperlink hyperlink = hyperlinkAt(e);
        // Areas whose hyperlink type is NONE keep the default cursor even though hyperlinkAt still
        // finds them.
        if (hyperlink != null && hyperlink.getHyperlink().getHyperlinkTypeValue() != HyperlinkTypeEnum.NONE) {
            e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            e.getComponent().setCursor(Cursor.getDefaultCursor());
        }
    }

    protected JRPrintImageAreaHyperlink hyperlinkAt(MouseEvent e) {
        // Divides by the viewer zoom to turn screen pixels into page units; at zoom 2.0 a point at
        // (100, 40) tests (50, 20), with the int cast truncating fractions.
        return hyperlinkAt((int) (e.getX() / this.viewer.zoom), (int) (e.getY() / viewer.zoom));
    }

    /**
     * Returns the topmost hyperlink area containing the given point, or null.
     */
    protected JRPrintImageAreaHyperlink hyperlinkAt(int x, int y) {
        JRPrintImageAreaHyperlink hyperlink = null;
        if (this.hyperlinks != null) {
            for (ListIterator<JRPrintImageAreaHyperlink> it = this.hyperlinks.listIterator(this.hyperlinks.size());
                 hyperlink == null && it.hasPrevious(); ) {
                JRPrintImageAreaHyperlink auxLink = it.previous();
                if (auxLink.getArea().containsPoint(x, y)) {
                    hyperlink = auxLink;
                }
            }
        }
        return hyperlink;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        JRPrintImageAreaHyperlink hyperlink = hyperlinkAt(e);
        if (hyperlink != null) {
            viewer.openHyperlink(hyperlink.getHyperlink());
        }
    }

    @Override
    public void mouseEntered(MouseEvent arg0) {
    }

    @Override
    public void mouseExited(MouseEvent arg0) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
        viewer.handlePress(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        e.getComponent().setCursor(Cursor.getDefaultCursor());
        viewer.handleRelease(e);
    }
}
