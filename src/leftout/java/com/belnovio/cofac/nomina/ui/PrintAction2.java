package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class PrintAction2
  extends DefaultAction
{
  final SeveranceView owner;
  
  PrintAction2(SeveranceView owner)
  {
    // the owner is set before super() because init() may run from the super constructor
    this.owner = owner;
    super();
  }
  
  /**
   * The enabled state is evaluated once at init. This class registers no listener to refresh it.
   */
  public void init()
  {
    setEnabled(checkEnabled());
    
    putValue("Name", "Imprimir");
    putValue("ShortDescription", "Manda a imprimir los archicos PDF seleccionados");
  }
  
  protected void doAction(ActionEvent evt)
  {
    owner.printSeverances();
  }
}
