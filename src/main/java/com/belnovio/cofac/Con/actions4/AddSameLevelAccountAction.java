/*
 * Tree action that adds an accounting account beside the selected one by calling the owner panel's
 * agregarCuenta with false. init must be called once after construction: it sets the label and
 * icon, computes the first enabled state and registers a TreeSelectionRefresher so the state
 * follows later tree selections.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JTree;

class AddSameLevelAccountAction extends DefaultAction {

    final JTree tree;
    final CierreEjercicioPanel owner;

    AddSameLevelAccountAction(CierreEjercicioPanel owner, JTree tree) {
        this.owner = owner;
        this.tree = tree;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Agregar En Nivel");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva cuenta contable en el mismo nivel de la cuenta seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_add.png"));
        tree.addTreeSelectionListener(new TreeSelectionRefresher(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Example: one selected node at depth 3 has path count 3, which enables the action; a lone
        // root selection has path count 1 and stays disabled, and so does any selection of two or
        // more nodes.
        return tree.getSelectionCount() == 1 && tree.getSelectionPath().getPathCount() > 1;
    }

    protected void doAction(ActionEvent evt) {
        owner.agregarCuenta(tree, false);
    }
}
