/*
 * Action that removes the selected branch row of a ConfiguracionVentasPanel through eliminarSerie.
 * Its enabled state is recomputed at init, on every panel notification and on every selection
 * change in tablaSeries.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DeleteBranchAction extends DefaultAction implements Observer {

  final ConfiguracionVentasPanel panel;

  DeleteBranchAction(final ConfiguracionVentasPanel panel1) {
    panel = panel1;
  }

  protected void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue("Name", "Eliminar");
    putValue("ShortDescription", "Quitar la sucursal seleccionada");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    // The lambda ignores the event and also reacts to selection events that are still adjusting,
    // so a drag re-evaluates on each step.
    panel.tablaSeries.getSelectionModel().addListSelectionListener(e -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {
    // Exactly one row must be selected: with no rows or two selected rows the action is disabled
    // even when editing is allowed.
    return panel.getSession().canEdit() && panel.tablaSeries.getSelectedRowCount() == 1;
  }

  protected void doAction(final ActionEvent e) {
    panel.eliminarSerie();
  }

  @Override
  public void update(final Observable o, final Object arg) {
    setEnabled(checkEnabled());
  }
}
