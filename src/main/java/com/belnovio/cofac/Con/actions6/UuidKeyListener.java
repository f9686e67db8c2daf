/*
 * Save action for a MiscConfigPanel. It is enabled only while the panel's permissions allow
 * editing, re-checks that whenever the panel notifies its observers, and when triggered asks the
 * panel to save its settings.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Saves the miscellaneous settings of the panel.
 */
final class UuidKeyListener extends DefaultAction implements Observer {

    final MiscConfigPanel owner;

    UuidKeyListener(final MiscConfigPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        // Registering as an observer lets update re-read the permissions later, so the enabled
        // state follows permission changes after init.
        owner.registerObserver(this);
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar los cambios");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit();
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.saveSettings();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any notification, whatever its argument, re-runs the same permission check as init.
        setEnabled(checkEnabled());
    }
}
