/*
 * Forwards every action event to refreshPeriods on the owning IncomeChangeDialog and ignores the
 * event's contents.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionDelegate2 implements ActionListener {
    ActionDelegate2(IncomeChangeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.refreshPeriods();
    }

    final IncomeChangeDialog owner;
}
