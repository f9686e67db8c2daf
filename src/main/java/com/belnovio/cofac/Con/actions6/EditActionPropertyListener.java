/*
 * PropertyChangeListener that, on any property change, asks its EditAction to recompute
 * checkEnabled and applies the result through setEnabled. It never reads the event's name or
 * values.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EditActionPropertyListener implements PropertyChangeListener {

    //~ Instance fields --------------------------------------------------------

    final EditAction owner;

    //~ Constructors -----------------------------------------------------------

    EditActionPropertyListener(EditAction owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
