/*
 * Button action that adds the receiving bank account in CobroDialog2. init sets its tooltip and
 * icon, and each activation calls the dialog's agregarCuenta.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para agregar la cuenta receptora del cobro
 *
 */
@SuppressWarnings("serial")
public final class AddDestinationAccountAction extends DefaultAction {

  final CobroDialog2 dialog;

  protected AddDestinationAccountAction(CobroDialog2 dialog) {
    this.dialog = dialog;
  }

  public void init() {
    putValue(Action.SHORT_DESCRIPTION, "Agregar cuenta destino");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
  }

  protected void doAction(ActionEvent ev) {
    dialog.agregarCuenta();
  }
}
