/*
 * Swing action that labels itself in init() and hands each run to its owning panel, so what gets
 * displayed is decided entirely by that panel's showPdf().
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Bound to one OrdenServicioPanel; running it calls that panel's showPdf().
 */
final class ShowPreviewAction extends DefaultAction {
  final OrdenServicioPanel owner;

  ShowPreviewAction(final OrdenServicioPanel owner) {
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(Action.NAME, "Mostrar");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar una previsualización del CFDI si no ha sido timbrado o mostrar el archivo PDF del CFDI");
  }

  @Override
  protected void doAction(final ActionEvent e) {
    // Nothing is cached in this action, so each run works from the panel's state at the moment it
    // is triggered.
    owner.showPdf();
  }
}
