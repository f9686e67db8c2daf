/*
 * Button action labelled "Agregar" with a table-add icon; when triggered it calls addDocumento on
 * its CustomsDocumentsDialog.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddDocumentAction extends DefaultAction {

  final CustomsDocumentsDialog owner;

  AddDocumentAction(CustomsDocumentsDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
    putValue(NAME, "Agregar");
    putValue(SHORT_DESCRIPTION, "Agregar documento");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
  }

  @Override
  protected void doAction(ActionEvent e) {
    owner.addDocumento();
  }

}
