/*
 * Toolbar action that opens the account catalog report through its owning panel. Its enabled state
 * depends only on whether the panel's access control reports write access. Because init registers
 * the action as an observer of the panel, that check is repeated on every notification.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AccountPrintAction extends DefaultAction implements Observer {
    final AccountCatalogPanel owner;

    AccountPrintAction(AccountCatalogPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir el catálogo de cuentas contables");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    /**
     * Printing follows write permission alone; no tree selection is required.
     */
    protected boolean checkEnabled() {
        return owner.getAccessControl().isWritable();
    }

    /**
     * Called by the panel's notifications so that permission changes reach the button.
     */
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    public void doAction(ActionEvent e) {
        owner.showCatalogReport();
    }
}
