/*
 * Licensed action that deletes the selected account from the owner's account tree. It is enabled
 * only with write access and exactly one selected tree row that is not row 0. The state is checked
 * again on panel observer notifications and on tree selection changes.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DeleteAccountAction extends LicensedAction implements Observer {
    final AccountCatalogPanel owner;

    DeleteAccountAction(AccountCatalogPanel owner) {
        super(owner.getLicenseManager().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar la cuenta contable");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_delete.png"));
        // Listens to the tree directly, so selecting or clearing rows updates the button
        // immediately.
        owner.accountTree.addTreeSelectionListener(new TreeSelectionEnabler5(this));
    }

    /**
     * For example, selecting only the top row gives a count of 1, but isRowSelected(0) is true, so
     * the action stays disabled. Selecting two rows also disables it.
     */
    @Override
    protected boolean isEnabledAfterAction() {
        // the root row cannot be deleted
        return owner.getAccessControl().isWritable() && owner.accountTree.getSelectionCount() == 1
                         && !owner.accountTree.isRowSelected(0);
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.deleteAccount();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
