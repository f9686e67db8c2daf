/*
 * Swing action on the counter sales screen that records cash entered for reasons other than
 * counter sales, by calling the screen's showEntries. It is enabled only when the screen's
 * permissions allow editing. That check is repeated each time the screen notifies this observer
 * through update.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CashInAction extends LicensedAction implements Observer {
    final CounterSalesScreen owner;

    CashInAction(CounterSalesScreen owner) {
        // set before super() so the owner is available while the superclass is constructed
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        // The state is computed once here; later changes arrive only through update.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        // HTML name so a button shows the bold Ctrl+e hint on a line above the label.
        putValue(Action.NAME, "<html><b>Ctrl+e</b><br/>Entradas</html>");
        putValue(Action.SHORT_DESCRIPTION, "Entradas a la caja por concepto que no es de venta de mostrador");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/coins_add.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.showEntries();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // No selection or sale state gates this action, only the edit permission.
        return owner.getPermissions().canEdit();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
