/*
 * Action behind the panel's save button, which calls SatAccessPanel.save. It is enabled only while
 * SAT is enabled for the company, and it registers as an Observer of the panel so each
 * notification re-evaluates that state.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class SaveAction3 extends DefaultAction implements Observer {
    final SatAccessPanel owner;

    SaveAction3(SatAccessPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {

        setEnabled(checkEnabled());
        // Registering here lets update follow later changes to the SAT state rather than keep only
        // the value at creation.
        owner.addObserver(this);
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar las configuraciones");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.save();
    }

    @Override
    protected boolean checkEnabled() {
        // Mirrors loadData, which also enables the form inputs only when SAT is enabled.
        return owner.getSatState().isSatEnabled();
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(checkEnabled());
    }
}
