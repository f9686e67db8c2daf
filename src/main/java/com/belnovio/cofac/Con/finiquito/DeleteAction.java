/*
 * Toolbar action that deletes the subcontracting panel's selected rows. It stays enabled only
 * while a company is open, the table exists and at least one row is selected, and it rechecks this
 * on observer updates and on table row selection events.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DeleteAction extends LicensedAction implements Observer {
  final SubcontratacionPanel owner;
  DeleteAction(SubcontratacionPanel owner) {
    super(owner.getSession().getLicense());
    this.owner = owner;
  }

  @Override
  protected void initialize() {
    setEnabled(isEnabledAfterAction());
    owner.registerObserver(this);
    putValue(NAME, owner.getDeleteText());
    putValue(SHORT_DESCRIPTION, owner.getDeleteDescription());
    putValue(SMALL_ICON, owner.getDeleteIcon());
    owner.addListener("TABLE_ROW_SELECTION",
        new EnabledSyncListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return owner.getSession().isCompanyOpen()
        && owner.getTable() != null
        && owner.getTable().getSelectedRowCount() > 0;
  }

  @Override
  protected void perform(ActionEvent e) {
    // Confirmation and the actual removal are handled by the panel's deleteSelected.
    owner.deleteSelected();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(isEnabledAfterAction());
  }
}
