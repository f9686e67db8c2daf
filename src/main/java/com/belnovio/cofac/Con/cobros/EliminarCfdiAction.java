/*
 * "Eliminar CFDI" action for a CobroRealizadoEditor that calls removeCfdiPago. It registers itself
 * as an observer of the editor, whose notifications re-run checkEnabled through update. It also
 * adds a TableSelectionEnabler to the table's selection model.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

public class EliminarCfdiAction extends DefaultAction implements Observer {
  final CobroRealizadoEditor panel;

  protected EliminarCfdiAction(final CobroRealizadoEditor panel) {
    super();
    this.panel = panel;
  }

  protected void init() {
    // The enabled state is computed before the observer and the selection listener are attached,
    // so it matches the state at creation time.
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(Action.NAME, "Eliminar CFDI");
    putValue(Action.SHORT_DESCRIPTION, "Eliminar el CFDI de Pago creado en el cobro seleccionado");
    putValue(Action.SMALL_ICON, panel.getDeleteIcon());
    final ListSelectionModel selectionModel = panel.getTable().getSelectionModel();
    selectionModel.addListSelectionListener(new TableSelectionEnabler(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Requires an available context, exactly one selected row, and a row with an emitted payment
    // CFDI (emitidoId above 0) that has no XML yet (emitidoXmlId 0). For example, emitidoId 15
    // with emitidoXmlId 0 enables the action, while emitidoXmlId 8 disables it. Short-circuiting
    // means getSelectedDto is only called once exactly one row is selected.
    return panel.getContext().isAvailable() && panel.getTable().getSelectedRowCount() == 1
      && panel.getSelectedDto().getEmitidoId() > 0
      && panel.getSelectedDto().getEmitidoXmlId() == 0;
  }

  protected void doAction(final ActionEvent event) {
    panel.removeCfdiPago();
  }

  @Override
  public void update(final Observable observable, final Object arg) {
    setEnabled(checkEnabled());
  }

}
