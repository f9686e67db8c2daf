/*
 * Provides the Swing action that asks the owning CounterSales to add a quotation to the counter
 * sale. It is enabled only while the owner's access allows writing. That state is checked once in
 * init() and again each time the owner notifies its observers, because init() registers the action
 * with the owner.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para la venta desde una cotización.
 */
final class AddQuotationSaleAction extends BaseAction implements Observer {

   final CounterSales owner;

   AddQuotationSaleAction(CounterSales counter) {
      // The field is assigned before super(...), so it is already set while the superclass
      // constructor runs, for example if that constructor calls an overridden method.
      owner = counter;
      super(counter.getEnvironment().getContext());
   }

   @Override
   public void init() {
      setEnabled(checkEnabled());
      owner.registerObserver(this);
      
      putValue(Action.NAME, "Alt F2 - Agregar Cotización");
      putValue(Action.SHORT_DESCRIPTION, "Crear una venta de mostrador de una cotización");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calculator_add.png"));  
      // The selection listener gets this action so that table row changes can reach it.
      owner.addSelectionListener("TABLE_ROW_SELECTION", new AddQuotationSelectionListener(this));
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.addQuotation();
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
