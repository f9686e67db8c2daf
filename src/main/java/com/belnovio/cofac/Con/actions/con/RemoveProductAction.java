/*
 * Action labelled "F4" that removes the selected product from the counter sales screen's list. It
 * follows the same pattern as the report actions, recomputing its enabled state on owner
 * notifications and on "TABLE_ROW_SELECTION" events, here based on the sales table.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class RemoveProductAction extends DefaultAction implements Observer {
    final CounterSalesScreen owner;

    RemoveProductAction(CounterSalesScreen owner) {
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        this.setEnabled(checkEnabled());
        owner.registerObserver(this);
        this.putValue(NAME, "F4 - Quitar Producto");
        this.putValue(SHORT_DESCRIPTION, "Quita de la lista de venta el producto seleccionado");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
        owner.addListener("TABLE_ROW_SELECTION", new EnabledListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.removeProduct();
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled only when logged in with exactly one row of the sales table selected. A missing
        // table yields false.
        return owner.getSessionState().isAuthenticated() &&
                owner.getSalesTable()!=null &&
                owner.getSalesTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
