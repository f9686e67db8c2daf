/*
 * Swing action that deletes the piso chosen in the FloorsTables combo via eliminarPiso. Its
 * enabled state is recomputed at init, on each piso_selected event through EliminarPisoListener,
 * and on any Observer update.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class EliminarPisoAction extends BaseAction implements Observer {

    final FloorsTables owner;
    
    public EliminarPisoAction(FloorsTables owner) {
        super(owner.getContext().getFrame());
        this.owner = owner;
    }

    @Override
    protected void init(){
        setEnabled(isAvailable());
        owner.registerAction(this);
        // No NAME value is put here, unlike the lugar and selection actions; only the tooltip and
        // icon are set.
        putValue(SHORT_DESCRIPTION, "Eliminar piso");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.addPropertyListener("piso_selected", new EliminarPisoListener(this));
    }

    @Override
    protected boolean isAvailable() {
        // Unlike deleting a lugar, no mesa needs to be selected, only a piso and the permission.
        return owner.getPermissions().isAllowed() && owner.pisoCombo.getSelectedItem() != null;
    }

    @Override
    protected void performAction(ActionEvent e) {
        owner.eliminarPiso();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isAvailable());
    }

    
}
