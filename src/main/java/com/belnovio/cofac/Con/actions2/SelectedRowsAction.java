/*
 * Delete action for a ConceptoNominaPanel that takes its label, tooltip and icon from the panel
 * and calls deleteSelected() when fired. It is enabled whenever at least one table row is
 * selected; init() sets the starting state and registers a listener on the table's selection
 * model.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción que es habilitada o deshabilitada dependiendo de si hay o no elementos seleccionados en la tabla del panel.
 *
 */
final class SelectedRowsAction extends DefaultAction {

    final ConceptoNominaPanel owner;

    SelectedRowsAction(ConceptoNominaPanel l) {
        owner = l;
        super();
    }

    @Override
    protected void init() {
        // Reads the text and icon from owner, so owner must already be set when init() runs, which
        // is why the constructor assigns it ahead of super().
        this.putValue(Action.NAME, owner.getDeleteText());
        this.putValue(Action.SHORT_DESCRIPTION, owner.getDeleteTooltip());
        this.putValue(Action.SMALL_ICON, owner.getDeleteIcon());
        this.setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(new SelectionEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Any count from one up enables it, unlike the UMI actions, which need exactly one row.
        return owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.deleteSelected();
    }

}
