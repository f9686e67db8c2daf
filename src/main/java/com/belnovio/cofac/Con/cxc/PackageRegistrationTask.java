/*
 * Registers a stamp package by its code and shows the progress messages in a text dialog. On
 * success it appends the package to the owner's combo, selects it and updates the purchased and
 * available counters. Whether it succeeds or fails, it always re-enables closing the dialog.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.global.support.PaqueteDtoSupport;
import com.belnovio.cofac.util2.CatalogConstants;

class PackageRegistrationTask implements Runnable {

  final TextAreaDialog view;
  final String packageCode;
  final StampsPanel owner;

  PackageRegistrationTask(StampsPanel owner, TextAreaDialog view, String packageCode) {
    this.owner = owner;
    this.view = view;
    this.packageCode = packageCode;
  }

  @Override
  public void run() {
    try {
      // A half-second pause comes before the work; an interrupt only prints a trace and
      // registration still goes ahead.
      Thread.sleep(500);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    try {
      view.onMessage("Registrando paquete...");
      final PaqueteDtoSupport support = owner.getAppService().registerPackage(packageCode);
      owner.packageCombo.addItem(support);
      owner.packageCombo.setSelectedIndex(owner.packageCombo.getItemCount() - 1);
      // Purchased 100 plus a 50-stamp package gives 150; with 30 consumed, available becomes 120.
      // Non-numeric field text throws and is reported below.
      final int total = Integer.parseInt(owner.purchasedField.getText()) + support.getTimbres();
      final int consumed = Integer.parseInt(owner.consumedField.getText());
      owner.purchasedField.setText(Integer.toString(total));
      owner.availableField.setText(Integer.toString(total - consumed));
      view.onMessage("El paquete de timbres ha sido registrado");
    } catch (Exception ex) {
      view.onMessage(CatalogConstants.errorMessage(ex));
    } finally {
      // Runs after both success and failure, so the dialog can always be closed.
      view.enableClose();
    }
  }
}
