package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action labelled "Descargar". Its only effect, shown in doAction, is to refresh the owning page's
 * info label.
 */
final class IsrDownloadAction extends DefaultAction {

  final IsrTablePage owner;

  IsrDownloadAction(IsrTablePage owner) {
    this.owner = owner;
  }

  /** {@inheritDoc} */
  public void init() {
    putValue(Action.NAME, "Descargar");
    putValue(Action.SHORT_DESCRIPTION, "Descargar las tablas de ISR");
    putValue(
        Action.SMALL_ICON,
        ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
  }

  /** {@inheritDoc} */
  @Override
  protected void doAction(ActionEvent e) {
    owner.downloadIsrTable();
  }
}
