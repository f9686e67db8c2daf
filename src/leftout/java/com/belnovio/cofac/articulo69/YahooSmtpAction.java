/*
 * Action that carries the label, tooltip and icon of an SMTP mail account option and, when fired,
 * calls addYahooAccount on the owning MailAccountPanel.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class YahooSmtpAction extends DefaultAction {
  YahooSmtpAction(MailAccountPanel owner) {
    super();
    this.owner = owner;
  }

  final MailAccountPanel owner;

  /**
   * This fills the standard Action keys that buttons and menus built from this action display. The
   * icon is loaded as a classpath resource.
   */
  protected void init() {
    putValue(Action.NAME, "Yahoo SMTP");
    putValue(Action.SHORT_DESCRIPTION, "Agregar nueva cuenta de Correo Yahoo usando autentificación SMTP");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/yahoo.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.addYahooAccount();
  }
}
