/*
 * Action on a CfdiDuplicatesPanel that starts the panel's Excel import. It observes the panel and
 * is enabled only while the session is editable, re-checked on each update.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class CargarExcelAction extends BaseAction implements Observer {
  final CfdiDuplicatesPanel owner;

  CargarExcelAction(CfdiDuplicatesPanel _panel) {
    // The owner is set before super(...), so it is available if the superclass constructor calls
    // initAction or isEnabledNow.
    this.owner = _panel;
    super(_panel.getContext().getPermissions());
  }

  @Override
  public void initAction() {
    setEnabled(isEnabledNow());
    owner.registerObserver(this);
    putValue(NAME, "Cargar");
    putValue(SHORT_DESCRIPTION,
        "Cargar el archivo de excel con CFDI's timbrados en otro sistema de nómina");
    putValue("SmallIcon",
        ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
  }

  @Override
  protected void doAction(ActionEvent e) {
    owner.importExcel();
  }

  @Override
  protected boolean isEnabledNow() {
    return owner.getSession().isEditable();
  }

  @Override
  public void update(Observable o, Object a) {
    setEnabled(isEnabledNow());
  }
}
