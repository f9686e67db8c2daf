/*
 * Licensed action that cancels an employee's activation through the owning catalog, returning them
 * to processing. It is enabled only for a writable session with a table and exactly one selected
 * employee whose status is exactly "Alta". The state is checked again on catalog observer
 * notifications and on row selection events registered in initialize.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DeactivateEmployeeAction extends LicensedAction implements Observer {
    final AsimiladosCatalog owner;

    DeactivateEmployeeAction(AsimiladosCatalog owner) {
        super(owner.getLicenseManager().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Desactivar");
        putValue(Action.SHORT_DESCRIPTION, "Cancelar activación del empleado y regresarlo al status 'En Proceso'");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-undo.png"));
        // Selection changes in the table re-run the enable check through this listener.
        owner.addListener("TABLE_ROW_SELECTION", new ButtonStateListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Short-circuit order keeps getSelectedPojo from running unless exactly one row is
        // selected.
        if (!owner.getAccessControl().isWritable() || owner.getTable() == null
                || owner.getTable().getSelectedRowCount() != 1) {
            return false;
        }
        EmpleadoNominaDto empleadoNomina = owner.getTable().getSelectedPojo();
        // This status test is the exact opposite of the activate action's test. For a single
        // selected row, at most one of the two actions is enabled: "Alta" enables this one, and
        // any other status enables activation.
        return "Alta".equals(empleadoNomina.getStatus());
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.cancelActivation();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
