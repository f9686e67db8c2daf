/*
 * Stacks its children top to bottom, each at its own preferred size, and reports a size that
 * exactly fits them so an enclosing scroll pane can scroll the whole stack.
 */
package com.belnovio.cofac.receipt.layout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPanel;

public class VerticalPanel extends JPanel {
	
	protected int sidePadding = 8;
	protected int itemGap = 8;

	
	public VerticalPanel() {
		super();
		// Both spacings become zero here, so items touch one another and sit flush with the left
		// inset.
		sidePadding = 0;
		itemGap = 0;
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#getPreferredSize()
	 */
	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		int width = 0;
		// Height is the top inset plus one leading gap, then gap plus height for each child, then
		// the bottom inset. With no insets or spacing, children of 294x400 and 294x300 give
		// 294x700.
		int height = insets.top + itemGap;
		int count = getComponentCount();
		for (int i = 0; i < count; i++) {
			Dimension size = getComponent(i).getPreferredSize();
			if (size.width > width) {
				width = size.width;
			}
			height += itemGap + size.height;
		}
		width += 2 * sidePadding;
		width += insets.left + insets.right;
		height += insets.bottom;
		return new Dimension(width, height);
	}
	
	@Override
	public Dimension getMaximumSize() {
		// Minimum and maximum equal the preferred size, so layout managers cannot stretch or
		// shrink the stack.
		return getPreferredSize();
	}
	
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	  /* (non-Javadoc)
	 * @see java.awt.Component#doLayout()
	 */
	@Override
	public void doLayout() {
	    Insets insets = getInsets();

	    int x = insets.left + sidePadding;
	    int y = insets.top + itemGap;

	    int count = getComponentCount();
	    for (int i = 0; i < count; i++) {
	      Component c = getComponent(i);
	      Dimension d = c.getPreferredSize();
	      
	      // Each child keeps its preferred width, so narrower children stay left-aligned at x
	      // instead of being stretched.
	      c.setBounds(x, y, d.width, d.height);
	      y += itemGap + d.height;
	    }
	  }
	  
	  public void addItem(BlockPanel c) {
		    add(c);
		    // Layout runs at once so the children get bounds immediately, and revalidate makes the
		    // scroll pane pick up the new preferred size.
		    doLayout();
		    revalidate();
		  }

	  public void clearItems() {
		    removeAll();
		    doLayout();
		    revalidate();
		  }

}
