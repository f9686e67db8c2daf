/*
 * Drop-down action labelled "Descargar" offering the 58 mm and 80 mm templates for the cut ticket.
 * Both sub-actions act on the same ConfiguracionVentasPanel. The menu is enabled only while the
 * panel's permissions allow editing, and every Observer notification from the panel refreshes
 * that.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DownloadCorteMenuAction extends ShowDropDownMenuAction implements Observer {
    final ConfiguracionVentasPanel owner;

    DownloadCorteMenuAction(ConfiguracionVentasPanel owner) {
        // Super must run before this.owner is set, so the two entries receive the constructor
        // argument directly rather than the field.
        super(new Action[]{new Ticket58CorteAction(owner), new Template80mmAction3(owner)});
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        this.putValue("Name", "Descargar");
        this.putValue("ShortDescription", "Descargar plantilla para impresión de ticket de corte");
        this.putValue("SmallIcon", ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }


    protected boolean checkEnabled() {
        return this.owner.getPermissions().canEdit();
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(checkEnabled());
    }
}
