/*
 * Toolbar action that adds a series to the category selected in the panel's categories table by
 * calling the panel's addSerie. The enabled state is computed once in init and then again each
 * time the table selection changes.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.RemotoCategoriaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddCategoryAction2 extends DefaultAction {
  final RemotoUsersPanel panel;

  AddCategoryAction2(final RemotoUsersPanel panel) {
    super();
    this.panel = panel;
  }

  public void init() {
    // The enabled state is set before the selection listener is registered, so the button already
    // matches the selection the table has at creation.
    setEnabled(checkEnabled());
    putValue(NAME, "Agregar");
    putValue(SHORT_DESCRIPTION, "Agregar Serie a la Categoria de la Empresa");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    panel.categories.getSelectionModel().addListSelectionListener(
        new EnableOnTableSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // The action is enabled only when exactly one row is selected and that row's id is positive.
    // For example, two selected rows give false, and one row with id 0 also gives false.
    if (panel.categories.getSelectedRowCount() == 1) {
      return ((RemotoCategoriaDto) panel.categories.getSelectedPojo()).getId() > 0;
    } else {
      return false;
    }
  }

  protected void doAction(final ActionEvent ev) {
    panel.addSerie();
  }
}
