/*
 * Action that deletes the selected utility coefficient of a TaxRegimePanel. Its enabled state is
 * recomputed at init and on panel notifications. It also hangs listeners, each holding this
 * action, on the coefficients table selection and on the PersonaMoralEnGeneral property.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DeleteCoefficientAction extends DefaultAction implements Observer {

  final TaxRegimePanel panel;

  DeleteCoefficientAction(final TaxRegimePanel panel1) {
    panel = panel1;
  }

  protected void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue("Name", "Eliminar");
    putValue("ShortDescription", "Eliminar el coeficiente de utilidad seleccionado");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
    panel.coeficientesTable.getSelectionModel()
        .addListSelectionListener(new SelectionEnabledListener(this));
    panel.addListener("PersonaMoralEnGeneral", new RegimeWindowPropertyListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // All three must hold: editing allowed, the personaMoralGeneral option ticked and exactly one
    // coefficient row selected, so unticking the option disables deletion even with a row
    // selected.
    return panel.getSession().canEdit() && panel.personaMoralGeneral.isSelected()
        && panel.coeficientesTable.getSelectedRowCount() == 1;
  }

  protected void doAction(final ActionEvent e) {
    panel.deleteSelectedCoeficiente();
  }

  @Override
  public void update(final Observable o, final Object arg) {
    setEnabled(checkEnabled());
  }
}
