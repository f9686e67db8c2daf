/*
 * Calls reset on the wrapped ExpiringProductsReport on each property change it is registered for,
 * whatever the property or its new value.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class FilterResetListener implements PropertyChangeListener {

    final ExpiringProductsReport filter;
    
    FilterResetListener(ExpiringProductsReport filter) {
        this.filter = filter;
    }      
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        filter.reset();
    }

}
