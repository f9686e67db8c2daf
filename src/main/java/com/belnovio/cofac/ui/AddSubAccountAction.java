/*
 * Builds a Swing action that hands the tree and the dialog given at construction to the owning
 * panel's addAccount, passing true. It is enabled only while exactly one tree node is selected,
 * and init both sets that state and registers the listener that keeps it current.
 */
package com.belnovio.cofac.ui;

import com.belnovio.cofac.Con.dialogs.TreeSelectorDialog;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTree;

/**
 * Adds a new account one level below the account selected in the tree (the root included).
 */
class AddSubAccountAction extends DefaultAction {
    final JTree tree;
    final TreeSelectorDialog account;
    final AccountSelectorPanel owner;

    AddSubAccountAction(AccountSelectorPanel pnl, JTree tree, TreeSelectorDialog acc) {
        this.owner = pnl;
        this.tree = tree;
        this.account = acc;
    }

    public void init() {
        this.setEnabled(checkEnabled());
        putValue(Action.NAME, "Agregar Subcuenta");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva cuenta contable un nivel abajo de la cuenta seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_add.png"));
        // Rechecks on each selection change; without this the action would keep the state it had
        // when init ran.
        this.tree.addTreeSelectionListener(e -> setEnabled(checkEnabled()));
    }

    protected void doAction(ActionEvent e) {
        this.owner.addAccount(this.tree, this.account, true);
    }

    @Override
    protected boolean checkEnabled() {
        // Zero selected nodes or a multiple selection both disable it.
        return tree.getSelectionCount() == 1;
    }
}
