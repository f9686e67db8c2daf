/*
 * Action that asks CertificatesPanel to open the certificate file for the table selection through
 * openCertificateFile. It is enabled for users who may edit when exactly one table row is
 * selected, and it re-evaluates on owner notifications. A SelectionToggleListener built with this
 * action is attached to the table's selection model.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SelectionEnableAction extends DefaultAction implements Observer {

    //~ Instance fields --------------------------------------------------------

    final CertificatesPanel owner;

    //~ Constructors -----------------------------------------------------------

    SelectionEnableAction(CertificatesPanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Certificado");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar certificado");
        putValue(Action.SMALL_ICON,
                ResourceUtils.getImage(
                        "org/freedesktop/tango/16x16/mimetypes/application-certificate.png"));
        // owner.table must already be built when init runs, because its selection model is read
        // here.
        owner.table.getSelectionModel().addListSelectionListener(
                new SelectionToggleListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.openCertificateFile();
    }

    /**
     * With zero or several rows selected the result is false, even for users who may edit.
     */
    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit()
               && owner.table.getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
