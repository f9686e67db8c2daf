/*
 * Makes every user input update, whatever component it came from, trigger the salary change
 * dialog's daily salary recalculation.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class UpdateForwarder implements UserInputListener {
    final SalaryChangeDialog2 owner;

    UpdateForwarder(SalaryChangeDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void update(JComponent source) {
        owner.recalculateDailySalary();
    }
}
