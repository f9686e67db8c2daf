/*
 * Edit action for the destination-account combo of a CapturarPagoDialog. init sets the icon and
 * tooltip, computes the starting enabled state and registers a ComboEnableListener3 on
 * cuentaProveedorCombo; triggering the action calls the dialog's editCuentaProveedor.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EditDestinationAccountAction2 extends DefaultAction {
   final CapturarPagoDialog owner;

   protected EditDestinationAccountAction2(CapturarPagoDialog owner) {
      super();
      this.owner = owner;
   }

   public void init() {
      putValue(Action.SHORT_DESCRIPTION, "Modificar la cuenta destino");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
      setEnabled(checkEnabled());
      owner.cuentaProveedorCombo.addItemListener(new ComboEnableListener3(this));
   }

   @Override
   protected boolean checkEnabled() {
      // Index 0 counts as no account, so the action is enabled only for index 1 and above.
      return owner.cuentaProveedorCombo.getSelectedIndex() > 0;
   }

   protected void doAction(ActionEvent e) {
      owner.editCuentaProveedor();
   }
}
