/*
 * Sends the selected quotation by email through the panel. It is enabled only while the session is
 * active and exactly one row is selected, and it is re-checked on the panel's observer
 * notifications and on TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SendEmailAction extends DefaultAction implements Observer {

    final QuotationPanel owner;

    SendEmailAction(QuotationPanel x) {
        this.owner = x;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);

        putValue(NAME, "Enviar");
        putValue(SHORT_DESCRIPTION, "Enviar la cotizaci\u00f3n por correo electr\u00f3nico");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));

        owner.addListener("TABLE_ROW_SELECTION", new SelectionRefreshListenerD(this));
    }

    protected void doAction(ActionEvent e) {
        owner.sendEmail();
    }

    @Override
    protected boolean checkEnabled() {
        // Exactly one row is required, so selecting two quotations disables sending even with an
        // active session.
        return owner.getSession().isActive()
            && owner.getTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
