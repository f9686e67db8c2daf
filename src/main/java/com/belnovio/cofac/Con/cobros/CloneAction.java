/*
 * Licensed action that asks the editor to clone the selected cobro. It is enabled only for a
 * single selected row whose document type is "Ninguno". initialize registers the action with the
 * editor and attaches a selection listener to the editor's table. Both selection changes and
 * update calls from an Observable recompute the enabled state through isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import com.belnovio.cofac.ui.LicensedAction;

public final class CloneAction extends LicensedAction implements Observer {

  final CobroRealizadoEditor owner;

  CloneAction(CobroRealizadoEditor owner) {
    super(owner.getSession().getLicencia());
    this.owner = owner;
  }

  @Override
  public void initialize() {
    putValue(NAME, "Clonar");
    putValue(SHORT_DESCRIPTION, "Crea un nuevo Pago apartir de la información de otro existente (solo para TD igual a Ninguno)");
    putValue(SMALL_ICON, ResourceUtils.getImage(
            "com/famfamfam/silk/table_relationship.png"));

    this.setEnabled(isEnabledAfterAction());
    owner.registerAction(this);
    owner.getTable().getSelectionModel().addListSelectionListener(new SelectionEnablerListener(this));
  }

  @Override
  protected void perform(ActionEvent evt) {
    owner.cloneCobro();
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // The && chain short-circuits: a missing table gives false before the row count is read. With
    // two selected rows the result is false before getSelectedDto is called.
    return owner.getCalculoModel().isLicensed() && owner.getTable()!=null && owner.getTable().getSelectedRowCount() == 1 &&
            "Ninguno".equals(owner.getSelectedDto().getTipoDocumento());
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(this.isEnabledAfterAction());
  }
}
