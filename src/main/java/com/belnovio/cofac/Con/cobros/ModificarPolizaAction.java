/*
 * Licensed Swing action that opens the poliza editor of CobroRealizadoEditor for the selected
 * income. The license is read from the editor's license manager when the action is built.
 * initialize labels the action, sets its first enabled state and registers an
 * ExportSelectionEnabler on the table's selection model.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

/**
 * Edits the poliza of the selected income.
 */
class ModificarPolizaAction extends LicensedAction {
  final CobroRealizadoEditor panel;

  ModificarPolizaAction(final CobroRealizadoEditor panel) {
    super(panel.getLicenseManager().getLicense());
    this.panel = panel;
  }

  @Override
  protected void initialize() {
    putValue(Action.NAME, "Modificar");
    putValue(Action.SHORT_DESCRIPTION, "Modificar la póliza del ingreso seleccionado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
    setEnabled(isEnabledAfterAction());
    final ListSelectionModel selectionModel = panel.getTable().getSelectionModel();
    selectionModel.addListSelectionListener(new ExportSelectionEnabler(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Unlike the other actions, this ignores the selection state; it needs exactly one row with a
    // poliza id above 0.
    if (panel.getTable().getSelectedRowCount() != 1) {
      return false;
    }
    // Reached only with exactly one selected row, so getSelectedDto is never asked for while zero
    // or several rows are selected; a poliza id of 0 keeps the action disabled.
    final CobroRealizadoDto movimiento = panel.getSelectedDto();
    return movimiento.getPolizaId() > 0;
  }

  @Override
  protected void perform(final ActionEvent event) {
    panel.editPoliza();

  }

}
