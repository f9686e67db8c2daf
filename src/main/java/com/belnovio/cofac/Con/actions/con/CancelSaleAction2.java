/*
 * Swing action that cancels the single selected remission through its RemisionTicketReport owner,
 * with a license taken from the owner's update base. Its enabled state is recomputed when the
 * owner notifies observers and when the owner fires a "TABLE_ROW_SELECTION" property event, so it
 * follows both login state and table selection.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CancelSaleAction2 extends LicensedAction implements Observer {
    final RemisionTicketReport owner;

    CancelSaleAction2(RemisionTicketReport owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        this.setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        this.putValue(NAME, "Cancelar");
        this.putValue(SHORT_DESCRIPTION, "Realiza la cancelación de la remisión y el ajuste de inventario correspondiente");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
        owner.addListener("TABLE_ROW_SELECTION", new CancelSaleSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent event) {
        owner.cancelSale();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Enabled only in an authenticated session with exactly one selected row. No selection or
        // several rows disable it, and a null table short-circuits to false before the row count
        // is read.
        return owner.getSessionState().isAuthenticated() &&
                owner.getTable()!=null &&
                owner.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

}
