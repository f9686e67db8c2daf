/*
 * Delegates to the CertificatesPanel owner's addCertificate when fired. The action is enabled only
 * while the owner's session has a company selected. init computes that state once and registers
 * the action with the owner as an Observer, and every update call after that recomputes it from
 * checkEnabled.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para agregar nuevos certificados del SAT desde el panel {@link CertificatesPanel}.
*/
final class AddSatCertificateAction extends DefaultAction implements Observer {
    final CertificatesPanel owner;
    AddSatCertificateAction(CertificatesPanel owner) {
        this.owner = owner;
    }
    @Override
    public void init() {
        // The state is evaluated before observing begins, so the action starts out right instead
        // of waiting for the owner's first notification.
        super.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        super.putValue(Action.NAME, "Agregar");
        super.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo Certificado del SAT");
        super.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_add.png"));
    }
    @Override
    protected void doAction(ActionEvent e) {
        this.owner.addCertificate();
    }
    @Override
    protected boolean checkEnabled() {
        return this.owner.getSession().isCompanySelected();
    }
    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
