/*
 * Relays each action on an ObjectFilterProperty's value combo to notifyListener, so picking a
 * value calls filterPerformed when a listener is set.
 */
package com.belnovio.cofac.filter.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ObjectFilterChangeListener implements ActionListener {

    final ObjectFilterProperty filter;

    ObjectFilterChangeListener(ObjectFilterProperty filter) {
        this.filter = filter;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        filter.notifyListener();
    }

}
