/*
 * Action whose click asks the PDF templates panel to add a template.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Creates a new PDF template through the owning panel.
 */
final class AddTemplateAction extends DefaultAction {
   /**
    * Almacena una referencia al panel que contiene la acción.
    */
   final PdfTemplatesPanel owner;

   AddTemplateAction(PdfTemplatesPanel owner) {
      this.owner = owner;
      super();
   }

   @Override
   protected void init() {
      // Only the name, tooltip and icon are set. No enabled check is made, so the action keeps
      // whatever state the superclass gives it.
      putValue(Action.NAME, "Nueva Plantilla");
      putValue(Action.SHORT_DESCRIPTION, "Agregar una nueva plantilla PDF");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
   }

   @Override
   protected void doAction(ActionEvent e) {
      // Control passes wholly to the panel, which handles the dialog and saving.
      owner.addTemplate();
   }
}
