/*
 * Button model that opens and closes the right-hand side of a JSplitPane. Opening attaches the
 * stored right component; closing removes it and pushes the divider to the far edge. The
 * OPENED/CLOSED state is the single source of truth: isSelected is derived from it. Resize and
 * property-change callbacks re-apply the current state so the layout stays consistent.
 */
package com.belnovio.cofac.Con.base;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class SplitPaneToggleModel extends DefaultButtonModel implements ComponentListener, PropertyChangeListener {


    /**
     * Starts CLOSED, matching the constructor, which detaches the right component.
     */
    private OpenState state = OpenState.CLOSED;
    private JSplitPane splitPane;
    private JComponent rightComponent;


    public SplitPaneToggleModel(JSplitPane splitPane, JComponent leftComponent, JComponent rightComponent) {
        this.splitPane = splitPane;
        this.rightComponent = rightComponent;
        splitPane.setLeftComponent(leftComponent);
        splitPane.setRightComponent(null);


        splitPane.setOneTouchExpandable(true);
        // Resize weight 1 gives all extra space to the left component. Divider size 0 hides the
        // divider while closed.
        splitPane.setResizeWeight(1);
        splitPane.setDividerSize(0);
        splitPane.addComponentListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // When closed, close() is re-run to re-pin the divider. When open, the model is
        // re-selected, which also calls open().
        if (state == OpenState.CLOSED) {
            close();
        } else {
            setSelected(true);
        }
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Swing may move the divider on a resize, so the current state is reapplied. Otherwise a
        // closed pane could show a sliver of the right side.
        if (state == OpenState.CLOSED) {
            close();
        } else {
            open();
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public boolean isSelected() {
        // Overrides the stored selection bit: selection is read from state, which only open() and
        // close() change.
        return state == OpenState.OPENED;
    }

    @Override
    public void setSelected(boolean b) {
        // DefaultButtonModel returns early when isSelected() already equals b, so no events fire
        // then. open() or close() still runs and reapplies the layout.
        super.setSelected(b);
        if (b) {
            open();
        } else {
            close();
        }
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
    }

    private void open() {
        // The right component is attached only if absent, so repeated opens do not re-add it.
        if (splitPane.getRightComponent() == null) {
            splitPane.setRightComponent(rightComponent);
        }
        splitPane.resetToPreferredSizes();

        state = OpenState.OPENED;
    }

    private void close() {
        if (splitPane.getRightComponent() != null) {
            splitPane.setRightComponent(null);
        }
        // The divider is moved even when the component was already removed, because the pane's
        // size may have changed since the last close.
        splitPane.setDividerLocation(dividerLocation());

        state = OpenState.CLOSED;
    }


    /**
     * Divider position for a fully closed pane. Example: a horizontal split 400 wide, with right
     * inset 2 and divider size 0, gives 400 - (2 + 0) = 398.
     */
    private int dividerLocation() {
        return sizeAlongOrientation(splitPane.getSize()) - (insetsSpace(splitPane.getInsets()) + splitPane.getDividerSize());
    }

    /**
     * Only the trailing inset counts: the bottom inset for a vertical split, the right inset
     * otherwise.
     */
    private int insetsSpace(Insets insets) {
        return splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT
                ? insets.bottom : insets.right;
    }

    private int sizeAlongOrientation(Dimension size) {
        // The size is rounded up with ceil before the cast to int.
        return splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT
                ? (int) Math.ceil(size.getHeight())
                : (int) Math.ceil(size.getWidth());
    }


}
