/*
 * Licensed toolbar action that calls FloorTablesPanel.addFloor. initialize sets its enabled state
 * and registers the action as an observer of the panel, so each notification recomputes that
 * state. Only a tooltip and an icon are set, not a name.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Action that adds a floor. It is enabled only while a company is open.
 */
public class AddFloorAction extends LicensedAction implements Observer {

    final FloorTablesPanel owner;

    public AddFloorAction(final FloorTablesPanel owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(SHORT_DESCRIPTION, "Agregar piso");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Depends only on the session and not on a selected floor, so a first floor can be added
        // to an empty catalogue.
        return owner.getSession().isActive();
    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.addFloor();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
