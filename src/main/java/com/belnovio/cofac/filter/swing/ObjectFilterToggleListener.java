/*
 * Keeps an ObjectFilterProperty's condition, value and negate controls enabled in step with its
 * checkbox by calling updateEnabled on each action event.
 */
package com.belnovio.cofac.filter.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ObjectFilterToggleListener implements ActionListener {

    final ObjectFilterProperty filter;

    ObjectFilterToggleListener(ObjectFilterProperty filter) {
        this.filter = filter;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        filter.updateEnabled();
    }

}
