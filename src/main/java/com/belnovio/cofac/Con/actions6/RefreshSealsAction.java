/*
 * Action that asks CertificatesPanel to reload its certificate list through reloadCertificates. It
 * is enabled only for users with edit permission, and it checks that again whenever the owner
 * notifies its observers.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class RefreshSealsAction extends DefaultAction implements Observer {

    //~ Instance fields --------------------------------------------------------

    final CertificatesPanel owner;

    //~ Constructors -----------------------------------------------------------

    RefreshSealsAction(CertificatesPanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    protected void init() {
        // The enabled state is computed here and afterwards only through update, since this action
        // attaches no selection or property listener.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Actualizar");
        putValue(Action.SHORT_DESCRIPTION, "Actualizar listado de sellos");
        putValue(Action.SMALL_ICON,
                ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit();
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.reloadCertificates();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
