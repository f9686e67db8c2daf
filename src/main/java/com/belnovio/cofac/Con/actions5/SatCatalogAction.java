/*
 * Licensed action that asks the account catalog panel to build the SAT-published account tree
 * through importFromSat. It sets only a name and description, with no icon, enable check or
 * observer registration.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SatCatalogAction extends LicensedAction {
    final AccountCatalogPanel owner;

    SatCatalogAction(AccountCatalogPanel owner) {
        super(owner.getLicenseManager().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Catálogo SAT");
        putValue(Action.SHORT_DESCRIPTION, "Crea el árbol de cuentas contables publicado por el SAT");
    }

    @Override
    protected void perform(ActionEvent e) {
        // All the work happens in the panel's importFromSat.
        owner.importFromSat();
    }
}
