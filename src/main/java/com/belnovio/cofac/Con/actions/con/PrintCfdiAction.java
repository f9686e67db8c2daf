package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Enabled only with permission, hasCashRegister() true and a loaded sale. It is refreshed
 * through observer updates and "actualizar" events.
 */
final class PrintCfdiAction
    extends DefaultAction implements Observer {
  PrintCfdiAction(ImportedSalesInvoiceScreen panel) {
    this.panel = panel;
    super();
  }

  public void init() {
    setEnabled(checkEnabled());
    panel.registerObserver(this);
    putValue(Action.NAME,
             "Imprimir");
    putValue(Action.SHORT_DESCRIPTION,
             "Imprimir CFDI");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    panel.addListener("actualizar",
                      new CheckEnabledListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    return panel.getSession().hasPermission() && panel.hasCashRegister() &&
        panel.getSale() != null;
  }

  protected void doAction(ActionEvent e) {
    // Holding Ctrl passes true as invoiceSale's argument. The mask test only needs the Ctrl
    // bit, so other held modifiers don't matter.
    panel.invoiceSale((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
  }
  final ImportedSalesInvoiceScreen panel;

  @Override
  public void update(Observable o,
                     Object arg) {
    setEnabled(checkEnabled());
  }
}
