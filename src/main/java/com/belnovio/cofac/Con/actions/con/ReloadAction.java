/*
 * On any action event, calls SwingHelper.selectPreviousRow on the sales table of the
 * CounterSalesScreen it was built with.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.util2.SwingHelper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReloadAction extends AbstractAction {

    final CounterSalesScreen panel;

    ReloadAction(CounterSalesScreen panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingHelper.selectPreviousRow(panel.salesTable);
    }
}
