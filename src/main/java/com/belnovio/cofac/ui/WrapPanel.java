/*
 * A panel whose WrapLayout measures how many rows its children take at the current width. Its
 * Scrollable answers make a scroll pane size it to the viewport's width, so the layout's preferred
 * height grows as rows are added and only vertical scrolling appears.
 */
package com.belnovio.cofac.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Panel that lays its children left to right and wraps them onto new rows at its width. Inside a
 * scroll pane it follows the viewport's width and grows in height, so only vertical scrolling is
 * needed.
 */
public class WrapPanel extends JPanel implements Scrollable {

	public WrapPanel() {
		super(new WrapLayout());
	}

	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Fixed 16-pixel step for the arrow buttons and the wheel, in both directions.
		return 16;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// A block step moves one full visible page along the scrolled axis.
		return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	public boolean getScrollableTracksViewportWidth() {
		return true;
	}

	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	/**
	 * FlowLayout whose preferred size counts the rows that the current width makes.
	 */
	static class WrapLayout extends FlowLayout {

		WrapLayout() {
			super(FlowLayout.LEFT);
		}

		@Override
		public Dimension preferredLayoutSize(Container target) {
			return layoutSize(target, true);
		}

		@Override
		public Dimension minimumLayoutSize(Container target) {
			return layoutSize(target, false);
		}

		private Dimension layoutSize(Container target, boolean preferred) {
			// Measured under the AWT tree lock so that children cannot change while they are
			// summed.
			synchronized (target.getTreeLock()) {
				// Before the first layout the width is 0, so every child is counted on one row.
				int targetWidth = target.getWidth() > 0 ? target.getWidth() : Integer.MAX_VALUE;
				Insets insets = target.getInsets();
				int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
				int width = 0, height = 0, rowWidth = 0, rowHeight = 0;
				for (int i = 0; i < target.getComponentCount(); i++) {
					if (!target.getComponent(i).isVisible()) {
						continue;
					}
					Dimension d = preferred ? target.getComponent(i).getPreferredSize() : target.getComponent(i).getMinimumSize();
					// A row that already holds a child is closed when the next child would pass
					// maxWidth, and a child wider than maxWidth still gets a row to itself. E.g.
					// with hgap 5, no insets and width 100, maxWidth is 90. Children 40, 40 and 40
					// give rows of 85 and 40, and the result width is 85 + 10 = 95.
					if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
						width = Math.max(width, rowWidth);
						height += rowHeight + getVgap();
						rowWidth = 0;
						rowHeight = 0;
					}
					rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
					rowHeight = Math.max(rowHeight, d.height);
				}
				width = Math.max(width, rowWidth);
				height += rowHeight;
				return new Dimension(width + insets.left + insets.right + getHgap() * 2,
						height + insets.top + insets.bottom + getVgap() * 2);
			}
		}
	}
}
