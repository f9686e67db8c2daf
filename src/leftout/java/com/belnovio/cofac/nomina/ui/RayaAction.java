/*
 * Action on a SeveranceView that shows the calculation report. It is enabled only when the session
 * is editable, the view has a table and at least one row is selected.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class RayaAction extends DefaultAction implements Observer {
  final SeveranceView owner;

  RayaAction(SeveranceView view) {
    owner = view;
    super();
  }

  protected void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(NAME, "Raya");
    putValue(SHORT_DESCRIPTION, "Generar lista de raya");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_split.png"));
    // Besides observer updates, the view's TABLE_ROW_SELECTION property is also watched, through
    // EnablerOnPropertyChangeListener.
    owner.addPropertyChangeListener("TABLE_ROW_SELECTION", new EnablerOnPropertyChangeListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // The null check on getTable() comes before getSelectedRowCount(), so a view without a table
    // returns false instead of throwing.
    return owner.getSession().isEditable()
        && owner.getTable() != null
        && owner.getTable().getSelectedRowCount() > 0;
  }

  protected void doAction(ActionEvent e) {
    owner.showCalculationReport();
  }

  @Override
  public void update(Observable o, Object a) {
    setEnabled(checkEnabled());
  }
}
