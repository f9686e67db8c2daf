/*
 * Offers the command that calls the screen's editProduct, enabled only while the session is active
 * and exactly one row of the sales table is selected. Enablement is recomputed at initialize, on
 * each observer notification, and through a PanelStateListener added under "TABLE_ROW_SELECTION".
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ChangeQuantityAction extends LicensedAction implements Observer {

    final CounterSalesScreen controller;

    ChangeQuantityAction(CounterSalesScreen controller) {
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }


    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "F3 - Cambiar Cantidad");
        putValue(SHORT_DESCRIPTION, "Modifica la cantidad de venta del producto seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/plugin.png"));
        controller.addListener("TABLE_ROW_SELECTION", new PanelStateListener(this));
    }

    @Override
    protected void perform(final ActionEvent e) {
        controller.editProduct();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Short-circuit order matters: getSelectedRowCount runs only once the table is known to be
        // non-null, and selecting none or several rows disables the command.
        return controller.getSession().isActive()
            && controller.getSalesTable() != null && controller.getSalesTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
