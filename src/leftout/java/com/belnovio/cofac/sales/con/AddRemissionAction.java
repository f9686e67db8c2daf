/*
 * Provides the Swing action that asks the owning CounterSales to add a remission to the sale in
 * progress. It is enabled only while the owner's access allows writing. init() sets that state
 * once and registers the action as an observer, so each later owner notification checks it again.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para agregar una remisión.
 */
final class AddRemissionAction extends BaseAction implements Observer {

   final CounterSales owner;

   AddRemissionAction(CounterSales counter) {
      // The field is set ahead of super(...), so it is already available during superclass
      // construction.
      owner = counter;
      super(counter.getEnvironment().getContext());
   }

   @Override
   public void init() {
      setEnabled(checkEnabled());
      owner.registerObserver(this);
      
      putValue(Action.NAME, "F2 - Agregar Remisión");
      putValue(Action.SHORT_DESCRIPTION, "Agregar a la venta en proceso una remisión");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator_add.png"));  
      // The listener is created with this action, which lets row selection in the table reach it.
      owner.addSelectionListener("TABLE_ROW_SELECTION", new AddRemissionSelectionListener(this));
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.addRemission();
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
