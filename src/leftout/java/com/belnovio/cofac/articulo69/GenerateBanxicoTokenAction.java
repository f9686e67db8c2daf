/*
 * Action labelled Generar whose only effect is to open the owning InpcPanel's token dialog. Its
 * tooltip ties that token to downloading the catalog, and init only sets the name, tooltip and
 * icon, with no enabled-state logic.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class GenerateBanxicoTokenAction extends DefaultAction {
  
  final InpcPanel owner;
  
  GenerateBanxicoTokenAction(InpcPanel owner) {
    this.owner = owner;
  }
  
  @Override
  public void init() {
    putValue(Action.NAME, "Generar");
    putValue(Action.SHORT_DESCRIPTION, "Generar el token de banxico para poder realizar la descarga del catálogo");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cog.png"));
  }
  
  @Override
  protected void doAction(ActionEvent ae) {
    owner.openTokenDialog();
  }
}
