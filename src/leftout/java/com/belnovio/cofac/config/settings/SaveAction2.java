/*
 * Save action for the tax data panel. Its enabled state depends only on whether the persona mapper
 * is active and is recomputed on every panel observer notification. It has no selection rule, and
 * a click delegates to saveData.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class SaveAction2 extends DefaultAction implements Observer {
    final TaxDataPanel panel;

    SaveAction2(TaxDataPanel panel) {
        this.panel = panel;
    }

    @Override
    public void init() {
        // The state is set before the action registers as an observer, so it is correct even if no
        // notification ever arrives.
        this.setEnabled(checkEnabled());
        this.panel.addObserver(this);
        putValue(AbstractAction.NAME, "Guardar");
        putValue(AbstractAction.SHORT_DESCRIPTION, "Guardar los cambios");
        putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected boolean checkEnabled() {
        // No selection check is involved; saving is allowed whenever the mapper is active.
        return this.panel.getPersonaMapper().isActive();
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        this.panel.saveData();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(checkEnabled());
    }

}
