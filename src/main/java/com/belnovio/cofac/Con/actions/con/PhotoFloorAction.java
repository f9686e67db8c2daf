/*
 * Lets the user pick an image for the selected floor on the floor tables panel. It is enabled only
 * while the session is active and a floor is selected in the combo. Observer updates and the
 * "piso_selected" property listener are the two paths that refresh that check.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class PhotoFloorAction extends LicensedAction implements Observer {

    final FloorTablesPanel owner;

    public PhotoFloorAction(final FloorTablesPanel owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(SHORT_DESCRIPTION, "Seleccionar imagen para el piso");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/camera.png"));
        owner.addListener("piso_selected", new CashEnabledListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // With no selected floor, getSelectedItem() returns null and the action stays disabled.
        return owner.getSession().isActive()
                && owner.floorCombo.getSelectedItem() != null;
    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.setFloorImage();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        setEnabled(isEnabledAfterAction());
    }

}
