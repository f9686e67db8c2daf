/*
 * "Ver Detalles" action bound to one employee's ISN record that asks the calculation panel to show
 * that employee's details. It sets no icon, registers with no observer and has no enable check of
 * its own. The employee captured at construction is passed on every trigger.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.dto.empresa.nominas.support.EmpleadoImpuestoSobreNominaDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Shows the details of an employee.
 *
 */
final class VerDetalleEmpleadoAction extends DefaultAction {

    EmpleadoImpuestoSobreNominaDto empleado;
    final IsnCalculationPanel owner;

    public VerDetalleEmpleadoAction(IsnCalculationPanel owner, EmpleadoImpuestoSobreNominaDto empleado) {
        this.owner = owner;
        this.empleado = empleado;
    }

    public void init() {
        putValue(Action.NAME, "Ver Detalles");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar el detalle del empleado");
    }

    protected void doAction(ActionEvent e) {
        owner.showEmployeeDetails(this.empleado);
    }
}
