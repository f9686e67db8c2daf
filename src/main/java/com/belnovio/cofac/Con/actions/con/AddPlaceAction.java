/*
 * Licensed toolbar action that calls FloorTablesPanel.addTable, which opens the place dialog for
 * the current floor. The enabled state is recomputed from two sources: observer notifications from
 * the panel, and the panel's "piso_selected" event, which loadFloor fires on every redraw.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Adds a place to the selected floor. It is enabled only while a company is open and a floor is
 * chosen.
 */
public class AddPlaceAction extends LicensedAction implements Observer {

    final FloorTablesPanel panel;

    public AddPlaceAction(final FloorTablesPanel panel) {
        this.panel = panel;
        super(panel.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(NAME, "Agregar Lugar");
        putValue(SHORT_DESCRIPTION, "Agregar un lugar al piso seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/add.png"));
        panel.addListener("piso_selected", event -> setEnabled(isEnabledAfterAction()));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // A floor is required because addTable hands getFloor() to the dialog. For example, after
        // loadFloors finds no floors the combo is empty and the action stays disabled.
        return panel.getSession().isActive() && panel.floorCombo.getSelectedItem() != null;
    }

    @Override
    protected void perform(final ActionEvent e) {
        panel.addTable();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
