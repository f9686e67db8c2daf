/*
 * A drop-down action that creates a CFDI for the selected sales of a TicketSalesPanel, offering a
 * product breakdown and a consumption breakdown as menu entries. Its enabled state comes from
 * checkEnabled(). That check is recomputed when the action is initialised, on every observer
 * notification from the panel, and on the panel's TABLE_ROW_SELECTION events through
 * RowSelectionListener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CfdiToClientAction
    extends ShowDropDownMenuAction
    implements Observer {

  final TicketSalesPanel owner;

  /**
   * The two sub-actions become the drop-down entries; they are built from the constructor
   * argument, since the owner field is only assigned afterwards.
   */
  CfdiToClientAction(final TicketSalesPanel owner) {
    super(new Action[] {
        new ProductBreakdownAction(owner),
        new ConsumptionBreakdownAction(owner)
    });

    this.owner = owner;
  }

  @Override
  public void init() {
    // The initial state is computed before any listener is attached, so it reflects the selection
    // already present.
    setEnabled(checkEnabled());

    owner.registerObserver(this);

    putValue(Action.NAME, "CFDI a Cliente");
    putValue(Action.SHORT_DESCRIPTION, "Realiza un CFDI de la venta seleccionada a un cliente en específico");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_suit.png"));

    owner.addListener("TABLE_ROW_SELECTION", new RowSelectionListener(this));
  }

  @Override
  public void doAction(ActionEvent e) {
    // The menu is shown only when hasProductoFilter() is true. Otherwise the CFDI is created
    // at once with the product breakdown.
    if (owner.hasProductoFilter()) {
      super.doAction(e);
    } else {
      owner.stampSales(false);
    }
  }

  /**
   * Each condition short-circuits to false. The action is disabled without edit permission,
   * without a table or with an empty selection, or if any selected sale has a positive ingresoId.
   * For example, with three sales selected where one has ingresoId 12, the action is disabled,
   * while ingresoId 0 on all three enables it.
   */
  protected boolean checkEnabled() {
    if (!owner.getPermissions().canEdit())
    return false;

    if (owner.getTable() == null || owner.getTable().getSelectedRowCount() == 0)
      return false;

    // sales that already have an income record cannot be invoiced again
    for (final VentaDto v : (List<VentaDto>) (List) owner.getTable().getSelectedPojos()) {
      if (v.getIngresoId() > 0)
        return false;
    }

    return true;
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
