/*
 * Action that removes the selected employees from the annual calculation through the panel's
 * removeEmployees. After initialize has registered it with the panel and with the table selection,
 * its enabled state is recomputed on both kinds of change.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class RemoveEmployeeAction extends LicensedAction implements Observer {

    final AnnualPayrollCalculationPanel controller;

    RemoveEmployeeAction(AnnualPayrollCalculationPanel ux) {
        super(ux.getSession().getLicense());
        controller = ux;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "Quitar Empleado");
        putValue(SHORT_DESCRIPTION, "Quitar el empleado seleccionado del cálculo anual");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/group_delete.png"));
        // Overrides the value computed above, so the action starts disabled until update or a
        // selection change re-evaluates it.
        setEnabled(false);
        controller.getTable().getSelectionModel().addListSelectionListener(new RemoveEmployeeEnabledListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Needs a ready session and at least one selected row. One selected employee whose
        // isCalcular is false disables the action: for example, three rows selected with one
        // already excluded returns false.
        if(controller.getSession().isReady() && controller.getTable().getSelectedRowCount() > 0) {
            // every selected employee must still be part of the calculation
            for (CalculoAnualNominaDto u : (List<CalculoAnualNominaDto>) (List) controller.getTable().getSelectedPojos())
                if(!u.isCalcular())
                    return false;
            return true;
        }
        return false;
    }

    @Override
    public void perform(ActionEvent e) {
        controller.removeEmployees();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

}
