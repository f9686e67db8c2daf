/*
 * Action labelled Yahoo SMTP that adds a new Yahoo mail account using SMTP authentication by
 * delegating to the owning EmailAccountPanel.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class YahooSmtpAction extends DefaultAction {

  final EmailAccountPanel owner;

  YahooSmtpAction(EmailAccountPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void init() {
    putValue(Action.NAME, "Yahoo SMTP");
    putValue(
        Action.SHORT_DESCRIPTION, "Agregar nueva cuenta de Correo Yahoo usando autentificación SMTP");
    putValue(
        Action.SMALL_ICON,
        ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/yahoo.png"));
  }

  @Override
  protected void doAction(ActionEvent e) {
    // All account creation happens in the panel's addYahooAccount; this class supplies only the
    // label, tooltip and Yahoo icon.
    owner.addYahooAccount();
  }
}
