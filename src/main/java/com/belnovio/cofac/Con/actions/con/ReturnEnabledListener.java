/*
 * On any property change, recomputes the EntriesAction's enabled flag from its
 * isEnabledAfterAction result; the event's name and values are not read.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReturnEnabledListener
implements PropertyChangeListener {

    final EntriesAction target;

    ReturnEnabledListener(EntriesAction entriesaction) {
        super();
        this.target = entriesaction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        target.setEnabled(target.isEnabledAfterAction());
    }
}
