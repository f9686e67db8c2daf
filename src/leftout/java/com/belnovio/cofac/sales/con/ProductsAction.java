/*
 * Swing action that asks the panel to show the products of the one selected sale ticket. Its
 * enabled flag comes from checkEnabled and is recomputed in init, on each panel Observer
 * notification, and through a ProductsSelectionListener on TABLE_ROW_SELECTION changes.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ProductsAction extends DefaultAction implements Observer {

    ProductsAction(final VentaTicketPanel panel) {
        this.panel = panel;
    }

    /**
     * Sets the initial enabled state before subscribing, so the action is correct even if no
     * notification ever arrives.
     */
    public void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "Productos");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar Productos");
        putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/application_view_columns.png"));
        panel.addPropertyListener("TABLE_ROW_SELECTION",
                new ProductsSelectionListener(this));
    }

    protected void doAction(ActionEvent e) {
        panel.verProductos();
    }

    @Override
    protected boolean checkEnabled() {
        // The null check on the table comes before getSelectedRowCount, so a missing table yields
        // false rather than a failure; two selected rows also give false.
        return panel.getState().isReady() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    final VentaTicketPanel panel;
}
