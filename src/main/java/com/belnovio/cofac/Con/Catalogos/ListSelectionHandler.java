/*
 * Action listener that, on every action event, has the owning SalaryChangeDialog2 react to a
 * change of increment type; the event itself is never read.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ListSelectionHandler implements ActionListener {
    final SalaryChangeDialog2 owner;

    ListSelectionHandler(final SalaryChangeDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        owner.onIncrementTypeChanged();
    }
}
