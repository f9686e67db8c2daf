/*
 * An action that asks the panel to email the CFDI files to the customer. It is enabled for a
 * single selected sale whose getIngresoXmlId() is above zero. It checks this again both on
 * observer notifications from the panel and on table-row-selection events through
 * SendEmailSelectionListener.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SendEmailAction2 extends DefaultAction implements Observer {

    final TicketSalesPanel view;
    
    SendEmailAction2(TicketSalesPanel view) {
        this.view = view;
    }
    
    @Override
    public void init() {
        setEnabled(checkEnabled());
        view.registerObserver(this);
        putValue(NAME, "Enviar");
        putValue(SHORT_DESCRIPTION, "Enviar los archivos al correo electrónico del cliente");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
        view.addListener("TABLE_ROW_SELECTION", new SendEmailSelectionListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        view.sendCfdiByEmail();
    }
    
    @Override
    protected boolean checkEnabled() {
        if (!view.getAppContext().isEnabled() || view.getTable() == null
                || (view.getTable().getSelectedRowCount() != 1)) {
            return false;
        }
        // The row comes from the table's getSelectedPojo, which is only reached once exactly one
        // row is known to be selected.
        VentaDto dto = view.getTable().getSelectedPojo();
        // An id of 0, for example, leaves sending disabled.
        return dto.getIngresoXmlId() > 0;
    }    

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
