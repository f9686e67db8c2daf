/*
 * Selection listener that recomputes an AddCategoryAction's enabled state each time a selection
 * change settles, ignoring the intermediate adjusting events.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnSelectionListener3 implements ListSelectionListener {

    final AddCategoryAction action;

    EnableOnSelectionListener3(AddCategoryAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) return;
        action.setEnabled(action.checkEnabled());
    }
}
