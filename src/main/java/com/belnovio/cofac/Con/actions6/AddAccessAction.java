/*
 * Toolbar action that calls addAccess on its SatAccessPanel. It is enabled only while the panel's
 * permissions allow editing, and it rechecks that each time the panel calls update on it as an
 * Observer.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

class AddAccessAction
        extends DefaultAction
        implements Observer {

    final SatAccessPanel owner;

    AddAccessAction(SatAccessPanel satAccessPanel1) {
        this.owner = satAccessPanel1;
    }

    /**
     * The enabled state is set before registering, so the action starts in the right state even if
     * no notification ever arrives. Later permission changes reach it only through update.
     */
    protected void init() {
        setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue("Name", "Agregar");
        this.putValue("ShortDescription", "Agregar nuevo acceso");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    public void doAction(ActionEvent actionEvent) {
        this.owner.addAccess();
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getPermissions().canEdit();
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(this.checkEnabled());
    }
}
