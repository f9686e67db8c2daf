/*
 * Renumber action that is enabled only while the user may modify and at least one table row is
 * selected. The enabled state is rechecked at init and on every selection change through
 * SelectionEnabledUpdaterAlt. Firing it runs the page's renumberRange on the current selection.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class RecorrerNumeroAction extends DefaultAction {
   final PolizaPage page;

   RecorrerNumeroAction(final PolizaPage page) {
      super();
      this.page = page;
   }

   @Override
   protected void init() {
      setEnabled(checkEnabled());
      this.putValue(NAME, "Recorrer Número");
      this.putValue(SHORT_DESCRIPTION, "Recorrer el número de un rango de pólizas seleccionadas todas del mismo tipo y mismo periodo");
      page.getPojoTable().getSelectionModel().addListSelectionListener(new SelectionEnabledUpdaterAlt(this));
   }

   @Override
   protected boolean checkEnabled() {
      // The null test on the table comes before the row count, so the count is never read from a
      // missing table.
      return (page.getPermisos().canModify()) && (page.getPojoTable() != null) && (page.getPojoTable().getSelectedRowCount() > 0);
   }

   @Override
   protected void doAction(final ActionEvent event) {
      page.renumberRange();
   }
}
