/*
 * Licensed delete action for the voucher list. Its name, description and icon come from the panel,
 * and running it calls deleteSelected. It is enabled while one or more rows are selected, and
 * re-checked on panel observer notifications and on every change in the table's selection model.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción habilitada solo cuando hay renglones seleccionados en la tabla.
 */
final class SelectionEnabledAction extends LicensedAction implements Observer {
  final PolizaListPanel owner;

  SelectionEnabledAction(PolizaListPanel owner) {
    this.owner = owner;
    super(owner.getLicenseProvider().getLicense());
  }

  @Override
  protected void initialize() {
    setEnabled(isEnabledAfterAction());
    owner.registerObserver(this);
    this.putValue(Action.NAME, owner.getDeleteText());
    this.putValue(Action.SHORT_DESCRIPTION, owner.getDeleteDescription());
    this.putValue(Action.SMALL_ICON, owner.getDeleteIcon());
    // The listener goes directly on the table's selection model, not on a panel event, so
    // getTable() must return a table by the time initialize runs.
    owner.getTable().getSelectionModel().addListSelectionListener(new ActionSelectionListener(this));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // Unlike the single-row asset actions, any count above zero enables the action, so multiple
    // rows can be deleted at once.
    return owner.getLicenseStatus().isLicensed() && owner.getTable() != null && owner.getTable().getSelectedRowCount() > 0;
  }

  @Override
  protected void perform(ActionEvent event) {
    owner.deleteSelected();
  }

  @Override
  public void update(Observable o, Object arg) {
    this.setEnabled(isEnabledAfterAction());
  }

}
