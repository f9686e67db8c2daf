/*
 * Drop-down toolbar action labelled "Por Actualizacion" that groups the create, modify and delete
 * actions for the fiscal expense on update over immediate deduction. It is enabled only when the
 * session is active and exactly one row is selected whose status is "Activo" and which carries an
 * immediate-deduction value. Panel observer notifications through update and the
 * TABLE_ROW_SELECTION listener both compute that check again.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class UpdateDropDownAction extends ShowDropDownMenuAction implements Observer {
  final FixedAssetPanel panel;

  UpdateDropDownAction(FixedAssetPanel panel) {
    // The panel must be set before the superclass constructor runs init()
    this.panel = panel;
    super(new Action[]{
        new CreateEgresoAction(panel),
        new ModifyEgresoAction(panel),
        new DeleteInflationAction(panel)
    });
  }

  protected void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(NAME, "Por Actualizacion");
    putValue(SHORT_DESCRIPTION, "Egreso fiscal por actualización sobre deducción inmediata");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/feed_go.png"));
    panel.addListener("TABLE_ROW_SELECTION", new AuxEnableListenerC(this));
  }

  protected boolean checkEnabled() {
    if (panel.getSession().isActive() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1) {
      final ActivoFijoDto dto = panel.getTable().getSelectedPojo();
      // Both conditions must hold: an "Activo" asset whose getDeduccionInmediata is null stays
      // disabled, and any other status, such as "Pendiente", disables the menu whatever its
      // deduction.
      return "Activo".equals(dto.getStatus()) && dto.getDeduccionInmediata() != null;
    }
    return false;
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
