/*
 * Swing action that deletes the selected lugar by calling FloorsTables.eliminarLugar. Its enabled
 * state is recomputed from isAvailable at init, on each piso_selected or mesa_selected property
 * event through its two listeners, and on any Observer update.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class EliminarLugarAction extends BaseAction implements Observer {

    final FloorsTables owner;
    
    public EliminarLugarAction(FloorsTables owner) {
        super(owner.getContext().getFrame());
        this.owner = owner;
    }

    @Override
    protected void init(){
        // The initial state is set here, so the action starts correct even if no selection event
        // ever fires.
        setEnabled(isAvailable());
        owner.registerAction(this);
        putValue(NAME, "Eliminar Lugar");
        putValue(SHORT_DESCRIPTION, "Eliminar el lugar seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/plugin_delete.png"));
        owner.addPropertyListener("piso_selected", new EliminarLugarPisoListener(this));
        owner.addPropertyListener("mesa_selected", new EliminarLugarMesaListener(this));
    }

    @Override
    protected boolean isAvailable() {
        // A permission, a piso in the combo and a selected mesa are all required; a denied
        // permission skips the other checks.
        return owner.getPermissions().isAllowed()
                && owner.pisoCombo.getSelectedItem() != null
                && owner.selectedMesa != null;
    }

    @Override
    protected void performAction(ActionEvent e) {
        owner.eliminarLugar();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isAvailable());
    }

    
}
