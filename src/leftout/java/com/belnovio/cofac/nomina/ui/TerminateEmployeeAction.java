/*
 * Toolbar action that runs a settlement calculation and marks the employee as terminated through
 * its SettlementCalcView. The enabled flag follows the company's editable state. It is set in
 * configure() and refreshed in update() each time the view notifies its observers.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class TerminateEmployeeAction
  extends BaseAction
  implements Observer
{
  final SettlementCalcView owner;
  
  TerminateEmployeeAction(SettlementCalcView owner)
  {
    this.owner = owner;
    // The field is set before super(...) because configure() calls checkEnabled(), which
    // dereferences owner.
    super(owner.getSessionContext().getActionContext());
  }
  
  @Override
  protected void configure()
  {
    setEnabled(checkEnabled());
    
    // Observing the view keeps the button in step when the company's editable state changes after
    // the toolbar is built.
    owner.registerObserver(this);
    
    putValue("Name", "Realizar Baja");
    
    putValue("ShortDescription", "Realiza el cálculo de finiquito/liquidación del empleado y le pone el status de 'Baja'");
    
    putValue("SmallIcon", ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/accessories-calculator.png"));
  }
  
  @Override
  protected boolean checkEnabled()
  {
    // Depends only on the company being editable, not on any employee being selected.
    return owner.getEmpresa().isEditable();
  }
  
  @Override
  protected void doAction(ActionEvent evt)
  {
    // Choosing the employee and confirming, if either happens, is left to createSettlement.
    owner.createSettlement();
  }
  
  @Override
  public void update(Observable o, Object arg)
  {
    setEnabled(checkEnabled());
  }
}
