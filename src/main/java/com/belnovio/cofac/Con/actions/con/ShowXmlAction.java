/*
 * DefaultAction, not a licensed one, that shows the XML of the selected service order through
 * OrdenServicioPanel. checkEnabled runs at init, on every Observer update from the panel, and on
 * every TABLE_ROW_SELECTION event via ShowXmlStateListener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ShowXmlAction extends DefaultAction implements Observer {

    final OrdenServicioPanel controller;

    ShowXmlAction(OrdenServicioPanel controller) {
        this.controller = controller;
    }

    public void init() {
        setEnabled(checkEnabled());
        controller.registerObserver(this);
        putValue(Action.NAME, "XML");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar archivo XML");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
        controller.addListener("TABLE_ROW_SELECTION", new ShowXmlStateListener(this));
    }

    protected void doAction(ActionEvent e) {
        controller.showXml();
    }

    @Override
    protected boolean checkEnabled() {
        // The dto is fetched only after the check confirms an open cash cut and exactly one
        // selected row. It then counts as having XML when getIngresoXmlId is above 0: an id of 5
        // enables the action, while 0 or a negative id disables it.
        if(controller.getCashCutState().isOpen() && controller.getTable() != null && controller.getTable().getSelectedRowCount() == 1){
            OrdenServicioDto dto = controller.getSelectedDto();
            return dto.getIngresoXmlId() > 0;
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
