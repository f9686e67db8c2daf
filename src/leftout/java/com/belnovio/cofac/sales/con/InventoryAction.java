/*
 * Opens inventory entry on a CounterSales owner and stays enabled only while the owner's session
 * is active. initialize computes the starting state and registers as an observer, so each owner
 * notification re-runs isActionEnabled through update. The label shows Ctrl-i as text only.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class InventoryAction extends BaseAction implements Observer {
    final CounterSales owner;

    InventoryAction(CounterSales aOwner) {
        // The parent component comes from the owner's controller, so the controller must exist
        // before this action is built.
        super(aOwner.getController().getParentComponent());
        owner = aOwner;
    }

    @Override
    public void initialize() {
        setEnabled(isActionEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "<html><b>Ctrl-i</b><br/>Inventario</html>");
        putValue(Action.SHORT_DESCRIPTION, "Realizar ingreso de productos al inventario");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/system-file-manager.png"));
    }

    @Override
    protected void performAction(ActionEvent e) {
        owner.openInventoryEntry();
    }

    @Override
    protected boolean isActionEnabled() {
        return owner.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isActionEnabled());
    }
}
