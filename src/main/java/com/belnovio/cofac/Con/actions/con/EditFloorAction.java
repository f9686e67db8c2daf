/*
 * Opens the floor editor of the floor tables panel. It is enabled only while the session is active
 * and a floor is selected in the combo. Enablement is refreshed both by observer updates from the
 * panel and by a "piso_selected" property listener; both paths end in isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class EditFloorAction extends LicensedAction implements Observer {

    final FloorTablesPanel owner;

    public EditFloorAction(final FloorTablesPanel owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(SHORT_DESCRIPTION, "Modificar piso");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.addListener("piso_selected", new FloorSelectionListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // A null selected item, such as an empty combo, keeps the action disabled even in an
        // active session.
        return owner.getSession().isActive()
                && owner.floorCombo.getSelectedItem() != null;
    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.editFloor();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        setEnabled(isEnabledAfterAction());
    }

}
