/*
 * Forwards each action event to refresh() on the RefreshableView given at construction, ignoring
 * the event's details.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshListener implements ActionListener {

        final RefreshableView dialog;

        RefreshListener(RefreshableView dialog) {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            dialog.refresh();
        }
    }
