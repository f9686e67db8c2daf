/*
 * Edits the selected place on a FloorsTables owner. The enabled state is recomputed on owner
 * observer notifications and on piso_selected and mesa_selected events. Both listeners call back
 * into isActionEnabled, so all three triggers apply the same rule.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class PlaceEditAction extends BaseAction implements Observer {

    final FloorsTables owner;

    public PlaceEditAction(FloorsTables owner) {
        super(owner.getController().getParentComponent());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        setEnabled(isActionEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Modificar Lugar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar información del lugar seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/plugin_edit.png"));
        owner.addStateListener("piso_selected", new PlaceEnableListener(this));
        owner.addStateListener("mesa_selected", new TableEnableListener(this));
    }

    @Override
    protected boolean isActionEnabled() {
        // Requires an active session, a floor chosen in floorSelector and a non-null
        // selectedPlace. The last two are read straight from the owner's fields, so this check
        // follows the owner's live selection.
        return owner.getSession().isActive()
                && owner.floorSelector.getSelectedItem() != null
                && owner.selectedPlace != null;
    }

    @Override
    protected void performAction(ActionEvent e) {
        owner.editSelectedPlace();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isActionEnabled());
    }
}
