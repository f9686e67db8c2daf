/*
 * Forwards each user-input update from any watched component to SalaryChangeDialog2, which
 * recalculates its salary bases; the component argument is ignored.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class ActionUpdateListener implements UserInputListener {

    final SalaryChangeDialog2 parent;

    ActionUpdateListener(SalaryChangeDialog2 parent) {
        this.parent = parent;
    }

    @Override
    public void update(JComponent comp) {
        this.parent.recalculateSalaryBases();
    }
}
