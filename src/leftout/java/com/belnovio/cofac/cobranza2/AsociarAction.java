/*
 * Swing action labelled "Asociar" that links the single selected row of the panel's
 * pagosRealizadosTable with the single selected row of its movimientosTable. The work itself is
 * delegated to the panel's associateSelected. init sets the label, tooltip and icon, computes the
 * first enabled state, and attaches selection listeners to both tables. The listener on
 * movimientosTable re-runs checkEnabled after each finished selection change.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

class AsociarAction extends DefaultAction {
  final IssuedPaymentReconciliation panel;

  AsociarAction(final IssuedPaymentReconciliation panel) {
    this.panel = panel;
  }

  protected void init() {
    putValue(Action.NAME, "Asociar");
    putValue(Action.SHORT_DESCRIPTION,
      "Realizar asociación o conciliación entre el pago "
        + "realizado por la empresa y un pago emitido en un CFDI");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
    // The state is computed once here, before any listener exists, so the button reflects the
    // selection already present when the action is built.
    setEnabled(checkEnabled());
    final ListSelectionModel pagosSelectionModel = panel.pagosRealizadosTable.getSelectionModel();
    pagosSelectionModel.addListSelectionListener(new AsociarEnabledListener(this));
    final ListSelectionModel movimientosSelectionModel = panel.movimientosTable.getSelectionModel();
    movimientosSelectionModel.addListSelectionListener(new AsociarSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Both tables must have exactly one selected row; zero or several rows in either table disable
    // the action.
    if (panel.pagosRealizadosTable.getSelectedRowCount() != 1) {
      return false;
    }
    if (panel.movimientosTable.getSelectedRowCount() != 1) {
      return false;
    }
    final CobroPagoConciliador pago = (CobroPagoConciliador) panel.pagosRealizadosTable.getSelectedPojo();
    final CobroPagoConciliador movimiento = (CobroPagoConciliador) panel.movimientosTable.getSelectedPojo();
    // Both rows must be unassociated and their beneficiaries must compare equal with equals, so a
    // payment and a movement for different beneficiaries cannot be linked.
    return !pago.isAsociado() && !movimiento.isAsociado() && pago.getBeneficiario()
      .equals(movimiento.getBeneficiario());
  }

  public void doAction(final ActionEvent event) {
    panel.associateSelected();
  }

}
