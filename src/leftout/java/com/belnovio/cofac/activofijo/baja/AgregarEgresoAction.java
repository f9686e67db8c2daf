/*
 * Toolbar action that, when fired, asks the page to open the creation wizard for a new journal
 * entry of type 2, which the page's type combo labels Egreso.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.accountpicker.BaseAction;

import java.awt.event.ActionEvent;

final class AgregarEgresoAction extends BaseAction {
   final PolizaPage page;

   AgregarEgresoAction(final PolizaPage page) {
      super(page.getContext().getOwner());
      this.page = page;
   }

   @Override
   protected void init() {
      this.putValue(NAME, "Agregar Egreso");
      this.putValue(SHORT_DESCRIPTION, "Agregar nueva póliza de egreso");
   }

   @Override
   protected void doAction(final ActionEvent event) {
      page.createPoliza(2);
   }
}
