/*
 * Toolbar action that opens the payments dialog for the selected loan through
 * PrestamosPanel.showPayments. It starts disabled and is recomputed on each settled change of the
 * table selection and on each observer update. It is enabled only for sessions that can edit, with
 * exactly one row selected.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

import com.belnovio.cofac.ui.LicensedAction;

class ShowAbonosAction extends LicensedAction implements Observer
{
   final PrestamosPanel panel;

   ShowAbonosAction(final PrestamosPanel panel) {
      // The panel must be set before the super constructor runs initialize()
      this.panel = panel;
      super(panel.getSession().getLicense());
   }

   @Override
   protected void initialize() {
      putValue(Action.NAME, "Abonos");
      putValue(Action.SHORT_DESCRIPTION, "Administrar abonos del préstamo");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/report_go.png"));
      setEnabled(false);
      panel.getTable().getSelectionModel().addListSelectionListener(e -> {
         // Events fired while a selection is still adjusting are skipped, so enablement is
         // computed once the selection settles.
         if (e.getValueIsAdjusting()) return;
         setEnabled(isEnabledAfterAction());
      });
   }

   @Override
   public boolean isEnabledAfterAction() {
      // Exactly one row is required because showPayments works on a single selected loan.
      return panel.getSession().canEdit() && panel.getTable().getSelectedRowCount() == 1;
   }

   @Override
   public void update(Observable targetObservable, Object dataObject) {
      setEnabled(isEnabledAfterAction());
   }

   @Override
   public void perform(ActionEvent e) {
      panel.showPayments();
   }
}
