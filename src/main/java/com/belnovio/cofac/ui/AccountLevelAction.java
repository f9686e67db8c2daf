/*
 * Toolbar action that asks the owning account selector panel to add a new account at the same
 * level as the selected tree node. init sets its enabled state and registers a tree selection
 * listener so that state follows the selection.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTree;

import com.belnovio.cofac.Con.dialogs.TreeSelectorDialog;

class AccountLevelAction extends DefaultAction {
    final JTree tree;
    final TreeSelectorDialog account;
    final AccountSelectorPanel owner;

    AccountLevelAction(AccountSelectorPanel pnl, JTree tree, TreeSelectorDialog acc) {
        this.owner = pnl;
        this.tree = tree;
        this.account = acc;
    }

    public void init() {

        this.setEnabled(checkEnabled());
        putValue(Action.NAME, "Agregar En Nivel");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva cuenta contable en el mismo nivel de la cuenta seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_add.png"));
        this.tree.addTreeSelectionListener(new EnablementListener(this));
    }

    protected void doAction(ActionEvent e) {
        this.owner.addAccount(this.tree, this.account, false);
    }

    @Override
    protected boolean checkEnabled() {
        // Exactly one node must be selected and its path must hold more than the root, so
        // selecting the root alone (path count 1) disables the action.
        return tree.getSelectionCount() == 1 && tree.getSelectionPath().getPathCount() > 1;
    }
}
