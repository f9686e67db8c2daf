/*
 * Moves the sales table selection of the counter sales screen to the next row through SwingHelper
 * whenever it fires, ignoring the event.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.util2.SwingHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PrintAction extends AbstractAction {

    final CounterSalesScreen owner;

    PrintAction(final CounterSalesScreen owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        SwingHelper.selectNextRow(owner.salesTable);
    }
}
