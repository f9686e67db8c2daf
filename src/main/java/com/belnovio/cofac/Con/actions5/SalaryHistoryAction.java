/*
 * DefaultAction that shows an employee's salary change history through the owning catalog. It is
 * enabled only for a writable session with exactly one selected employee whose status is not "En
 * Proceso". The state is checked again on catalog observer notifications and on row selection
 * events registered in init.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SalaryHistoryAction extends DefaultAction implements Observer {
    final EmployeeCatalog owner;

    SalaryHistoryAction(EmployeeCatalog catalog) {
        this.owner = catalog;
    }

    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Salarios");
        putValue(Action.SHORT_DESCRIPTION, "Muestra el histórico de los cambios de salario");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/pictures.png"));
        // Row selection events re-run checkEnabled so the button follows the selected employee.
        owner.addListener("TABLE_ROW_SELECTION", new PropertyEnabler(this));
    }

    protected boolean checkEnabled() {
        // Short-circuit order avoids reading the selected employee unless exactly one row is
        // selected.
        if (!owner.getAccessControl().isWritable() || owner.getTable() == null
                || owner.getTable().getSelectedRowCount() != 1) {
            return false;
        }
        EmpleadoNominaDto empleadoNomina = owner.getTable().getSelectedPojo();
        // Every status except "En Proceso" enables the history: "Alta" enables it, and so does a
        // null status.
        return !"En Proceso".equals(empleadoNomina.getStatus());
    }

    protected void doAction(ActionEvent evt) {
        owner.showSalaryHistory();
    }

    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
