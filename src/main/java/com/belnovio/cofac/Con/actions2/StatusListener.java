/*
 * Reacts to every property change by queuing a new EnableStateTask, built from this listener, on
 * the Swing event thread; the listener keeps the CancelImportAction it is given.
 */
package com.belnovio.cofac.Con.actions2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.belnovio.cofac.util2.SwingInvoker;

class StatusListener implements PropertyChangeListener {
        StatusListener(CancelImportAction target) { this.target = target; }

        @Override
        public void propertyChange(final PropertyChangeEvent e) {
                SwingInvoker.invokeLater(new EnableStateTask(this));
        }

        final CancelImportAction target;
}
