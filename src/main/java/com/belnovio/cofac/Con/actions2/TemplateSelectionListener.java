/*
 * Selection listener that calls loadCategories() on its RemotoUsersPanel each time a selection
 * change settles, and ignores events while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TemplateSelectionListener implements ListSelectionListener {

    final RemotoUsersPanel owner;

    TemplateSelectionListener(RemotoUsersPanel lpt) {
        this.owner = lpt;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        owner.loadCategories();
    }

}
