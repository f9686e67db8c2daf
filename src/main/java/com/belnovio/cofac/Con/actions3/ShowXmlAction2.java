/*
 * Action that opens the XML file of the record selected in the owning view. It is enabled only
 * with an active session and exactly one selected row whose XML id is positive, and a listener on
 * TABLE_ROW_SELECTION recomputes this.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ShowXmlAction2 extends DefaultAction {
  final RetencionPagoRecibidaView owner;

  ShowXmlAction2(final RetencionPagoRecibidaView _owner) {
    super();
    owner = _owner;
  }

  @Override
  public void init() {
    setEnabled(checkEnabled());
    putValue(Action.NAME, "XML");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar archivo XML");
    putValue(Action.SMALL_ICON,
        ResourceUtils.getImage(
            "com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
    owner.addListener("TABLE_ROW_SELECTION",
        new ActionEnabledListener3(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Exactly one row is required because only the single selected pojo is read; with no rows or
    // several rows the action stays disabled.
    if (owner.getSession().isActive()
        && owner.getTable() != null
        && owner.getTable().getSelectedRowCount() == 1) {
      // An xmlId of 0 or below also leaves the action disabled.
      return (owner.getTable().getSelectedPojo()).getXmlId() > 0;
    }
    return false;
  }

  @Override
  protected void doAction(final ActionEvent evt) {
    owner.openXml();
  }
}
