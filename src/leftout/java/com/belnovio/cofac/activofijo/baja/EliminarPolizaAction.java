/*
 * Delete action for the journal-entry page. It is enabled only while the user may modify and at
 * least one row is selected, and firing it hands the whole deletion, confirmation prompt included,
 * to the page. The enabled state is recomputed at init, on every table selection change, and on
 * each Observer notification.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.accountpicker.BaseAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class EliminarPolizaAction extends BaseAction implements Observer {
   final PolizaPage page;

   EliminarPolizaAction(final PolizaPage page) {
      super(page.getContext().getOwner());
      this.page = page;
   }

   @Override
   protected void init() {
      this.setEnabled(checkEnabled());
      page.registerAction(this);
      this.putValue(NAME, page.getDeleteName());
      this.putValue(SHORT_DESCRIPTION, page.getDeleteLabel());
      this.putValue(SMALL_ICON, page.getDeleteIcon());
      page.getPojoTable().getSelectionModel().addListSelectionListener(new SelectionEnabledUpdater(this));
   }

   @Override
   protected boolean checkEnabled() {
      // The null test on the table comes before the row count, so getSelectedRowCount is never
      // called on a missing table.
      return (page.getPermisos().canModify()) && (page.getPojoTable() != null) && (page.getPojoTable().getSelectedRowCount() > 0);
   }

   @Override
   protected void doAction(final ActionEvent event) {
      page.deletePolizas();
   }

   @Override
   public void update(final Observable o, final Object arg) {
      this.setEnabled(checkEnabled());
   }
}
