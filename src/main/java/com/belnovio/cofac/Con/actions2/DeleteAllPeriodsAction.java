/*
 * Toolbar action that hands the deletion of every period for the selected periodicity and year to
 * the owning payroll settings panel.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DeleteAllPeriodsAction extends DefaultAction {

    final PayrollSettingsPanel owner;

    DeleteAllPeriodsAction(PayrollSettingsPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Eliminar Todos");
        putValue(SHORT_DESCRIPTION, "Elimina todos los periodos de la periodicidad y año seleccionados");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building_delete.png"));
    }

    /**
     * No checks or confirmation happen here; the call goes straight to the panel.
     */
    protected void doAction(ActionEvent e) {
        owner.deletePeriods();
    }
}
