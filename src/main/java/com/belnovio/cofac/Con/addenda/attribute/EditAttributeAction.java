/*
 * Edit action for ElementDialog's attribute table. It is enabled only when exactly one row is
 * selected, is re-evaluated on each settled selection change, and when triggered delegates to the
 * dialog's editAttribute.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Toolbar action of ElementDialog that opens the attribute form for the selected row.
 */
final class EditAttributeAction extends DefaultAction {
  final ElementDialog owner;

  EditAttributeAction(ElementDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    setEnabled(checkEnabled());
    putValue(NAME, "");
    putValue(SHORT_DESCRIPTION, "Modificar el atributo seleccionado");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
    owner.attributesTable.getSelectionModel().addListSelectionListener(event -> {
      // Events fired while the selection is still adjusting are skipped, so the state is
      // recomputed once per finished selection change.
      if (!event.getValueIsAdjusting()) {
        setEnabled(checkEnabled());
      }
    });
  }

  @Override
  protected boolean checkEnabled() {
    // Zero or several selected rows disable the action; for example, two selected rows give a
    // count of 2 and return false.
    return owner.attributesTable.getSelectedRowCount() == 1;
  }

  @Override
  protected void doAction(ActionEvent ae) {
    owner.editAttribute();
  }
}
