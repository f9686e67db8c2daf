/*
 * Notification action for CustomerAgingPanel that passes the triggering event to sendNotification.
 * It needs access, a panel that is not dirty, and the single-client radio button selected. It
 * rechecks these on observer notifications and whenever the panel's dirty or cliente property
 * changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class NotificarAction extends DefaultAction implements Observer {
    final CustomerAgingPanel owner;

    NotificarAction(CustomerAgingPanel owner) {
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        this.setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Notificar");
        putValue(Action.SHORT_DESCRIPTION, "Enviar un correo electrónico para notificar al cliente de sus cuentas vencidas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
        owner.addListener("dirty", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setEnabled(checkEnabled());
            }
        });
        // The cliente listener reevaluates the state when the chosen client changes, alongside the
        // dirty listener above.
        owner.addListener("cliente", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(ActionEvent e) {
        owner.sendNotification(e);
    }

    protected boolean checkEnabled() {
        // If singleClientRadio is not selected, the action stays disabled even with access granted
        // and a panel that is not dirty.
        return owner.getAccessControl().hasAccess() && !owner.isDirty() && owner.singleClientRadio.isSelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
