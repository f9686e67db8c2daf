/*
 * Swing action that asks CobroRealizadoEditor to print the CFDI of the selected row. init must run
 * before use: it sets the first enabled state and the labels, then hooks a RowSelectionEnabler on
 * the table's selection model. Because the checks short-circuit, getSelectedDto is asked for only
 * when the context is available and exactly one row is selected.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ListSelectionModel;

/**
 * Prints the selected cobro's PDF. It is not an Observer, so only table selection changes refresh
 * it.
 */
final class ImprimirAction2 extends DefaultAction {
  final CobroRealizadoEditor panel;

  ImprimirAction2(final CobroRealizadoEditor panel) {
    super();
    this.panel = panel;
  }

  public void init() {
    // Evaluated once here, before any listener exists, so the action starts in the right state
    // even if the selection never changes.
    setEnabled(checkEnabled());
    putValue(Action.NAME, "Imprimir");
    putValue(Action.SHORT_DESCRIPTION, "Manda a imprimir los archicos PDF seleccionados");
    final ListSelectionModel selectionModel = panel.getTable().getSelectionModel();
    selectionModel.addListSelectionListener(new RowSelectionEnabler(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Requires an active state and exactly one row that has an emitted CFDI.
    return panel.getContext().isAvailable() && panel.getTable().getSelectedRowCount() == 1
      && panel.getSelectedDto().getEmitidoId() > 0;
  }

  protected void doAction(final ActionEvent event) {
    panel.printCfdi();
  }

}
