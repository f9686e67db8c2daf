/*
 * Property-change listener that, for every change event it receives, hands a new
 * PropertyRefreshRunnable bound to itself to SwingInvoker; it does not read the event's details.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.SwingInvoker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyRefreshListener implements PropertyChangeListener {
    final ImportStatusPanel owner;

    PropertyRefreshListener(ImportStatusPanel importstatuspanel) {
        super();
        owner = importstatuspanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        SwingInvoker.invoke(new PropertyRefreshRunnable(this));
    }
}
