/*
 * Provides the action that asks the owning ProductsView to produce a product's movement kardex. It
 * is enabled only with write access and exactly one selected table row. init() listens directly to
 * the table's selection model rather than registering as an observer.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;

/**
 * Acción para generar el kardex de movimientos de un producto.
 */
class KardexAction extends DefaultAction implements Observer {

   final ProductsView owner;

   KardexAction(ProductsView panel) {
      owner = panel;
      super();
   }

   @Override
   protected void init() {
      setEnabled(checkEnabled());
      
      putValue(Action.NAME, "Kardex");
      putValue(Action.SHORT_DESCRIPTION, "Generar el kardex de movimientos del producto");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_view_month.png"));
      // getTable() must already return a table when init() runs, because the listener is added to
      // it here. checkEnabled() also dereferences the table without a null check.
      owner.getTable().getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
         // Intermediate events fired while a selection is still changing are skipped, so the
         // enabled state is recomputed once per finished selection change.
         if(!e.getValueIsAdjusting()) {
            setEnabled(checkEnabled());
         }
      });
   }

   @Override
   protected boolean checkEnabled() {
      return owner.getAccess().canWrite() && owner.getTable().getSelectedRowCount() == 1;
   }

   @Override
   public void doAction(ActionEvent e) {
      owner.openKardex();
   }

   @Override
   public void update(Observable o, Object arg) {
      setEnabled(checkEnabled());
   }
}
