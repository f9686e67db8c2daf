/*
 * The enabled state is recomputed from isEnabledAfterAction() at three points: once during
 * initialize(), on each observer notification from the report, and on each finished table
 * selection change.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Opens the delivery dialog through report.deliverPending(). Enabled only with edit permission and
 * exactly one selected row.
 */
class DeliverAction extends LicensedAction implements Observer {

  final PendingDeliveryReport report;

  DeliverAction(final PendingDeliveryReport report) {
    super(report.getUpdateBase().getLicense());
    this.report = report;
  }

  @Override
  protected void initialize() {
    setEnabled(isEnabledAfterAction());

    report.registerObserver(this);

    putValue(Action.NAME, "Entregar");
    putValue(Action.SHORT_DESCRIPTION, "Entrega el producto al cliente descargándose de inventario");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/contrast_increase.png"));
    // Events fired while a selection is still being dragged are skipped, so the state is computed
    // once per completed selection.
    report.getTable().getSelectionModel().addListSelectionListener(arg0 -> {
      if (arg0.getValueIsAdjusting())
        return;

      setEnabled(isEnabledAfterAction());
    });
  }

  @Override
  protected boolean isEnabledAfterAction() {
    // For example, two selected rows disable the action even with edit permission, because
    // deliverPending() works on a single selected row.
    return report.getPermissions().canEdit()
        && report.getTable().getSelectedRowCount() == 1;
  }

  @Override
  public void perform(ActionEvent e) {
    // All work happens in the report, which reads the selected row itself.
    report.deliverPending();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isEnabledAfterAction());
  }
}
