/*
 * Licensed action that starts SAT grouping-code assignment from a table on the
 * AccountCatalogPanel. It is enabled only while a company is selected, at least one account tree
 * row is selected, and row 0 is not among them. The check is repeated on panel notifications.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SatGroupingCodeAction
  extends LicensedAction
  implements Observer
{
  final AccountCatalogPanel owner;
  
  SatGroupingCodeAction(AccountCatalogPanel owner)
  {
    // Set before the super constructor, which may already call initialize()
    this.owner = owner;
    super(owner.getLicenseContext().getLicense());
  }
  
  @Override
  protected void initialize()
  {
    // The state is computed before observer registration and again on each later panel
    // notification.
    setEnabled(isEnabledAfterAction());
    this.owner.registerObserver(this);
    putValue("Name", "CA. SAT");
    putValue("ShortDescription", "Asignar c\u00f3digo agrupador mediante una tabla con filtro");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table.png"));
    this.owner.accountTree.addTreeSelectionListener(new AccountTreeListener(this));
  }
  
  @Override
  protected boolean isEnabledAfterAction()
  {
    // Selecting row 0 disables the action even when other rows are also selected.
    return (this.owner.getSessionContext().hasCompanySelected()) && (this.owner.accountTree.getSelectionCount() > 0) && (!this.owner.accountTree.isRowSelected(0));
  }
  
  @Override
  protected void perform(ActionEvent evt)
  {
    this.owner.assignSatCodeFromTable();
  }
  
  @Override
  public void update(Observable o, Object arg)
  {
    setEnabled(isEnabledAfterAction());
  }
}
