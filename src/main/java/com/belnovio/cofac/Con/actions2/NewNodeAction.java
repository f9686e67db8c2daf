/*
 * Action that asks an AddendaPanel to add a child element. It is enabled only while the addenda
 * combo has a selected item and exactly one tree node is selected. init sets that state once, then
 * re-checks it on every combo action and every tree selection change.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class NewNodeAction extends DefaultAction {
    final AddendaPanel formPanel;

    NewNodeAction(final AddendaPanel formPanel) {
        this.formPanel = formPanel;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Nuevo Elemento");
        putValue(Action.SHORT_DESCRIPTION, "Agregar un elemento hijo sobre el elemento seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout_add.png"));
        formPanel.addendaCombo.addActionListener(e -> setEnabled(checkEnabled()));
        formPanel.addendaTree.addTreeSelectionListener(e -> setEnabled(checkEnabled()));
    }

    @Override
    protected boolean checkEnabled() {
        return formPanel.addendaCombo.getSelectedItem() != null && formPanel.addendaTree.getSelectionCount() == 1;
    }

    protected void doAction(final ActionEvent e) {
        formPanel.addChildElement();
    }
}
