/*
 * Licensed action that has the editor create one policy per selected ingreso in a single run,
 * through crearPolizas(true). Its enabled state is computed at initialization and again on each
 * selection change through the listener it attaches to the editor's table.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import com.belnovio.cofac.ui.LicensedAction;

class MassPolicyAction
        extends LicensedAction {

  final CobroRealizadoEditor owner;

  MassPolicyAction(CobroRealizadoEditor owner) {
    super(owner.getSession().getLicencia());
    this.owner = owner;
  }

  @Override
  protected void initialize() {
    putValue(NAME, "Crear Ingreso (Una Póliza por Ingreso Masivamente)");
    putValue(SHORT_DESCRIPTION, "Crear una póliza por cada ingreso seleccionado de manera masiva");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
    this.setEnabled(isEnabledAfterAction());
    owner.getTable().getSelectionModel().addListSelectionListener(new SelectionEnablerListenerB(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Only enabled for a multiple selection where no row has a policy yet
    if (owner.getTable().getSelectedRowCount() > 1) {
      // The raw selected-pojo list is cast to CobroRealizadoDto rows. Any row with a positive
      // policy id disables the action: selected rows with policy ids 0, 0 and 12 give false.
      for (CobroRealizadoDto dto : (List<CobroRealizadoDto>) (List) owner.getTable().getSelectedPojos()) {
        if (dto.getPolizaId() > 0) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void perform(ActionEvent evt) {
    owner.crearPolizas(true);
  }
}
