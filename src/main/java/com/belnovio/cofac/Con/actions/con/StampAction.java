/*
 * DefaultAction that stamps the selected service order through the panel's stampCfdi. It
 * recomputes checkEnabled at init, on each Observer update from the panel, and on each
 * TABLE_ROW_SELECTION event through StampStateListener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class StampAction extends DefaultAction  implements Observer {

    final OrdenServicioPanel controller;

    StampAction(OrdenServicioPanel controller) {
        this.controller = controller;
    }

    public void init() {
        setEnabled(checkEnabled());
        controller.registerObserver(this);
        putValue(Action.NAME, "Timbrar");
        putValue(Action.SHORT_DESCRIPTION, "Realiza el timbrado de la orden de servicio seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
        controller.addListener("TABLE_ROW_SELECTION", new StampStateListener(this));
    }

    protected void doAction(ActionEvent e) {
        controller.stampCfdi();
    }

    @Override
    protected boolean checkEnabled() {
        if(controller.getCashCutState().isOpen() && controller.getTable() != null && controller.getTable().getSelectedRowCount() == 1){
            OrdenServicioDto dto = controller.getSelectedDto();
            // Enabled only when the direct ingreso id is above 0 and no XML id is set yet. For
            // example, ids 12 and 0 enable the action; ids 12 and 7 disable it, and so does a
            // direct ingreso id of 0.
            return dto.getIngresoDirectoId() > 0 && dto.getIngresoXmlId() == 0;
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
