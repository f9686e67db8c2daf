/*
 * Implements the quoter catalog's signature-removal action, which calls the owner's
 * removeSignature. Its enabled state is rechecked in three cases: when init first runs, when the
 * owner notifies it as an observer, and when a table selection change settles.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class RemoveSignatureAction extends DefaultAction implements Observer {
  final CotizadorCatalog owner;

  RemoveSignatureAction(CotizadorCatalog owner) {
    this.owner = owner;
  }

  protected void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(NAME, "Quitar Firma");
    putValue(SHORT_DESCRIPTION, "Quitar la firma del cotizador");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/medal_gold_delete.png"));

    // Ignores events while the value is still adjusting, so the check runs once per finished
    // selection change rather than on each drag step.
    owner.getTable().getSelectionModel().addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting()) setEnabled(checkEnabled());
    });
  }

  @Override
  protected boolean checkEnabled() {
    // && short-circuits, so getSelectedDto is read only when exactly one row is selected. If no
    // row or several rows are selected, getFirmaId is never called.
    return owner.getAccessService().isAccessAllowed() && owner.getTable().getSelectedRowCount() == 1
        && owner.getSelectedDto().getFirmaId() > 0;
  }

  protected void doAction(ActionEvent e) {
    owner.removeSignature();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
