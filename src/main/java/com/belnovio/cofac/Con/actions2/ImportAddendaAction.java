package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Toolbar action that asks the owning addenda panel to import an addenda definition from a text
 * file. It never checks a selection, so it stays enabled.
 */
final class ImportAddendaAction extends DefaultAction {
   /**
    * Almacena una referencia al panel que contiene la acción.
    */
   final AddendaPanel owner;

   /**
    * Constructor.
    *
    * @param owner panel al que pertenece la acción.
    */
   ImportAddendaAction(AddendaPanel owner) {
      this.owner = owner;
      super();
   }

   /**
    * {@inheritDoc}
    */
   public void init() {
      putValue(Action.NAME, "Importar");
      putValue(Action.SHORT_DESCRIPTION, "Importa la definición de una addenda desde un archivo de texto");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-up.png"));
   }

   /**
    * {@inheritDoc}
    */
   protected void doAction(ActionEvent event) {
      owner.importAddenda();
   }
}
