/*
 * Action that calls the owner's deleteImport. It is enabled only while exactly one row of
 * cfdiTable is selected and that row's EgresoDto reports isIgnorar as true.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class DeleteImportAction extends DefaultAction {

  final CargaInventarioComprasDialog owner;

  protected DeleteImportAction(CargaInventarioComprasDialog owner) {
    this.owner = owner;
  }

  protected void init() {
    putValue(NAME, "Eliminar");
    putValue(SHORT_DESCRIPTION, "Eliminar la importación del CFDI seleccionado");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_form_delete.png"));
    setEnabled(checkEnabled());
    // Enablement is recomputed after each completed selection change; adjusting events, such as
    // those fired during a drag, are skipped so the check runs once per change.
    owner.cfdiTable.getSelectionModel().addListSelectionListener(event -> {
      if (!event.getValueIsAdjusting()) {
        setEnabled(checkEnabled());
      }
    });
  }

  @Override
  public boolean checkEnabled() {
    // The && short-circuits, so getSelectedPojo and the cast run only when exactly one row is
    // selected.
    return owner.cfdiTable.getSelectedRowCount() == 1
      && ((EgresoDto) owner.cfdiTable.getSelectedPojo()).isIgnorar();
  }

  protected void doAction(ActionEvent e) {
    owner.deleteImport();
  }
}
