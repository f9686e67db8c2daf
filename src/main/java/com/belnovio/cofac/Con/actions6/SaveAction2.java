/*
 * A Swing action for a ConfiguracionImssPanel that is labelled Guardar with a disk icon and runs
 * the panel's saveClaseSubdelegacion. Its enabled flag tracks whether the panel's context is
 * editable and a registro is selected.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Saves through saveClaseSubdelegacion.
 */
final class SaveAction2 extends DefaultAction implements Observer{

    final ConfiguracionImssPanel owner;

    SaveAction2(ConfiguracionImssPanel owner){
        super();
        this.owner  =  owner;
    }

    @Override
    public void init() {
        // Computed before any listener is registered, so the action starts in the right state
        // before the first notification.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Guardar");
        putValue(SHORT_DESCRIPTION, "Guardar la clase de riesgo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
        // The lambda ignores the event's old and new values and rereads the selected registro from
        // the owner through checkEnabled.
        owner.addListener("rp_selected",
                evt -> setEnabled(checkEnabled()));
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.saveClaseSubdelegacion();
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled only when the context is editable and owner.getSelectedRegistro() is non-null.
        // This is rechecked on observer updates and on "rp_selected" changes.
        return owner.getContext().isEditable() && owner.getSelectedRegistro() != null;
    }

    @Override
    public void update(Observable observable, Object o) {
        setEnabled(checkEnabled());
    }
}
