/*
 * Toolbar action labelled "Guardar" that asks its SatAccessPanel to save settings. It is enabled
 * only while the panel's permissions allow editing, and it rechecks that on each Observer
 * notification from the panel.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SaveSettingsAction
        extends DefaultAction
        implements Observer {

    final SatAccessPanel owner;

    SaveSettingsAction(SatAccessPanel p) {
        this.owner = p;
    }

    /**
     * The state is set before registering, so the button is correct from the start. After that,
     * only update changes it.
     */
    public void init() {
        setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue("Name", "Guardar");
        this.putValue("ShortDescription", "Guardar las configuraciones");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    /**
     * Saving is handled entirely by the owner; no permission check is repeated here beyond the
     * enabled state.
     */
    protected void doAction(ActionEvent actionevent) {
        this.owner.saveSettings();
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getPermissions().canEdit();
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(checkEnabled());
    }
}
