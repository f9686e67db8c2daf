/*
 * Toolbar action that removes the selected category from the company through the panel's
 * removeCategory. It is enabled only for a single selected row with a positive id, and it listens
 * to the categories table so the state follows the selection.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.RemotoCategoriaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class RemoveCategoryAction extends DefaultAction {
  final RemotoUsersPanel panel;

  RemoveCategoryAction(final RemotoUsersPanel panel) {
    super();
    this.panel = panel;
  }

  public void init() {
    // The enabled state is set before the listener is registered, so it matches the selection the
    // table has at creation.
    setEnabled(checkEnabled());
    putValue(NAME, "Eliminar");
    putValue(SHORT_DESCRIPTION, "Quitar la Categoria de la Empresa");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    panel.categories.getSelectionModel().addListSelectionListener(
        new EnableOnListSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // With exactly one selected row, the result depends on the row's id (for example, id 0 gives
    // false). With zero or several rows, the else branch compares the count with 1 again and so
    // returns false.
    if (panel.categories.getSelectedRowCount() == 1) {
      return ((RemotoCategoriaDto) panel.categories.getSelectedPojo()).getId() > 0;
    } else {
      return panel.categories.getSelectedRowCount() == 1;
    }
  }

  protected void doAction(final ActionEvent ev) {
    panel.removeCategory();
  }
}
