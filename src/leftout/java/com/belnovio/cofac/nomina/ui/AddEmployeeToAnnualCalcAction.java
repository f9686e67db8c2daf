/*
 * A toolbar action that runs the panel's calculateSelected on the chosen rows of the annual
 * payroll table. It is enabled only while the user has permission and none of the selected records
 * is already marked for calculation. It re-checks that state both when the table selection changes
 * and when an observed object notifies it.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class AddEmployeeToAnnualCalcAction extends BaseAction implements Observer {

    final AnnualPayrollPanel panel;

    AddEmployeeToAnnualCalcAction(final AnnualPayrollPanel panel) {
        // set before super() so the panel is available to the overridden methods
        this.panel = panel;
        super(panel.getSecurity().getContext());
    }

    @Override
    protected void configure() {
        this.setEnabled(this.checkEnabled());
        this.panel.registerAction(this);
        this.putValue(Action.NAME, "Agregar Empleado");
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar el empleado al cálculo anual");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/group_add.png"));
        this.panel.getTable().getSelectionModel().addListSelectionListener(new SelectionEnableListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (this.panel.getPermissions().isAllowed()) {
            if (this.panel.getTable().getSelectedRowCount() > 0) {
                final List<CalculoAnualNominaDto> records = (List<CalculoAnualNominaDto>) (List) this.panel.getTable().getSelectedPojos();
                for (final CalculoAnualNominaDto dto : records) {
                    if (dto.isCalcular()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void performAction(ActionEvent e) {
        this.panel.calculateSelected();
    }

    @Override
    public void update(Observable o, Object o1) {
        this.setEnabled(checkEnabled());
    }
}
