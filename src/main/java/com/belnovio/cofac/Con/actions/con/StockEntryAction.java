/*
 * Swing action on the inventory movement panel that adds products to the inventory by calling
 * addStockEntry. Its enabled state follows only the panel's edit permission. That state is
 * refreshed whenever the panel notifies this observer.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class StockEntryAction extends LicensedAction implements Observer {
    final InventoryMovementPanel owner;

    StockEntryAction(InventoryMovementPanel owner) {
        // set before super() so the owner is available while the superclass is constructed
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        // The initial state is set here; later updates come only through update.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        // The HTML name shows the Ctrl+e hint in bold on its own line; this class binds no key.
        putValue(Action.NAME, "<html><b>Ctrl+e</b><br/>Realizar Entradas</html>");
        putValue(Action.SHORT_DESCRIPTION, "Ingresar productos al inventario");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/package_add.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // No row selection is needed, because a new entry does not act on existing rows.
        return owner.getPermissions().canEdit();
    }

    @Override
    public void perform(ActionEvent e) {
        owner.addStockEntry();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
