/*
 * Action labeled "Clonar" that asks the owner panel to clone the addenda chosen in its combo,
 * enabled only while that combo has a selection.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CloneAddendaAction extends DefaultAction {
   /**
    * Almacena una referencia al panel que contiene la acción.
    */
   final AddendaPanel owner;

   /**
    * Constructor.
    *
    * @param owner panel al que pertenece la acción.
    */
   CloneAddendaAction(AddendaPanel owner) {
      // owner is set before super() so it is already available if the superclass constructor runs
      // init(), which reads owner.addendaCombo.
      this.owner = owner;
      super();
   }

   /**
    * {@inheritDoc}
    */
   public void init() {
      setEnabled(checkEnabled());
      putValue(Action.NAME, "Clonar");
      putValue(Action.SHORT_DESCRIPTION, "Clona");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_relationship.png"));
      // Recomputes the enabled state on every combo action event, so clearing the selection
      // disables the action.
      owner.addendaCombo.addActionListener(event -> setEnabled(checkEnabled()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected boolean checkEnabled() {
      return owner.addendaCombo.getSelectedItem() != null;
   }

   /**
    * {@inheritDoc}
    */
   protected void doAction(ActionEvent event) {
      owner.cloneAddenda();
   }
}
