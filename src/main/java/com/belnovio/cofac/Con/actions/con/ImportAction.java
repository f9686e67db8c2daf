/*
 * Swing action on the inventory movement panel that imports inbound inventory movements from Excel
 * by calling importMovements. It is enabled only while the panel's permissions allow editing. That
 * condition is recomputed whenever the panel notifies this observer.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ImportAction extends LicensedAction implements Observer {
    final InventoryMovementPanel owner;

    ImportAction(InventoryMovementPanel owner) {
        // set before super() so the owner is available while the superclass is constructed
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        // The state is computed before registering, so it is correct from the start.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Importar");
        putValue(Action.SHORT_DESCRIPTION, "Realiza importaci\u00f3n de movimientos de entrada al inventario desde excel");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The table selection is not checked, since an import does not act on selected rows.
        return owner.getPermissions().canEdit();
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.importMovements();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
