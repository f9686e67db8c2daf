/*
 * Bridges user edits to SalaryChangeDialog2: every update callback, whatever component it reports,
 * triggers a full recalculation of the salary bases on the owner.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

/**
 * Recalculates the salary bases when the user edits the integration factor.
 */
class ComponentUpdateListener implements UserInputListener {

    final SalaryChangeDialog2 owner;

    ComponentUpdateListener(SalaryChangeDialog2 owner) {
        this.owner = owner;
    }

    @Override
    public void update(JComponent comp) {
        owner.recalculateSalaryBases();
    }
}
