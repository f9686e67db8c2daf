/*
 * Drop-down menu action whose entries are two template download actions for CFDI tickets. The
 * entries are built in the constructor and handed to the superclass before the owner field is
 * assigned. The menu button is enabled only while editing is allowed, and this is rechecked on
 * every panel notification.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DownloadTemplateMenuAction2 extends ShowDropDownMenuAction implements Observer {
    final ConfiguracionVentasPanel owner;

    DownloadTemplateMenuAction2(ConfiguracionVentasPanel owner) {
        // The entries are created per instance, so each menu gets its own pair of actions bound to
        // the same panel.
        super(new Action[] { new CfdiTemplate58Action(owner), new Ticket80CfdiAction(owner) });
        this.owner = owner;
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Descargar");
        this.putValue(Action.SHORT_DESCRIPTION, "Descargar plantilla para impresión de ticket de CFDI");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    protected boolean checkEnabled() {
        return owner.getAccessControl().canEdit();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
