/*
 * Action that removes the selected employees from the annual calculation through the panel's
 * quitarEmpleado. It recomputes its enabled state whenever the panel notifies observers, and it
 * needs an active session plus a selection in which every row is still marked isCalcular.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class QuitarEmpleadoAction extends BaseAction
    implements Observer {
    final AnnualPayrollPanel panel;

    QuitarEmpleadoAction(AnnualPayrollPanel panel) {
        this.panel = panel;
        super(panel.getApplication().getLicenseInfo());
    }

    @Override
    protected void initialize() {
        setEnabled(computeEnabled());
        panel.registerObserver(this);
        putValue(NAME, "Quitar Empleado");
        putValue(SHORT_DESCRIPTION, "Quitar el empleado seleccionado del cálculo anual");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/group_delete.png"));
        // Forces the action off at start and overrides the value computed above; it stays off
        // until update recomputes it.
        setEnabled(false);
        panel.getTable().getSelectionModel().addListSelectionListener(new QuitarEmpleadoSelectionListener(QuitarEmpleadoAction.this));
    }

    @Override
    protected boolean computeEnabled() {
        if (panel.getSession().isActive() && panel.getTable().getSelectedRowCount() > 0) {
            // The raw List cast reinterprets the selected pojos as calculation DTOs; a single row
            // with isCalcular false, for example the third of three selected rows, disables the
            // whole action.
            for (CalculoAnualNominaDto p : (List<CalculoAnualNominaDto>) (List) panel.getTable().getSelectedPojos()) {
                if (!p.isCalcular()) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void performAction(ActionEvent ev) {
        panel.quitarEmpleado();
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(computeEnabled());
    }
}
