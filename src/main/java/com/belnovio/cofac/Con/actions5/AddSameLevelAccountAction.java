/*
 * Toolbar action that asks the owning account panel to add an account at the same level as the
 * selected node, by calling addAccount(false). It is enabled only while the license check passes
 * and exactly one node below the root is selected. It recomputes this state from update, which the
 * panel's observer registration drives, and registers a TreeSelectionEnablerListener on the tree.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AddSameLevelAccountAction extends LicensedAction implements Observer {
    
    final AccountCatalogPanel owner;
    
    AddSameLevelAccountAction(AccountCatalogPanel owner) {
        super(owner.getLicenseManager().getLicense());
        this.owner=owner;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(NAME, "Agregar En Nivel");
        putValue(SHORT_DESCRIPTION, "Agregar nueva cuenta contable en el mismo nivel de la cuenta seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_add.png"));
        owner.accountTree.addTreeSelectionListener(new TreeSelectionEnablerListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        if(owner.getLicenseChecker().isLicensed() && owner.accountTree.getSelectionCount()==1) {
            // A path count above 1 excludes the root, because the root's path has only one
            // element.
            return owner.accountTree.getSelectionPath().getPathCount()>1;
        }
        return false;
    }
    
    @Override
    protected void perform(ActionEvent event) {
        owner.addAccount(false);
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
