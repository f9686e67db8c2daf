/*
 * A Swing action whose label, tooltip and cog icon offer to generate the Banxico token needed to
 * download the catalogue; performing it hands straight to the owning InpcPage.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class BanxicoTokenAction extends DefaultAction {

  final InpcPage owner;

  BanxicoTokenAction(InpcPage owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(Action.NAME, "Generar");
    putValue(Action.SHORT_DESCRIPTION, "Generar el token de banxico para poder realizar la descarga del catálogo");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cog.png"));
  }

  @Override
  protected void doAction(ActionEvent e) {
    // All token editing happens in the owner; this action only keeps the reference it was given at
    // construction.
    owner.editBanxicoToken();
  }
}
