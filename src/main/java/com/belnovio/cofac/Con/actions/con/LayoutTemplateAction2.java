/*
 * Swing action on the inventory movement panel that generates an Excel template for importing
 * movements, by calling exportLayoutTemplate. Its enabled state follows only the panel's edit
 * permission. It is refreshed on each observer notification from the panel.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class LayoutTemplateAction2 extends LicensedAction implements Observer {
    final InventoryMovementPanel owner;

    LayoutTemplateAction2(InventoryMovementPanel owner) {
        // set before super() so the owner is available while the superclass is constructed
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        // The initial state is set here; after that only update changes it.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Layout");
        putValue(Action.SHORT_DESCRIPTION, "Genera una plantilla en excel para la importaci\u00f3n de movimientos al inventario");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.exportLayoutTemplate();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The template export is gated on edit permission, like the import it serves, and not on
        // read access.
        return owner.getPermissions().canEdit();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
