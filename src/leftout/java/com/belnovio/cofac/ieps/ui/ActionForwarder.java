/*
 * Forwards every action event it receives to the referenced declaration's refresh(), ignoring the
 * event's source and details.
 */
package com.belnovio.cofac.ieps.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener{

  final AnnualSalariesDeclaration reference;  
  
  
  ActionForwarder(AnnualSalariesDeclaration reference) {
    super();
    this.reference = reference;
  }


  @Override
  public void actionPerformed(ActionEvent e) {
    reference.refresh();
  }
  
}
