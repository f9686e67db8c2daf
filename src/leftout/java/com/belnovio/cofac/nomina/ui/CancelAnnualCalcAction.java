/*
 * Toolbar action that cancels an annual payroll calculation on its AnnualPayrollPanel. Its enabled
 * state follows whether the panel's company is editable. The state is set once in configure() and
 * set again in update() each time the panel notifies its observers.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CancelAnnualCalcAction
  extends BaseAction
  implements Observer
{
  final AnnualPayrollPanel owner;
  
  CancelAnnualCalcAction(AnnualPayrollPanel owner)
  {
    this.owner = owner;
    // owner is assigned before super(...) because configure() and checkEnabled() both read it.
    super(owner.getSessionContext().getActionContext());
  }
  
  @Override
  protected void configure()
  {
    setEnabled(checkEnabled());
    
    // With the action registered as an observer, update() runs whenever the panel notifies its
    // observers, which re-evaluates the enabled flag.
    owner.registerObserver(this);
    
    putValue("Name", "Cancelar");
    
    putValue("ShortDescription", "Cancelar el cálculo anual");

    putValue("SmallIcon", ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/process-stop.png"));
  }
  
  @Override
  protected boolean checkEnabled()
  {
    // Enablement depends only on the company being editable. It does not depend on any row
    // selection.
    return owner.getEmpresa().isEditable();
  }
  
  @Override
  protected void doAction(ActionEvent evt)
  {
    owner.cancelCalculation();
  }
  
  @Override
  public void update(Observable o, Object arg)
  {
    setEnabled(checkEnabled());
  }
}
