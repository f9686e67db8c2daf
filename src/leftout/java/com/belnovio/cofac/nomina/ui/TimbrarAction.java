/*
 * Action on a SeveranceView that stamps the severance receipts. It is enabled only while the
 * session is editable, the view has a table and at least one row is selected.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class TimbrarAction extends BaseAction implements Observer {
  final SeveranceView owner;

  TimbrarAction(SeveranceView view) {
    // The view is assigned before super(...), so it is already set if the superclass constructor
    // calls initAction or isEnabledNow.
    this.owner = view;
    super(view.getContext().getPermissions());
  }

  @Override
  protected void initAction() {
    setEnabled(isEnabledNow());
    owner.registerObserver(this);
    putValue(NAME, "Timbrar");
    putValue(SHORT_DESCRIPTION, "Realizar el timbrado del recibo de indemnización");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
    // Selection changes reach the action through the TABLE_ROW_SELECTION property as well as
    // through observer updates.
    owner.addPropertyChangeListener("TABLE_ROW_SELECTION", new ToggleEnabledListener2(this));
  }

  @Override
  protected boolean isEnabledNow() {
    return owner.getSession().isEditable()
        && owner.getTable() != null
        && owner.getTable().getSelectedRowCount() > 0;
  }

  @Override
  protected void doAction(ActionEvent e) {
    owner.stampSeverances();
  }

  @Override
  public void update(Observable o, Object a) {
    setEnabled(isEnabledNow());
  }
}
