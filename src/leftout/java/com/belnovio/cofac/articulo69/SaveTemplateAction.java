/*
 * Button action labelled Guardar that passes the TemplateModel it was built with to
 * PdfTemplates.saveTemplate when triggered.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SaveTemplateAction extends DefaultAction {
  TemplateModel template;
  final PdfTemplates owner;

  SaveTemplateAction(final PdfTemplates owner, final TemplateModel template) {
    super();
    this.owner = owner;
    this.template = template;
  }

  @Override
  public void init() {
    this.putValue("Name", "Guardar");
    this.putValue("ShortDescription", "Guardar Plantilla");
    this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
  }

  @Override
  protected void doAction(final ActionEvent event) {
    this.owner.saveTemplate(this.template);
  }
}
