/*
 * Keeps a ModifyPtuAction's enabled state in step with a list selection, calling its checkEnabled
 * only once the selection has settled and not on each intermediate adjusting event.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Actualiza la habilitación de la acción al cambiar la selección.
 */
class EditEmployeeSelectionListener implements ListSelectionListener {

    final ModifyPtuAction owner;

    EditEmployeeSelectionListener(ModifyPtuAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        if (!event.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
