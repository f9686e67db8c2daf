/*
 * Action that removes the selected companies from a remote user in RemoteUsersCatalog, enabling
 * itself from the companies table's selection.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveRemoteCompanyAction extends DefaultAction {
  
  final RemoteUsersCatalog panel;
  
  RemoveRemoteCompanyAction(RemoteUsersCatalog panel) {
    this.panel = panel;
  }
  
  @Override
  public void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Eliminar");
    putValue(Action.SHORT_DESCRIPTION, "Quitar la Empresa del Usuario Remoto");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    panel.companiesTable.getSelectionModel().addListSelectionListener(new CategoryRowListener(this));
  }
  
  @Override
  protected boolean checkEnabled() {
    // With one selected row, the action is enabled only if that company's id is above 0, so id 0
    // disables it. Several selected rows always enable it, and no selection disables it.
    if (panel.companiesTable.getSelectedRowCount() == 1) {
      RemotoEmpresaDto emp = (RemotoEmpresaDto) panel.companiesTable.getSelectedPojo();
      // The selected pojo must be a RemotoEmpresaDto, or the cast fails.
      return emp.getId() > 0;
    }
    return panel.companiesTable.getSelectedRowCount() > 0;
  }
  
  @Override
  protected void doAction(ActionEvent ae) {
    panel.removeSelectedCompany();
  }
}
