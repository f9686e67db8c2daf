/*
 * Answers every property change by queuing an EnableUpdateTask, built with this listener, through
 * SwingInvoker.invokeLater, so that work runs later rather than inside the event callback.
 */
package com.belnovio.cofac.Con.actions2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyChangeRefresher implements PropertyChangeListener {

    PropertyChangeRefresher(ImportAction action) {
         owner = action;
     }

        @Override
    public void propertyChange(PropertyChangeEvent event) {
            com.belnovio.cofac.util2.SwingInvoker.invokeLater(new EnableUpdateTask(this));
      }
    final ImportAction owner;

}
