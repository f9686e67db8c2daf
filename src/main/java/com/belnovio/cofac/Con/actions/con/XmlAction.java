/*
 * Opens the XML file of the selected ticket sale through the panel's openXml. It is enabled only
 * when the CFDI state is enabled, exactly one row is selected and that sale has an XML id above
 * zero. init sets this state, adds the action to the panel's observers and hooks a row-selection
 * listener that runs checkEnabled again.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class XmlAction extends DefaultAction implements Observer {

    final TicketSalesPanel owner;

    XmlAction(TicketSalesPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "XML");
        putValue(SHORT_DESCRIPTION, "Mostrar archivo XML");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
        owner.addListener("TABLE_ROW_SELECTION", new XmlListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.openXml();
    }

    @Override
    protected boolean checkEnabled() {
        if (!owner.getCfdiState().isEnabled()
                || owner.getTable() == null
                || owner.getTable().getSelectedRowCount() != 1) {
            return false;
        }
        // Reached only when exactly one row is selected.
        VentaDto dto = owner.getTable().getSelectedPojo();
        return dto.getIngresoXmlId() > 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
