/*
 * Property listener that re-evaluates the PDF menu action's enabled state whenever the event it is
 * registered for fires.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ViewStateListener implements PropertyChangeListener {

    final PdfMenuAction action;

    ViewStateListener(PdfMenuAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
