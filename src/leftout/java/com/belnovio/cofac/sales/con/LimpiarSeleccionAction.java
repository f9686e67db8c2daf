/*
 * Swing action that clears the current mesa selection through FloorsTables.limpiarSeleccion. It
 * follows the same enabling scheme as the delete-lugar action: a check at init, then re-checks on
 * piso_selected and mesa_selected events and on any Observer update.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class LimpiarSeleccionAction extends BaseAction implements Observer {

    final FloorsTables owner;
    
    public LimpiarSeleccionAction(FloorsTables owner) {
        super(owner.getContext().getFrame());
        this.owner = owner;
    }

    @Override
    protected void init(){
        setEnabled(isAvailable());
        owner.registerAction(this);
        putValue(NAME, "Limpiar Selección");
        putValue(SHORT_DESCRIPTION, "Quita la selección de la mesa");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_horizontal.png"));
        owner.addPropertyListener("piso_selected", new LimpiarSeleccionPisoListener(this));
        owner.addPropertyListener("mesa_selected", new LimpiarSeleccionMesaListener(this));
    }

    @Override
    protected boolean isAvailable() {
        // The permission is required here too, so a user without it cannot even clear the
        // selection; with no mesa selected there is nothing to clear.
        return owner.getPermissions().isAllowed()
                && owner.pisoCombo.getSelectedItem() != null 
                && owner.selectedMesa != null;
    }

    @Override
    protected void performAction(ActionEvent e) {
        owner.limpiarSeleccion();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isAvailable());
    }

   
}
