/*
 * Action that opens the selected XML file. It is enabled only when the company is editable and
 * exactly one table row is selected, and it re-checks this on every row-selection notification
 * from its view.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowXmlAction2
  extends DefaultAction
{
  final SettlementCalcView owner;
  
  ShowXmlAction2(SettlementCalcView owner)
  {
    // the owner is set before super() because init() may run from the super constructor
    this.owner = owner;
    super();
  }
  
  public void init()
  {
    setEnabled(checkEnabled());
    
    putValue("Name", "Mostrar");
    putValue("ShortDescription", "Abrir los archivos XML seleccionados");
    
    // Registering on "TABLE_ROW_SELECTION" makes the enabled flag follow the selection instead of
    // the state at creation time.
    owner.registerListener("TABLE_ROW_SELECTION", new SelectionEnablerListener(this));
  }
  
  @Override
  protected boolean checkEnabled()
  {
    // The null check covers the case where init() runs before the view's table exists. For
    // example, with two rows selected the count is 2 and the action stays disabled.
    return (owner.getEmpresa().isEditable()) && (owner.getTable() != null) && (owner.getTable().getSelectedRowCount() == 1);
  }
  
  protected void doAction(ActionEvent evt)
  {
    owner.downloadXml();
  }
}
