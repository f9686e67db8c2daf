/*
 * Menu action, placed in the owner's menu group, that has its SettlementCalcView send the
 * generated CFDI to each employee.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SendToEmployeesAction extends BaseAction {
    
    final SettlementCalcView owner;
    
    SendToEmployeesAction(SettlementCalcView owner) {
        super(owner.getActionContext().getMenuGroup());
        this.owner = owner;
    }

    @Override
    protected void configure() {
        // The name, tooltip and icon are set here and not in the constructor.
        this.putValue(Action.NAME, "Enviar a Empleados");
        this.putValue(Action.SHORT_DESCRIPTION, "Enviar el CFDI generado a cada empleado");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/group.png"));
    }

    @Override
    protected void doAction(ActionEvent evt) {
        this.owner.sendCfdiToEmployees();
    }
}
