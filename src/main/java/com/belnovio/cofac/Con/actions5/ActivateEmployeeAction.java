/*
 * Licensed action that activates the single selected employee through the owning catalog. It is
 * enabled only when the session can write, a table exists and exactly one employee is selected
 * whose status is not "Alta". The state is checked again on catalog observer notifications and on
 * row selection events, and initialize wires up both.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class ActivateEmployeeAction extends LicensedAction implements Observer {
    final AsimiladosCatalog owner;

    ActivateEmployeeAction(AsimiladosCatalog owner) {
        super(owner.getLicenseManager().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Activar");
        putValue(Action.SHORT_DESCRIPTION, "Activar al empleado para los cálculos de nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        // Row selection changes reach the action through this listener, in addition to the
        // observer registration above.
        owner.addListener("TABLE_ROW_SELECTION", new ToggleStateListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The checks short-circuit, so getSelectedPojo is only called when exactly one row is
        // selected.
        if (!owner.getAccessControl().isWritable() || owner.getTable() == null
                || owner.getTable().getSelectedRowCount() != 1) {
            return false;
        }
        EmpleadoNominaDto empleadoNomina = owner.getTable().getSelectedPojo();
        // Any status other than "Alta" enables activation, including null: "En Proceso" enables
        // the action, while "Alta" disables it.
        return !"Alta".equals(empleadoNomina.getStatus());
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.activateEmployee();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
