/*
 * Keeps a MonthFilterProperty's year and month combos enabled in step with its checkbox by calling
 * updateEnabled on each action event.
 */
package com.belnovio.cofac.filter.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DateFilterToggleListener implements ActionListener {

    final MonthFilterProperty filter;

    DateFilterToggleListener(MonthFilterProperty filter) {
        this.filter = filter;
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        filter.updateEnabled();
    }

}
