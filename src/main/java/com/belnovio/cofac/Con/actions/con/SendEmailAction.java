package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Sends the stamped invoice of the selected order by e-mail. Enabled with a company open and one
 * selected order whose invoice is stamped.
 */
final class SendEmailAction extends DefaultAction implements Observer {

    final OrdenServicioPanel controller;

    SendEmailAction(OrdenServicioPanel controller) {
        this.controller = controller;
    }

    public void init() {
        setEnabled(checkEnabled());
        controller.registerObserver(this);
        putValue(Action.NAME, "Enviar");
        putValue(Action.SHORT_DESCRIPTION, "Enviar o Reenviar el CFDI por correo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
        controller.addListener("TABLE_ROW_SELECTION", new StampEnabler(this));
    }

    protected void doAction(ActionEvent e) {
        controller.enviarCorreo();
    }

    @Override
    protected boolean checkEnabled() {
        if(controller.getSession().isActive() && controller.getTable() != null && controller.getTable().getSelectedRowCount() == 1){
            OrdenServicioDto dto = controller.getSelectedDto();
            // Only an invoice that already has its stamped XML can be sent.
            return dto.getIngresoXmlId() > 0;
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
