/*
 * Calls onItemSelected() on its SelectableView only for SELECTED item events, so the DESELECTED
 * event that a selection change also fires does not cause a second call.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionListener implements ItemListener {

        final SelectableView dialog;

        SelectionListener(SelectableView dialog) {
            this.dialog = dialog;
        }

        @Override
        public void itemStateChanged(ItemEvent evt) {
            if (evt.getStateChange() == ItemEvent.SELECTED) {
                dialog.onItemSelected();
            }
        }
    }
