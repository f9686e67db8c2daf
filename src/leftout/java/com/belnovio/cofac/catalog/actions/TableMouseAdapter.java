/*
 * Forwards every mouse click on the table to the catalog's static onTableMouseClicked handler,
 * together with the catalog instance it was built for.
 */
package com.belnovio.cofac.catalog.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableMouseAdapter extends MouseAdapter {
    TableMouseAdapter(AccountingAccountsCatalog dialog) {
        this.dialog = dialog;
    }

    final AccountingAccountsCatalog dialog;

    @Override
    public void mouseClicked(MouseEvent e) {
        AccountingAccountsCatalog.onTableMouseClicked(dialog, e);
    }
}
