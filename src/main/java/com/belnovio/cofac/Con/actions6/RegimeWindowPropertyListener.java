/*
 * PropertyChangeListener bound to a DeleteCoefficientAction. For every property change it reruns
 * the action's checkEnabled and passes the result to setEnabled, without reading the event.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RegimeWindowPropertyListener implements PropertyChangeListener {

    //~ Instance fields --------------------------------------------------------

    final DeleteCoefficientAction owner;

    //~ Constructors -----------------------------------------------------------

    RegimeWindowPropertyListener(DeleteCoefficientAction owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
