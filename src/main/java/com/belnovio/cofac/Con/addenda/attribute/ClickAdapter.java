/*
 * Mouse listener: every click on the component it is attached to calls the owning dialog's
 * openBanxicoPage.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickAdapter extends MouseAdapter {
  final BanxicoTokenDialog owner;

  ClickAdapter(BanxicoTokenDialog owner) {
    this.owner = owner;
    super();
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    owner.openBanxicoPage();
  }
}
