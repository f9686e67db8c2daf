/*
 * Removes the selected product from a CounterSales list. After init sets the first enabled value,
 * the state is re-checked on each owner notification and on TABLE_ROW_SELECTION events through a
 * RemoveProductEnableListener built with this action.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class RemoveProductAction extends DefaultAction implements Observer {
    final CounterSales owner;

    RemoveProductAction(CounterSales aOwner) {
        owner = aOwner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "F4 - Quitar Producto");
        putValue(Action.SHORT_DESCRIPTION, "Quita de la lista de venta el prodducto seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
        owner.addStateListener("TABLE_ROW_SELECTION", new RemoveProductEnableListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.removeSelectedProduct();
    }

    @Override
    protected boolean checkEnabled() {
        // Requires an active session, an existing product table and exactly one selected row. No
        // selection or a multi-row selection disables the action, so it can only fire with one row
        // selected.
        return owner.getSession().isActive()
                && owner.getProductTable() != null
                && owner.getProductTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
