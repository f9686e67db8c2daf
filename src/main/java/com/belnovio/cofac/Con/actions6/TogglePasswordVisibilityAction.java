/*
 * Action that calls updateEmisorVisibility on its SatAccessPanel; it is enabled only while the
 * session is logged in and is kept current through the owner's observer notifications.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class TogglePasswordVisibilityAction extends DefaultAction implements Observer {
    final SatAccessPanel owner;

    TogglePasswordVisibilityAction(SatAccessPanel owner) {
        this.owner = owner;
    }

    protected void init() {
        // The initial state is computed before registration, and update repeats the same check on
        // each notification.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Ver/Ocultar");
        putValue(SHORT_DESCRIPTION, "Muestra u oculta las contraseñas");
        putValue(SMALL_ICON,
                ResourceUtils.getImage(
                        "com/famfamfam/silk/eye.png"));
    }

    /**
     * Unlike the other actions here, doAction is public, so code outside the class hierarchy can
     * call it directly.
     */
    public void doAction(ActionEvent o) {
        owner.updateEmisorVisibility();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().isLoggedIn();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
