/*
 * Offers the command that calls the panel's addTableToSelection. It is enabled only while the
 * session is active, a floor is chosen, and selectedTable is set. Floor and table selection
 * listeners, plus observer notifications from the panel, each recompute that state.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class EditPlaceAction extends LicensedAction implements Observer {

    final FloorTablesPanel panel;

    public EditPlaceAction(final FloorTablesPanel panel) {
        super(panel.getUpdateBase().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(NAME, "Modificar Lugar");
        putValue(SHORT_DESCRIPTION, "Modificar información del lugar seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/plugin_edit.png"));
        panel.addListener("piso_selected", new EditPlaceFloorListener(this));
        panel.addListener("mesa_selected", new EditPlaceTableListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Uses the same three-part test as place deletion; with no floor in the combo box, the
        // table check is never reached.
        return panel.getSession().isActive() && panel.floorCombo.getSelectedItem() != null &&
               panel.selectedTable != null;
    }

    @Override
    protected void perform(final ActionEvent e) {
        panel.addTableToSelection();
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
