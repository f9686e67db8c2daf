/*
 * Action labeled "Eliminar Elemento" that asks the owner panel to remove the selected addenda tree
 * element, enabled only for one selected node outside the tree's first row.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteElementAction extends DefaultAction {
   /**
    * Almacena una referencia al panel que contiene la acción.
    */
   final AddendaPanel owner;

   /**
    * Constructor.
    *
    * @param owner panel al que pertenece la acción.
    */
   DeleteElementAction(AddendaPanel owner) {
      this.owner = owner;
      super();
   }

   /**
    * {@inheritDoc}
    */
   public void init() {
      setEnabled(checkEnabled());
      putValue(Action.NAME, "Eliminar Elemento");
      putValue(Action.SHORT_DESCRIPTION, "Eliminar el elemento seleccionado (y todos sus elementos hijo)");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout_delete.png"));
      // Both listeners recompute the state, because either a new combo choice or a new tree
      // selection can change it.
      owner.addendaCombo.addActionListener(event -> setEnabled(checkEnabled()));
      owner.addendaTree.addTreeSelectionListener(event -> setEnabled(checkEnabled()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean checkEnabled() {
      // Example: with an addenda chosen and only the node at row 3 selected the action is enabled;
      // selecting row 0, selecting two nodes or having no addenda chosen disables it.
      return owner.addendaCombo.getSelectedItem() != null && owner.addendaTree.getSelectionCount() == 1
            && !owner.addendaTree.isRowSelected(0);
   }

   /**
    * {@inheritDoc}
    */
   protected void doAction(ActionEvent event) {
      owner.removeElement();
   }
}
