/*
 * Drop-down action labelled "Descargar" that offers two template downloads for payment receipt
 * tickets, the 58 mm and the 80 mm entries. Both entries share this action's
 * ConfiguracionVentasPanel. The menu is enabled only while the panel grants edit permission, and
 * it is refreshed on each panel notification.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DownloadCobroMenuAction extends ShowDropDownMenuAction
        implements Observer {
    final ConfiguracionVentasPanel owner;

    DownloadCobroMenuAction(ConfiguracionVentasPanel owner) {
        // The sub-actions are built from the constructor argument before the field is assigned,
        // because super must run first. Both point at the same panel as the menu.
        super(new Action[]{new Ticket58CobroAction(owner), new Template80mmAction2(owner)});
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        this.putValue("Name", "Descargar");
        this.putValue("ShortDescription", "Descargar plantilla para impresión de ticket de cobro de abono");
        this.putValue("SmallIcon", ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit();
    }

    @Override
    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
