package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Recomputes the convert action's enabled state whenever the owner fires a row selection change.
 */
class ConvertRemisionSelectionListener implements PropertyChangeListener {

    final ConvertRemisionAction action;

    ConvertRemisionSelectionListener(ConvertRemisionAction emailAction) {
        this.action = emailAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        action.setEnabled(action.isEnabledAfterAction());
    }
}
