/*
 * Public-key button for the certificates panel. It is enabled only while the persona mapper is
 * active and exactly one certificate row is selected. Its state is rechecked on panel observer
 * notifications and, through PublicKeyEnabler, on settled selection changes. A click calls
 * showPublicKey, which reads the selected row.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class PublicKeyAction extends DefaultAction implements Observer {

    final CertificadosPanel panel;

    PublicKeyAction(CertificadosPanel panel) {
        this.panel = panel;
    }

    @Override
    public void init() {
        // The state is computed before the observer and selection hooks are attached, so the
        // button starts out correct.
        this.setEnabled(checkEnabled());
        this.panel.addObserver(this);
        putValue(AbstractAction.NAME, "Llave Pública");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Mostrar la llave pública del certificado");
        putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/key.png"));
        panel.certificatesTable.getSelectionModel().addListSelectionListener(new PublicKeyEnabler(this));
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        this.panel.showPublicKey();
    }

    @Override
    protected boolean checkEnabled() {
        // A single selected row is required because showPublicKey reads one selected pojo; zero or
        // several rows keep the button disabled.
        return this.panel.getPersonaMapper().isActive() && this.panel.certificatesTable.getSelectedRowCount() == 1;
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(checkEnabled());
    }
}
