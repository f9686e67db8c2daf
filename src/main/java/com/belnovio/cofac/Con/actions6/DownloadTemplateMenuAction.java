/*
 * Drop-down button whose menu is built from two template actions, each given the same
 * ConfiguracionVentasPanel owner. The button is enabled only while the controller can edit,
 * re-checked on every observer notification from the owner.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DownloadTemplateMenuAction extends ShowDropDownMenuAction implements Observer {

    final ConfiguracionVentasPanel owner;

    DownloadTemplateMenuAction(final ConfiguracionVentasPanel owner) {
        // The menu actions are created before the owner field is set, and are built from the
        // constructor argument directly.
        super(new Action[]{new Template58mmAction(owner), new Template80mmAction(owner)});
        this.owner = owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Descargar");
        putValue(SHORT_DESCRIPTION, "Descargar plantilla para impresión de ticket de comanda");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
    }

    @Override
    protected boolean checkEnabled() {
        // No selection is involved; the edit permission alone decides.
        return owner.getController().canEdit();
    }

    @Override
    public void update(Observable o, Object o1) {
        setEnabled(checkEnabled());
    }

}
