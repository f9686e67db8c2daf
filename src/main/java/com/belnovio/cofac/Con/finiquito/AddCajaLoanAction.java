/*
 * Toolbar action that, when performed, has the owning PrestamosPanel open its new-loan form for a
 * "Caja" loan. It is enabled only while the panel's session allows editing. It registers itself
 * with the panel as an observer, so each update recomputes that state.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

import com.belnovio.cofac.ui.LicensedAction;

class AddCajaLoanAction extends LicensedAction implements Observer
{
   final PrestamosPanel panel;

   AddCajaLoanAction(final PrestamosPanel panel) {
      // The panel must be set before the super constructor runs initialize()
      this.panel = panel;
      super(panel.getSession().getLicense());
   }

   @Override
   protected void initialize() {
      putValue(Action.NAME, "De la Caja de Ahorro");
      putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo préstamo de la caja de ahorro");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
      // Enablement is set once here from the session and then recomputed in update on each
      // notification from the panel.
      setEnabled(isEnabledAfterAction());
      panel.registerObserver(this);
   }

   /**
    * Only the edit permission matters, not the table selection, so the action stays usable with no
    * row selected.
    */
   @Override
   protected boolean isEnabledAfterAction() {
      return panel.getSession().canEdit();
   }

   @Override
   public void update(Observable targetObservable, Object dataObject) {
      setEnabled(isEnabledAfterAction());
   }

   @Override
   public void perform(ActionEvent e) {
      panel.addCajaLoan();
   }
}
