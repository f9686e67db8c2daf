package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción que permite elegir cual precorte de la caja seleccionada mostrar.
 */
class ShowPreCutAction extends DefaultAction implements Observer {
  final CashCutPanel owner;

  ShowPreCutAction(CashCutPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void init() {
    // Sets the initial enabled state. After that, owner notifications through update and table
    // selection changes keep it current.
    super.setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(Action.NAME, "Ver Precorte");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar algún precorte del corte seleccionado");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_tile_vertical.png"));
    owner.getTable().getSelectionModel().addListSelectionListener(new ShowPreCutSelectionListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // The row-count test runs first, so getSelectedDto is only read when exactly one row is
    // selected. A cut with no precortes keeps this disabled, because showPreCut reads the first
    // one.
    return owner.getSession().isActive() && owner.getTable().getSelectedRowCount() == 1
       && owner.getSelectedDto().getPrecortes() > 0;
  }

  @Override
  public void doAction(ActionEvent e) {
    owner.showPreCut();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
