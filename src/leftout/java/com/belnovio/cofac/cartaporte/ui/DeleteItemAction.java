/*
 * Action that removes the selected row through the owning IngresoNominaPanel, and is enabled only
 * while its incapacidadesTable has at least one selected row.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteItemAction extends DefaultAction {
    final IngresoNominaPanel owner;

    DeleteItemAction(IngresoNominaPanel m) {
        owner = m;
    }

    @Override
    public void init() {
        // The initial state is computed from whatever is selected when init runs, before the
        // selection listener exists.
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar la incapacidad seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        // The owner's table must already exist when init runs; this action is handed to an
        // ItemSelectionEnabler on the table's selection model.
        owner.incapacidadesTable.getSelectionModel().addListSelectionListener(new ItemSelectionEnabler(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.removeSelectedItem();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.incapacidadesTable.getSelectedRowCount() > 0;
    }
}
