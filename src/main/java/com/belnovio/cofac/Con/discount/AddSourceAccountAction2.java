/*
 * Action that forwards its trigger to the owning capture dialog's addCuentaContribuyente. Its init
 * gives it only a tooltip and a page icon, so it carries no visible name and registers no
 * enablement listener.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddSourceAccountAction2 extends DefaultAction
{
  final CapturarPagoDialog owner;

  protected AddSourceAccountAction2(CapturarPagoDialog owner)
  {
    this.owner = owner;
  }

  public void init()
  {
    putValue("ShortDescription", "Agregar cuenta de origen");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
  }

  protected void doAction(ActionEvent e) {
    this.owner.addCuentaContribuyente();
  } }
