/*
 * Delete action for the income table of a CobroRealizadoEditor panel. init gives it its label,
 * description and icon, and subscribes it as an observer of the panel and to the panel's
 * row-selection event. Every notification recomputes enablement through checkEnabled. Running the
 * action hands the work to panel.deleteSelected.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Deletes the selected incomes. It refreshes on the panel's "TABLE_ROW_SELECTION" event rather
 * than on a table selection listener.
 */
public class EliminarIngresoAction extends DefaultAction implements Observer {
  final CobroRealizadoEditor panel;

  /**
   * Only stores the panel; enablement, registration and labels are set up later by init.
   */
  protected EliminarIngresoAction(final CobroRealizadoEditor panel) {
    super();
    this.panel = panel;
  }

  protected void init() {
    // Computed before any listener is attached, so the starting state matches the panel at setup
    // time.
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(Action.NAME, "Eliminar");
    putValue(Action.SHORT_DESCRIPTION, "Eliminar los ingresos realizados seleccionados");
    putValue(Action.SMALL_ICON, panel.getDeleteIcon());
    panel.addListener("TABLE_ROW_SELECTION", new CheckEnabledChangeListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Any number of rows above zero is accepted, as long as the selection state is active.
    return panel.getContext().isAvailable() && panel.getTable().getSelectedRowCount() > 0;
  }

  protected void doAction(final ActionEvent event) {
    panel.deleteSelected();
  }

  /**
   * Called on the panel's observer notifications; the argument is ignored and enablement is
   * recomputed from the current selection.
   */
  @Override
  public void update(final Observable observable, final Object arg) {
    setEnabled(checkEnabled());
  }

}
