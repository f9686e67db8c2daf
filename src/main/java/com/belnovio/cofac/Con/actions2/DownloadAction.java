/*
 * Action that starts downloading CFDI packages for the rows selected in the owning
 * DescargaSatPanel, enabled only while the current selection allows it.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class DownloadAction extends DefaultAction {

  final DescargaSatPanel owner;

  DownloadAction(DescargaSatPanel owner) {
    this.owner = owner;
  }

  @Override
  protected void init() {
    this.setEnabled(checkEnabled());
    putValue(Action.NAME, "Descargar");
    putValue(
        Action.SHORT_DESCRIPTION,
        "Realiza la descarga de los CFDIs una vez que la solicitud fué aceptada/aprobada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_lightning.png"));
    owner
        .getTable()
        .getSelectionModel()
        .addListSelectionListener(
            (e) -> {
              // Waiting for the final selection event avoids recomputing enablement on every
              // intermediate change while the user drags.
              if (!e.getValueIsAdjusting()) {
                this.setEnabled(checkEnabled());
              }
            });
  }

  @Override
  protected boolean checkEnabled() {
    boolean enabled = false;
    if (owner.getTable().getSelectedRowCount() > 0) {
      // Enabled only when at least one row is selected and none of the selected pojos has a
      // fechaDescarga; for example, two rows with one already downloaded give a count of 1, so the
      // action stays disabled.
      enabled = owner.getSelectedPojos().stream().filter(s -> s.getFechaDescarga() != null).count() == 0;
    }
    return enabled;
  }

  @Override
  protected void doAction(ActionEvent e) {
    owner.downloadPackages();
  }
}
