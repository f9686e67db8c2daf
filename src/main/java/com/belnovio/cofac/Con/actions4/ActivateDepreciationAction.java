/*
 * Turns the "Activar" toolbar action on only while the panel's session is active and exactly one
 * table row with status "Pendiente" is selected. Clicking it asks the panel to start depreciation.
 * The enabled state is worked out again on two paths: panel observer notifications through update,
 * and the panel's TABLE_ROW_SELECTION event through an AuxEnableListenerB wrapper.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class ActivateDepreciationAction extends LicensedAction implements Observer {
  final FixedAssetPanel panel;

  ActivateDepreciationAction(FixedAssetPanel panel) {
    // The panel must be set before the superclass constructor runs initialize()
    this.panel = panel;
    super(panel.getContext().getLicense());
  }

  @Override
  protected void initialize() {
    // The first state is computed here so that the button matches the current selection before any
    // event arrives.
    setEnabled(isEnabledAfterAction());
    panel.registerObserver(this);
    putValue(NAME, "Activar");
    putValue(SHORT_DESCRIPTION, "Inicia con el proceso de depreciación");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
    panel.addListener("TABLE_ROW_SELECTION", new AuxEnableListenerB(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // The table may be null, so it is checked before its selection is read; selecting zero or two
    // rows returns false without reading any status.
    if (panel.getSession().isActive() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1) {
      final ActivoFijoDto dto = panel.getTable().getSelectedPojo();
      return "Pendiente".equals(dto.getStatus());
    }
    return false;
  }

  @Override
  protected void perform(ActionEvent e) {
    panel.startDepreciation();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
