/*
 * Action that makes its ImpuestosFoliosPanel add a folio range; it is enabled only when the
 * session is logged in and the owner's check box is selected.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AddFolioRangeAction extends DefaultAction implements Observer {

    final ImpuestosFoliosPanel owner;

    AddFolioRangeAction(ImpuestosFoliosPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar nuevo rango de folios");
        putValue(SMALL_ICON, ResourceUtils.getImage(
                "com/famfamfam/silk/table_add.png"));
        // checkEnabled also reads the owner's check box, which the session observer does not
        // follow, so a listener is attached under the genera_cfdi property key as well.
        owner.addListener("genera_cfdi", new EnabledOnPropertyChangeAlt(this));
    }

    protected void doAction(ActionEvent e) {
        owner.addFolioRange();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().isLoggedIn() && owner.isCheckBoxSelected();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
