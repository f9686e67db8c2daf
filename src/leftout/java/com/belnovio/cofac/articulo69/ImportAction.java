/*
 * Action that starts the owner's addenda import. Unlike its sibling actions, init sets no enabled
 * state and registers no listeners, so its enabled state stays whatever DefaultAction sets.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ImportAction extends DefaultAction {
  final PeriodoNominaService owner;

  ImportAction(final PeriodoNominaService owner) {
    this.owner = owner;
  }

  public void init() {
    putValue(Action.NAME, "Importar");
    putValue(Action.SHORT_DESCRIPTION, "Importa la definición de una addenda desde un archivo de texto");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-up.png"));
  }

  protected void doAction(final ActionEvent e) {
    owner.importAddenda();
  }
}
