/*
 * Toolbar action whose init sets a tooltip and add-page icon; each trigger is forwarded to the
 * owning MassPaymentDialog's agregarCuenta, so the dialog performs the actual account addition.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddOriginAccountAction extends DefaultAction {
   final MassPaymentDialog owner;

   protected AddOriginAccountAction(MassPaymentDialog owner) {
      super();
      this.owner = owner;
   }

   public void init() {
      putValue(Action.SHORT_DESCRIPTION, "Agregar cuenta de origen");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
   }

   protected void doAction(ActionEvent e) {
      owner.agregarCuenta();
   }
}
