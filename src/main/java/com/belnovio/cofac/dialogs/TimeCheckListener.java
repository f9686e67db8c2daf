/*
 * Reacts only when the watched item becomes selected, then has DownloadTypeDialog2 run
 * refreshDayTo; deselection does nothing.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class TimeCheckListener implements ItemListener {

    final DownloadTypeDialog2 owner;

    TimeCheckListener(DownloadTypeDialog2 foo) {
        this.owner = foo;
    }

    @Override
    public void itemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            owner.refreshDayTo();
        }
    }
}
