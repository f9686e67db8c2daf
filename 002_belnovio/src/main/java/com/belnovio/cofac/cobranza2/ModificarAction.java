package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

/**
 * Edits the poliza of the selected income. The base action is given the panel's owner window.
 */
class ModificarAction extends BaseAction {
  final CobroPanel panel;

  ModificarAction(final CobroPanel panel) {
    super(panel.getParentWindow().getOwnerWindow());
    this.panel = panel;
  }

  @Override
  protected void configure() {
    putValue(Action.NAME, "Modificar");
    putValue(Action.SHORT_DESCRIPTION, "Modificar la póliza del ingreso seleccionado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
    setEnabled(checkEnabled());
    final ListSelectionModel selectionModel = panel.getTable().getSelectionModel();
    selectionModel.addListSelectionListener(new SelectionListenerTres(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Unlike the other actions, this ignores the selection state; it needs exactly one row with a
    // poliza id above 0.
    if (panel.getTable().getSelectedRowCount() != 1) {
      return false;
    }
    final CobroRealizadoDto movimiento = (CobroRealizadoDto) panel.getSelectedCobro();
    return movimiento.getPolizaId() > 0;
  }

  @Override
  public void execute(final ActionEvent event) {
    panel.editPoliza();

  }

}
