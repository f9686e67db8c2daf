/*
 * Enables a cancel-sale command only while the owning panel's CFDI state is enabled and exactly
 * one table row is selected, and passes a click on to the panel's cancelSale. The enabled flag is
 * recomputed by the same isEnabledAfterAction check in two cases: when the panel notifies its
 * observers, and when a table row selection event fires.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CancelSaleAction extends LicensedAction implements Observer {

    final TicketSalesPanel owner;

    CancelSaleAction(TicketSalesPanel owner) {
        // The license comes from the owner's update base, so owner must be non-null before this
        // runs.
        super(owner.getUpdateBase().getLicense());
        this.owner = owner;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(NAME, "Cancelar");
        putValue(SHORT_DESCRIPTION, "Realiza la cancelación de la venta y el ajuste de inventario correspondiente");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
        owner.addListener("TABLE_ROW_SELECTION", new CfdiEnabledListener(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.cancelSale();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getCfdiState().isEnabled()
                && owner.getTable() != null
                && owner.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

}
