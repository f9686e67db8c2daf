/*
 * Defines the Enviar button action, which calls its AttendanceReportPanel owner's sendReport. init
 * sets the enabled state from the edit permission, registers with the owner through
 * registerObserver, and sets the label, tooltip and e-mail icon. Each later update call repeats
 * the permission check, so the button follows permission changes.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SendByEmailAction extends DefaultAction implements Observer {

  final AttendanceReportPanel owner;

  SendByEmailAction(final AttendanceReportPanel om) {
    super();
    this.owner = om;
  }

  public void init() {
    this.setEnabled(this.checkEnabled());
    this.owner.registerObserver(this);
    this.putValue(Action.NAME, "Enviar");
    this.putValue(Action.SHORT_DESCRIPTION, "Enviar por Correo");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
  }

  protected void doAction(ActionEvent f) {
    this.owner.sendReport();
  }

  @Override
  protected boolean checkEnabled() {
    return this.owner.getPermissions().isEditable();
  }

  @Override
  public void update(Observable dto, Object arg) {
    this.setEnabled(this.checkEnabled());
  }
}
