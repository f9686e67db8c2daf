/*
 * Action listener that routes each action event to the static PagedPanel.handleAction together
 * with the viewer it was built for.
 */
package com.belnovio.cofac.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ViewerActionForwarder implements ActionListener {
    final PagedPanel viewer;
    ViewerActionForwarder(PagedPanel viewer) {
        this.viewer = viewer;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        PagedPanel.handleAction(this.viewer, e);
    }
}
