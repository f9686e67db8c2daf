/*
 * Swing action that asks the panel to stamp the selected sale again when it has an ingreso but no
 * stored XML, via timbrarVentaExistente. It shares the enable-refresh wiring of the other ticket
 * actions: init sets the state, then the panel Observer and a StampSelectionListener re-check it.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class StampAction extends DefaultAction implements Observer {

    StampAction(final VentaTicketPanel panel) {
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.addObserver(this);
        putValue(Action.NAME, "Timbrar");
        putValue(Action.SHORT_DESCRIPTION,
                "Realiza el timbrado de la venta seleccionada si por algun error no se pudo realizar");
        putValue(Action.SMALL_ICON, ResourceUtils
                .getImage("com/famfamfam/silk/award_star_gold_1.png"));
        panel.addPropertyListener("TABLE_ROW_SELECTION",
                new StampSelectionListener(this));
    }

    protected void doAction(ActionEvent e) {
        panel.timbrarVentaExistente();
    }

    @Override
    protected boolean checkEnabled() {
        // Beyond the single-row rule, the sale needs an ingreso id above 0 and an ingresoXmlId of
        // exactly 0. Example: ingresoId 12 with ingresoXmlId 0 enables it, while ingresoXmlId 7
        // disables it.
        if (panel.getState().isReady() && panel.getTable() != null && panel.getTable().getSelectedRowCount() == 1) {
            VentaDto venta = (VentaDto) panel.getTable().getSelectedPojo();
            return venta.getIngresoId() > 0 && venta.getIngresoXmlId() == 0;
        } else return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

    final VentaTicketPanel panel;
}
