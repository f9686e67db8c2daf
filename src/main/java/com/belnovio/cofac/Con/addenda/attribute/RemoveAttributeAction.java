/*
 * Delete action for ElementDialog's attributes table: it is enabled only while exactly one row is
 * selected, and performing it calls deleteAttribute.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final
class RemoveAttributeAction extends DefaultAction {
  final ElementDialog owner;

  RemoveAttributeAction(ElementDialog owner) {
    this.owner = owner;
    super();
  }

  public
  void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "");
    putValue(Action.SHORT_DESCRIPTION, "Eliminar el atributo seleccionado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_delete.png"));
    // The state is set once above and then recomputed after each settled selection change, so
    // selecting zero rows or two rows disables the action.
    owner.attributesTable.getSelectionModel().addListSelectionListener(evt -> {
      if (!evt.getValueIsAdjusting()) {
        setEnabled(checkEnabled());
      }
    });
  }

  @Override
  protected
  boolean checkEnabled() {
    return owner.attributesTable.getSelectedRowCount() == 1;
  }

  protected
  void doAction(ActionEvent e) {
    owner.deleteAttribute();
  }
}
