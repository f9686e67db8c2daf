/*
 * On every tab change, recomputes the enabled state of the CancelCalcAction it holds by calling
 * that action's checkEnabled.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TabStateChangeListener implements ChangeListener {

    /**
     * This field holds the action itself, not a panel.
     */
    final CancelCalcAction panel;

    TabStateChangeListener(CancelCalcAction action) {
        panel = action;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        panel.setEnabled(panel.checkEnabled());
    }
}
