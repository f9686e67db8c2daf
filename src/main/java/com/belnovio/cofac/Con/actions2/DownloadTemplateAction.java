/*
 * Toolbar action that asks the owning PdfTemplatesPanel to download the default template into the
 * TemplateEditorPanel it was built with. The click does nothing else.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DownloadTemplateAction extends DefaultAction {
  /**
   * The editor panel is not final, unlike the owner, so the target of a download can be reassigned
   * after construction.
   */
  TemplateEditorPanel panel;
  final PdfTemplatesPanel owner;

  DownloadTemplateAction(final PdfTemplatesPanel owner, final TemplateEditorPanel panel) {
    super();
    this.owner = owner;
    this.panel = panel;
  }

  public void init() {
    putValue(NAME, "Descargar");
    putValue(SHORT_DESCRIPTION, "Descargar plantilla predeterminada Plantilla");
    putValue(
        SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
  }

  protected void doAction(final ActionEvent ev) {
    owner.downloadTemplate(panel);
  }
}
