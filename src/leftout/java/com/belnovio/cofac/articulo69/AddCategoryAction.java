/*
 * Swing action that asks the RemoteUsersCatalog panel to add a category to the selected company.
 * It is enabled only while exactly one row of the companies table is selected and that company has
 * a positive id, and a selection listener recomputes this on every change.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddCategoryAction extends DefaultAction {
  final RemoteUsersCatalog parentPanel;

  AddCategoryAction(final RemoteUsersCatalog parentPanel) {
    super();
    this.parentPanel = parentPanel;
  }

  @Override
  public void init() {
    this.setEnabled(this.checkEnabled());
    this.putValue("Name", "Agregar");
    this.putValue("ShortDescription", "Agregar Categoria a la Empresa");
    this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    // The enabled state set at the top of init is computed once; this listener keeps it in step
    // with later selection changes.
    this.parentPanel.companiesTable.getSelectionModel().addListSelectionListener(new CategorySelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // With zero rows or several rows selected the action stays disabled, and an id of 0 or less
    // also disables it.
    if (this.parentPanel.companiesTable.getSelectedRowCount() == 1) {
      return ((RemotoEmpresaDto)this.parentPanel.companiesTable.getSelectedPojo()).getId() > 0;
    }
    return false;
  }

  @Override
  protected void doAction(final ActionEvent event) {
    this.parentPanel.addCategory();
  }
}
