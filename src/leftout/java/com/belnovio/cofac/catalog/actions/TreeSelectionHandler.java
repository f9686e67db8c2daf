/*
 * Forwards every tree selection change to the catalog's static onTreeSelectionChanged handler,
 * passing along the catalog instance this handler was constructed with.
 */
package com.belnovio.cofac.catalog.actions;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionHandler implements TreeSelectionListener {
    TreeSelectionHandler(AccountingAccountsCatalog dialog) {
        this.dialog = dialog;
    }

    final AccountingAccountsCatalog dialog;

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        AccountingAccountsCatalog.onTreeSelectionChanged(dialog, e);
    }
}
