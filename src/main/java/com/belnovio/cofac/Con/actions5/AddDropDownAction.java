/*
 * Builds the "Agregar" drop-down button whose menu holds the own-account and
 * client/supplier-account actions for a BankAccountPanel, enabling it only while the session has a
 * company selected.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AddDropDownAction
  extends ShowDropDownMenuAction
  implements Observer
{
  final BankAccountPanel owner;
  
  AddDropDownAction(BankAccountPanel owner)
  {
    // Set before the super constructor, which may already call init()
    this.owner = owner;
    super(new Action[] { new AddOwnAccountAction(owner), new AddAccountAction(owner) });
  }
  
  protected void init()
  {
    putValue("Name", "Agregar");
    putValue("ShortDescription", "Acciones de ajuste para la p\u00f3liza");
    putValue("SmallIcon", this.owner.getAddIcon());
    // Registered during init(), so each notification from the panel reaches update(), which
    // re-checks the selected company.
    this.owner.registerObserver(this);
    setEnabled(checkEnabled());
  }
  
  protected boolean checkEnabled()
  {
    return this.owner.getSessionContext().hasCompanySelected();
  }
  
  @Override
  public void update(Observable o, Object arg)
  {
    setEnabled(checkEnabled());
  }
}
