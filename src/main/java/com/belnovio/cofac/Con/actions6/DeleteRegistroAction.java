/*
 * Action that deletes the employer registration selected in a ConfiguracionImssPanel. It is
 * enabled only while the user may edit and the owner reports a selected registration. It
 * re-evaluates that state from two sources: observer notifications from the owner and the owner's
 * rp_selected property events.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DeleteRegistroAction extends DefaultAction implements Observer {

    //~ Instance fields --------------------------------------------------------

    final ConfiguracionImssPanel owner;

    //~ Constructors -----------------------------------------------------------

    /**
     * Crea una instancia de esta acción para configuración del IMSS.
     *
     *
     * @param  owner in ConfiguracionImssPanel
     */
    DeleteRegistroAction(ConfiguracionImssPanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION,
                "Eliminar el registro patronal "
                + "seleccionado");
        putValue(Action.SMALL_ICON,
                ResourceUtils.getImage(
                        "com/famfamfam/silk/application_form_delete.png"));
        // The lambda ignores the event's content, so any rp_selected change simply reruns
        // checkEnabled.
        owner.addListener("rp_selected", evt -> setEnabled(checkEnabled()));
    }

    /**
     * A null from getSelectedRegistro disables the action even for users who may edit.
     */
    @Override
    protected boolean checkEnabled() {
        return owner.getPermissions().canEdit()
               && owner.getSelectedRegistro() != null;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The deletion runs in the owner; this action keeps no selection state of its own.
        owner.deleteRegistro();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
