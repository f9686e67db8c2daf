/*
 * Deletes an "Entrega" savings-fund movement through SavingsFundMovementsPanel.deleteDeliveries.
 * It starts disabled and is re-evaluated after each settled selection change of the panel's table,
 * and also when an Observable it is registered with calls update. Enablement requires an editable
 * context and exactly one selected row whose tipo is "Entrega".
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Acción que elimina el movimiento de entrega seleccionado y los demás entregados la misma fecha.
 * Solo se habilita con un único movimiento de tipo "Entrega" seleccionado.
 */
class EliminarEntregaAction extends LicensedAction implements Observer {
  final SavingsFundMovementsPanel controller;
  
  EliminarEntregaAction(SavingsFundMovementsPanel controller) {
    super(controller.getAppContext().getLicense());
    this.controller = controller;
  }
  
  @Override
  protected void initialize() {
    putValue(NAME, "Eliminar Entrega");
    putValue(SHORT_DESCRIPTION, "Eliminar el movimiento de entrega y todos los demás entregados la misma fecha");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/stop.png"));
    // Stays disabled until a selection change or an update call re-evaluates it.
    setEnabled(false);
    controller.getTable().getSelectionModel().addListSelectionListener(event->{
      // Ignores the intermediate events fired while a selection is still being dragged, so only
      // the final selection is evaluated.
      if(event.getValueIsAdjusting()) return;
      setEnabled(isEnabledAfterAction());
    });
  }
  
  @Override
  public boolean isEnabledAfterAction() {
    // Exactly one row is required because getSelectedDto yields a single DTO; with two rows
    // selected the check returns false even if both are deliveries.
    if(controller.getContext().isEditable()&& controller.getTable().getSelectedRowCount()==1){
      MovimientoNominaDto dto=controller.getSelectedDto();
      // Comparing from the constant side means a null tipo is treated as not a delivery instead of
      // throwing.
      if("Entrega".equals(dto.getTipo())){
        return true;
      }
    }
    return false;
  }
  
  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
  
  @Override
  public void perform(ActionEvent e) {
    controller.deleteDeliveries();
  }
}
