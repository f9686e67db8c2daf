/*
 * PropertyChangeListener bound to an AddRiskPremiumAction. For every property change it reruns the
 * action's checkEnabled and passes the result to setEnabled, without reading the event.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class RiskPremiumEnablerListener implements PropertyChangeListener {

    //~ Instance fields --------------------------------------------------------

    final AddRiskPremiumAction owner;

    //~ Constructors -----------------------------------------------------------

    RiskPremiumEnablerListener(AddRiskPremiumAction owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
