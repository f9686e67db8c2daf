/*
 * Toolbar action "Ver Precorte" that calls the panel's showPrecut to show one precut of the
 * selected cut. It adds a condition to the usual one-row rule: the selected cut must report at
 * least one precut. The check is re-run on settled selection changes through
 * ViewPrecutSelectionListener, and whenever an Observable calls update.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

class ViewPrecutAction extends DefaultAction implements Observer {

  final CashCutReportPanel owner;

  ViewPrecutAction(final CashCutReportPanel aOwner) {
    super();
    owner = aOwner;
  }

  @Override
  protected void init() {
    setEnabled(checkEnabled());
    // Registers with the owning panel, then attaches a selection listener so the enabled state
    // follows the table selection.
    owner.registerAction(this);
    putValue(Action.NAME, "Ver Precorte");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar algún precorte del corte seleccionado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_tile_vertical.png"));

    final ListSelectionModel selectionModel = owner.getTable().getSelectionModel();
    selectionModel.addListSelectionListener(new ViewPrecutSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // The conditions short-circuit in order, so getSelectedPojo is only read once exactly one row
    // is selected. The precortes count above zero guards showPrecut, which reads the first fetched
    // precut.
    return owner.getFilterState().isEnabled()
      && (owner.getTable().getSelectedRowCount() == 1)
      && (((VentaCajaDto) owner.getSelectedPojo()).getPrecortes() > 0);
  }

  public void doAction(ActionEvent evt) {
    owner.showPrecut();
  }

  public void update(final Observable o, final Object arg) {
    setEnabled(checkEnabled());
  }
}
