/*
 * Shows the text of the cell under the mouse as the list's tool tip.
 */
package com.belnovio.common.swing.components;

import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * List that shows the text of the item under the mouse as its tool tip, so long items can be read
 * in full.
 */
public class JListToolTiped extends JList {

    public JListToolTiped() {
        this(new DefaultListModel());
    }

    public JListToolTiped(ListModel model) {
        super(model);
        // Any non-null text registers the list with the tool tip manager, which then calls the
        // override below.
        setToolTipText("");
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        int index = locationToIndex(event.getPoint());
        // -1 means an empty list, and a point below the last row maps to the nearest cell, so the
        // bounds test leaves empty space without a tip.
        if (index < 0 || !getCellBounds(index, index).contains(event.getPoint())) {
            return null;
        }
        Object item = getModel().getElementAt(index);
        return item == null ? null : item.toString();
    }
}
