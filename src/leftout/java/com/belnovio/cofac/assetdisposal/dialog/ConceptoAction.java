/*
 * Swing action labelled "Concepto" that asks its PolizaPanel owner to edit the concept of the
 * selected movements. It is enabled only while the owner's movements table has at least one
 * selected row. init sets the starting state and attaches a ConceptoSelectionListener to that
 * table's selection model, and doAction delegates to editConcepto.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ConceptoAction extends DefaultAction {
  final PolizaPanel owner;
  ConceptoAction(PolizaPanel owner) {
    // set before the superclass constructor, which calls init()
    this.owner = owner;
    super();
  }
  @Override
  protected void init() {
    setEnabled(checkEnabled());
    putValue(NAME, "Concepto");
    putValue(SHORT_DESCRIPTION, "Modificar el concepto de los movimientos seleccionados");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/overlays.png"));
    // Each action instance registers one listener, so creating several instances for the same
    // panel adds several listeners.
    owner.movimientosTable.getSelectionModel().addListSelectionListener(new ConceptoSelectionListener(this));
  }
  @Override
  protected boolean checkEnabled() {
    return owner.movimientosTable.getSelectedRowCount() > 0;
  }
  @Override
  protected void doAction(ActionEvent actionEvent) {
    owner.editConcepto();
  }
}
