/*
 * Action that edits the selected subproduct row of the owning ProductForm's package table. It
 * starts disabled and listens to that table's selection so it turns on only while a single row is
 * picked.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EditSubproductoAction extends DefaultAction {

  final ProductForm owner;

  EditSubproductoAction(ProductForm form) {
    // owner must be set before the superclass constructor runs init()
    this.owner = form;
    super();
  }

  public void init() {
    this.putValue(Action.NAME, "Modificar");
    this.putValue(Action.SHORT_DESCRIPTION, "Modificar el subproducto seleccionado");
    this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));

    this.setEnabled(false);
    // Events with getValueIsAdjusting set are skipped, so the state is recomputed once after a
    // drag or shift-click settles.
    this.owner.packageTable.getSelectionModel().addListSelectionListener(e -> {
      if ( ! e.getValueIsAdjusting()) this.setEnabled(checkEnabled());
    });
  }

  @Override
  protected boolean checkEnabled() {
    // Two or more selected rows disable it as well as none, since editing works on one item.
    return owner.packageTable.getSelectedRowCount() == 1;
  }

  protected void doAction(ActionEvent e) {
    this.owner.editPackageItem();
  }
}
