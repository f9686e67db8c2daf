/*
 * Downloads the bank movement Excel template through owner.downloadExcelTemplate, and is enabled
 * exactly while the owner's session is active, whatever the selection.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class LayoutAction extends LicensedAction implements Observer {
    final BankMovementPanel owner;

    LayoutAction(final BankMovementPanel owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }

    public void initialize() {
        // Set before registering as an observer, so this initial state holds until the owner first
        // notifies; after that, update recomputes it from the session on each notification.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Layout");
        putValue(Action.SHORT_DESCRIPTION, "Genera un layout completo para la carga de movimientos bancarios");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
    }

    protected void perform(final ActionEvent e) {
        owner.downloadExcelTemplate();
    }

    protected boolean isEnabledAfterAction() {
        return owner.getSession().isActive();
    }

    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
