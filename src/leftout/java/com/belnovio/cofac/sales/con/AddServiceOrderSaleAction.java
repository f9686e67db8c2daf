/*
 * Provides the Swing action that asks the owning CounterSales to create a counter sale from a
 * service order. Enabling depends only on write access. init() evaluates it once and then
 * registers the action with the owner, so each owner notification calls update() and evaluates it
 * again.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para la venta desde una orden de servicio.
 */
final class AddServiceOrderSaleAction extends BaseAction implements Observer {

   final CounterSales owner;

   AddServiceOrderSaleAction(CounterSales counter) {
      // The field is assigned before super(...), so it is already set during the superclass
      // constructor, in case that constructor calls overridden methods.
      owner = counter;
      super(counter.getEnvironment().getContext());
   }

   @Override
   public void init() {
      setEnabled(checkEnabled());
      owner.registerObserver(this);
      
      putValue(Action.NAME, "Ctrl F2 - Agregar Orden S.");
      putValue(Action.SHORT_DESCRIPTION, "Crear una venta de mostrador de una orden de servicio");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator_add.png"));  
      // The listener keeps this action so that table row selection can reach it.
      owner.addSelectionListener("TABLE_ROW_SELECTION", new AddServiceOrderSelectionListener(this));
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.createSaleFromServiceOrder();
   }

   @Override
   protected boolean checkEnabled() {
      return owner.getAccess().canWrite();
   }

   @Override
   public void update(Observable o, Object arg) {
      setEnabled(checkEnabled());
   }
}
