package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Tells ClientSupplierDialog that the person type may have changed, on every action event from the
 * component it is attached to.
 */
class ReloadActionListener implements ActionListener {

    final ClientSupplierDialog parent;

    ReloadActionListener(ClientSupplierDialog parent) {
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.parent.onPersonTypeChanged();
    }
}
