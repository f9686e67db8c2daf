/*
 * Background job that deletes a company while a progress dialog is shown, then removes the company
 * from the view's combo box on the Swing thread and tells the view that the selection changed.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.NamedObject;

import javax.swing.DefaultComboBoxModel;

class DeleteCompanyTask implements Runnable {

  DeleteCompanyTask(EmpresasView view, ProgressDialog selectionModel, NamedObject empresa) {

    this.view = view;
    this.selectionModel = selectionModel;
    this.company = empresa;
  }

  public void run() {

    try {
      // A short pause before the work starts; an interrupt only cuts the pause short.
      Thread.sleep(500);
    } catch (InterruptedException discarding) {
    }

    try {
      //do actual work
      selectionModel.setProgressIndeterminate(true);
      selectionModel.setSubtitle("Eliminando empresa ...");
      // Runs on the calling thread. An exception here skips the combo update and propagates after
      // the finally block has hidden the progress dialog.
      view.getCompanyService().deleteEmpresa(company.getId());
      final NamedObject companyToRemove = company;
      SwingInvoker.invoke(() -> {
        // Combo events are switched off while the item is removed and the selection is cleared, so
        // those changes do not trigger selection handling. onEmpresaChanged then runs once after
        // events are switched back on.
        view.empresaCombo.setEventEnabled(false);
        DefaultComboBoxModel noModel = (DefaultComboBoxModel) view.empresaCombo.getModel();
        noModel.removeElement(companyToRemove);
        view.empresaCombo.setSelectedItem(null);
        view.empresaCombo.setEventEnabled(true);
        view.onEmpresaChanged();
      });
    } finally {
      selectionModel.hideProgress();
    }
  }

  final ProgressDialog selectionModel;
  final NamedObject company;
  final EmpresasView view;
}
