/*
 * Menu action that asks its SeveranceView to email the generated CFDIs to each employee.
 * configure() sets only the label, tooltip and icon. The action's work is delegated entirely to
 * the view.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class SendToEmployeesAction2
  extends BaseAction
{
  final SeveranceView owner;
  
  SendToEmployeesAction2(SeveranceView owner)
  {
    this.owner = owner;
    // owner is assigned before super(...) so that the field is set before the superclass
    // constructor runs.
    super(owner.getSessionContext().getActionContext());
  }
  
  @Override
  protected void configure()
  {
    putValue("Name", "Enviar a Empleados");
    putValue("ShortDescription", "Enviar el CFDI generado a cada empleado");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/group.png"));
  }
  
  @Override
  protected void doAction(ActionEvent evt)
  {
    owner.sendCfdisByEmail();
  }
}
