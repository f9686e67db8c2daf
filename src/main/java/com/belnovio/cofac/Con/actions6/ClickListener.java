/*
 * Mouse listener that calls createFakeSeal on its owning panel on every click, whatever the button
 * or click count.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter {
  final MiscConfigPanel owner;

  ClickListener(MiscConfigPanel owner) {
    this.owner = owner;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    this.owner.createFakeSeal();
  }
}
