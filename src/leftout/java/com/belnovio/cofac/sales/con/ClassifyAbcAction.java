/*
 * Provides the action that runs the owning ProductsView's ABC classification. It is enabled only
 * while the view's access allows writing. It attaches no selection listener, so after init() its
 * enabled state changes only when the view notifies its observers.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para ejecutar la clasificación ABC, siguiendo el principio de Pareto.
 */
class ClassifyAbcAction extends DefaultAction implements Observer {

   final ProductsView owner;

   ClassifyAbcAction(ProductsView panel) {
      // The owner is assigned before the no-argument super(), so it is already set while
      // DefaultAction is constructed.
      owner = panel;
      super();
   }

   @Override
   protected void init() {
      setEnabled(checkEnabled());
      owner.registerObserver(this);
      
      putValue(Action.NAME, "Clasificación ABC");
      putValue(Action.SHORT_DESCRIPTION, "Ejecutar clasificación ABC "
              + "de los productos utilizando el principio de Pareto");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/spellcheck.png"));
   }

   @Override
   protected boolean checkEnabled() {
      return owner.getAccess().canWrite();
   }

   @Override
   public void doAction(ActionEvent e) {
      owner.classify();
   }

   @Override
   public void update(Observable o, Object arg) {
      setEnabled(checkEnabled());
   }
}
