/*
 * A product-catalog action that starts the owner's Excel import. init sets the enabled state from
 * the owner's access service and registers with the owner as an observer, so each update rechecks
 * access. It also sets the name, tooltip and icon. doAction hands off to importFromExcel.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ImportAction extends DefaultAction implements Observer {
  final ProductoCatalogo owner;

  ImportAction(ProductoCatalogo owner) {
    this.owner = owner;
  }

  protected void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(NAME, "Importar");
    putValue(SHORT_DESCRIPTION, "Realiza la importación de productos a partir de un archivo de excel");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
  }

  @Override
  protected boolean checkEnabled() {
    return owner.getAccessService().isAccessAllowed();
  }

  protected void doAction(ActionEvent e) {
    owner.importFromExcel();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
