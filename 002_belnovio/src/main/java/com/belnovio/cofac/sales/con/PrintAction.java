package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Prints the selected service order. It is enabled only with permission and exactly one selected
 * row.
 */
public final class PrintAction extends BaseAction implements Observer {

  final ServiceOrderPanel owner;

  PrintAction(ServiceOrderPanel owner) {
    super(owner.getActionContext().getResources());
    this.owner = owner;
  }

  @Override
  public void initialize() {
    setEnabled(isActionEnabled());
    owner.registerAction(this);
    putValue(Action.NAME, "Imprimir");
    putValue(Action.SHORT_DESCRIPTION, "Imprime la orden de servicio seleccionada");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    // Enablement is re-evaluated on every table row selection change.
    owner.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener(this));
  }

  @Override
  protected void performAction(ActionEvent e) {
    // CTRL held
    final boolean modifierKeyActive =
        (e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
    owner.printOrView(modifierKeyActive);
  }

  @Override
  protected boolean isActionEnabled() {
    return owner.getPermissions().isGranted()
        && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1;
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(isActionEnabled());
  }
}
