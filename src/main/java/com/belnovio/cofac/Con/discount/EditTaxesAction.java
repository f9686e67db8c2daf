/*
 * Action on the multiple-payment dialog's taxes table that is enabled only when exactly one row is
 * selected. A list selection listener added in init keeps that state current, and triggering the
 * action calls the owner's editarImpuestos.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class EditTaxesAction extends DefaultAction
{
  final PagoMultipleDialog owner;

  protected EditTaxesAction(PagoMultipleDialog owner)
  {
    this.owner = owner;
  }

  public void init()
  {
    putValue("Name", "Modificar Impuestos");
    putValue("ShortDescription", "Modificar los importes que aplican para impuestos");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
    // Evaluated once before the listener exists so the initial state matches the current
    // selection.
    setEnabled(checkEnabled());
    this.owner.impuestosTable.getSelectionModel().addListSelectionListener(new EnableOnSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Both zero and several selected rows disable the action.
    return this.owner.impuestosTable.getSelectedRowCount() == 1;
  }

  protected void doAction(ActionEvent e) {
    this.owner.editarImpuestos();
  } }
