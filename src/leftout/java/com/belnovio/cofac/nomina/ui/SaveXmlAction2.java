package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class SaveXmlAction2
  extends DefaultAction
{
  final SettlementCalcView owner;
  
  SaveXmlAction2(SettlementCalcView owner)
  {
    // the owner is set before super() because init() may run from the super constructor
    this.owner = owner;
    super();
  }
  
  /**
   * The enabled state is computed once here. Nothing in this class re-evaluates it when the
   * selection changes.
   */
  public void init()
  {
    setEnabled(checkEnabled());
    
    putValue("Name", "Guardar");
    putValue("ShortDescription", "Guardar los archivos XML seleccionados");
  }
  
  protected void doAction(ActionEvent evt)
  {
    owner.saveXmlFiles();
  }
}
