/*
 * Provides the Swing action that opens attribute editing for the product selected in the owning
 * CounterSales table. It is enabled only when the user may write and exactly one row is selected.
 * init() registers the action as an owner observer and attaches a row-selection listener, so both
 * paths can recompute that state.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para invocar la edición de los atributos del producto seleccionado.
 */
final class AttributesAction extends BaseAction implements Observer {

   final CounterSales owner;

   AttributesAction(CounterSales counter) {
      // The field is set before super(...), so it already holds the owner while the superclass is
      // constructed.
      owner = counter;
      super(counter.getEnvironment().getContext());
   }

   @Override
   public void init() {
      setEnabled(checkEnabled());
      owner.registerObserver(this);

      putValue(Action.NAME, "<html><b>Ctrl-b</b><br/>Atributos</html>");
      putValue(Action.SHORT_DESCRIPTION, "Asignar atributos al producto seleccionado");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tag_blue.png"));
      owner.addSelectionListener("TABLE_ROW_SELECTION", new AttributesSelectionListener(this));
   }

   @Override
   protected void doAction(ActionEvent e) {
      owner.openAttributes();
   }

   @Override
   protected boolean checkEnabled() {
      // The null check on the table runs before getSelectedRowCount(), so a missing table disables
      // the action instead of throwing. With zero rows or two rows selected, the count is not 1,
      // so the action is disabled.
      return owner.getAccess().canWrite() && null != owner.getTable() &&
             owner.getTable().getSelectedRowCount() == 1;
   }

   @Override
   public void update(Observable o, Object arg) {
      setEnabled(checkEnabled());
   }
}
