package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action bound to one template name. It sets a tooltip and an icon but no NAME, so a button built
 * from it shows only the icon.
 */
final class AssignTemplateAction extends DefaultAction {
   /**
    * Almacena una referencia al panel que contiene la acción.
    */
   final PdfTemplatesPanel owner;

   /**
    * Nombre de la plantilla.
    */
   String templateName;

   /**
    * Constructor.
    *
    * @param owner        panel al que pertenece la acción.
    * @param templateName nombre de la plantilla
    */
   AssignTemplateAction(PdfTemplatesPanel owner, String templateName) {
      this.owner = owner;
      super();
      // Each instance keeps its own name, so every button assigns its own template.
      this.templateName = templateName;
   }

   /**
    * {@inheritDoc}
    */
   public void init() {
      putValue(Action.SHORT_DESCRIPTION, "Asignar plantilla");
      putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_right.png"));
   }

   /**
    * {@inheritDoc}
    */
   protected void doAction(ActionEvent event) {
      owner.assignTemplate(templateName);
   }
}
