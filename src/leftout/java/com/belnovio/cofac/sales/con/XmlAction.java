/*
 * Swing action that asks the panel to download the XML of the selected sale, and is available only
 * once that sale has a stored XML id. Its enabled state is set in init and re-checked on panel
 * notifications and, through XmlSelectionListener, on TABLE_ROW_SELECTION changes.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class XmlAction extends DefaultAction implements Observer {

    XmlAction(final VentaTicketPanel panel) {
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "XML");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar archivo XML");
        putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
        panel.addPropertyListener("TABLE_ROW_SELECTION",
                new XmlSelectionListener(this));
    }

    protected void doAction(ActionEvent e) {
        panel.descargarXml();
    }

    @Override
    protected boolean checkEnabled() {
        // Requires a ready panel, one selected row and an ingresoXmlId above 0. Example: id 5
        // enables it, while id 0, which is the case where StampAction is offered, keeps it
        // disabled.
        if (panel.getState().isReady() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1) {
            VentaDto venta = (VentaDto) panel.getTable().getSelectedPojo();
            return venta.getIngresoXmlId() > 0;
        } else return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    final VentaTicketPanel panel;
}
