/*
 * Swing action labelled for adding an address; firing it calls the owning form's addDomicilio, so
 * all of the add logic lives in that form.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class AddAddressAction extends DefaultAction {

   /**
    * Form that receives the add request; set once in the constructor and never replaced.
    */
   final EmpleadoNominaForm	owner;

   protected AddAddressAction(EmpleadoNominaForm owner) {
      super();
      this.owner = owner;
   }

   @Override
   protected void init() {
      putValue(NAME, "Agregar");
      putValue(SHORT_DESCRIPTION, "Agregar Domicilio");
      putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_add.png"));
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.addDomicilio();
   }

}
