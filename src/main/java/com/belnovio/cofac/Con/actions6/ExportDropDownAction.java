/*
 * Drop-down action that opens a menu of three export actions for a SatAccessPanel; it is enabled
 * while the session is logged in.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportDropDownAction extends ShowDropDownMenuAction implements Observer {
    final SatAccessPanel owner;

    ExportDropDownAction(SatAccessPanel owner) {
        // All three menu actions get the same owner; the super call must come first, so the owner
        // field is assigned after it.
        super(new Action[]{new ExportKeyFilesAction(owner), new ExportZipAction(owner),
                new SendByEmailAction(owner)});
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Exportar");
        putValue(SHORT_DESCRIPTION, "Exporta la FIEL");
        putValue(SMALL_ICON, ResourceUtils.getImage(
                "org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    /**
     * Only the drop-down's own enabled state is kept here; the menu actions manage their own.
     */
    protected boolean checkEnabled() {
        return owner.getSession().isLoggedIn();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

}
