/*
 * Drop-down menu action whose entries are three template download actions for sales tickets. They
 * are created in the constructor and passed to the superclass. The button itself is enabled only
 * while the panel allows editing, rechecked on each observer notification; the entries carry no
 * enablement logic here.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DownloadTicketTemplateMenuAction extends ShowDropDownMenuAction implements Observer {
    final ConfiguracionVentasPanel owner;

    DownloadTicketTemplateMenuAction(ConfiguracionVentasPanel owner) {
        // Array order sets the order in which the entries appear in the drop-down.
        super(new Action[] { new Template58Action(owner), new Ticket80mmAction(owner),new TemplateLetterAction(owner) });
        this.owner = owner;
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Descargar");
        this.putValue(Action.SHORT_DESCRIPTION, "Descargar plantilla para impresión de ticket de venta");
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
