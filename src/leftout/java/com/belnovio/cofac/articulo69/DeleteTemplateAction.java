/*
 * Action bound to one template: the TemplateModel given at construction is handed to the owning
 * PdfTemplates' deleteTemplate when the action fires.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteTemplateAction extends DefaultAction {

  /**
   * Not final, so deleteTemplate receives whichever template this field holds at the moment the
   * action fires.
   */
  TemplateModel template;
  final PdfTemplates owner;

  DeleteTemplateAction(PdfTemplates owner, TemplateModel template) {
    this.owner = owner;
    this.template = template;
  }

  @Override
  public void init() {
    putValue(Action.NAME, "Eliminar");
    putValue(Action.SHORT_DESCRIPTION, "Eliminar la plantilla");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_delete.png"));
  }

  @Override
  protected void doAction(ActionEvent ae) {
    owner.deleteTemplate(template);
  }

}
