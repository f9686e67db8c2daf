/*
 * An icon-only action that opens the fiscal payment editor for one depreciation row. Its enabled
 * state follows whether the row has a linked payment. It is recomputed on each "pago" property
 * change from the row, so the button tracks edits without being rebuilt.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class EditDepreciationExpenseAction extends DefaultAction {

  DepreciacionRow depreciacion;

  final ActivoFijoDepreciacionDialog panel;

  EditDepreciationExpenseAction(ActivoFijoDepreciacionDialog panel, DepreciacionRow depreciacion) {
    super(false);
    this.panel = panel;
    this.depreciacion = depreciacion;
    init();
  }

  protected void init() {
    putValue(Action.NAME, "");
    putValue(Action.SHORT_DESCRIPTION, "Modificar egreso de la depreciación fiscal");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
    setEnabled(checkEnabled());
    depreciacion.addPropertyChangeListener("pago", pce -> setEnabled(checkEnabled()));
  }

  public void doAction(ActionEvent e) {
    this.panel.editPagoFiscal(depreciacion);
  }

  @Override
  protected boolean checkEnabled() {
    // A payment id of zero or below means no payment is linked yet, so editing stays disabled.
    return depreciacion.depreciacion.getPagoId() > 0;
  }
}
