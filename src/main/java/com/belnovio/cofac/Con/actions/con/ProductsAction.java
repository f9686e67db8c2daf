/*
 * Opens the products view of the selected ticket sale through the panel's showProducts. It is
 * enabled only while the CFDI state is enabled and exactly one table row is selected. init sets
 * the starting state and hooks both the panel's observer list and its row-selection listener, and
 * each of these recomputes the state via checkEnabled.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ProductsAction extends DefaultAction implements Observer {

    final TicketSalesPanel owner;

    ProductsAction(TicketSalesPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Productos");
        putValue(SHORT_DESCRIPTION, "Mostrar Productos");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
        owner.addListener("TABLE_ROW_SELECTION", new ProductsListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.showProducts();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getCfdiState().isEnabled()
                && owner.getTable() != null
                && owner.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
