/*
 * Action that reloads the folio list of its ImpuestosFoliosPanel; it is enabled only while the
 * session is logged in and the owner's check box is selected.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class RefreshFoliosAction extends DefaultAction implements Observer {

    final ImpuestosFoliosPanel owner;

    RefreshFoliosAction(ImpuestosFoliosPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Actualizar");
        putValue(SHORT_DESCRIPTION, "Actualizar listado de folios");
        putValue(SMALL_ICON, ResourceUtils.getImage(
                "com/famfamfam/silk/arrow_refresh.png"));
        // checkEnabled reads the check box, which session notifications do not cover, so a
        // listener is hooked to the genera_cfdi property; its class differs from the one
        // AddFolioRangeAction uses.
        owner.addListener("genera_cfdi", new EnabledOnPropertyChange(this));
    }

    protected void doAction(ActionEvent e) {
        owner.reloadFolios();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().isLoggedIn()
                && owner.isCheckBoxSelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
