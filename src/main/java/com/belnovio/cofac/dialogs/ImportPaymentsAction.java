/*
 * An action labelled Importar, with a spreadsheet icon and a tooltip, that hands each trigger to
 * the payments dialog's importPayments.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ImportPaymentsAction extends DefaultAction {
  final PaymentsDialog paymentsPanel;
  
  ImportPaymentsAction(PaymentsDialog dialogo) {
    this.paymentsPanel = dialogo;
  }

  protected void init() {
    // These string keys match the standard Action property names NAME, SHORT_DESCRIPTION and
    // SMALL_ICON.
    putValue("Name", "Importar");
    putValue("ShortDescription", "Realiza la importación de pagos a partir de un archivo de excel");
    putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
  }

  protected void doAction(ActionEvent actionevent) {
    paymentsPanel.importPayments();
  }
}
