/*
 * Runs the counter sales screen's onCodeEntered handler each time it fires; the event is ignored.
 */
package com.belnovio.cofac.Con.actions.con;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RefreshAction extends AbstractAction {

    final CounterSalesScreen owner;

    RefreshAction(final CounterSalesScreen owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.onCodeEntered();
    }

}
