/*
 * Offers the floor-plan command that calls the panel's clearSelection. It is enabled only while
 * the session is active, a floor is chosen in the combo box, and the panel holds a selected table.
 * Listeners on "piso_selected" and "mesa_selected", plus observer notifications from the panel,
 * each recompute that state, so it follows changes to either selection.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class ClearSelectionAction extends LicensedAction implements Observer {

    final FloorTablesPanel panel;

    public ClearSelectionAction(final FloorTablesPanel panel) {
        super(panel.getUpdateBase().getLicense());
        this.panel = panel;
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(NAME, "Limpiar Selección");
        putValue(SHORT_DESCRIPTION, "Quita la selección de la mesa");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_horizontal.png"));
        panel.addListener("piso_selected", new ClearFloorSelectionListener(this));
        panel.addListener("mesa_selected", new ClearTableSelectionListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Reads the panel's floorCombo and selectedTable fields directly rather than any event
        // values.
        return panel.getSession().isActive() && panel.floorCombo.getSelectedItem() != null &&
               panel.selectedTable != null;
    }

    @Override
    protected void perform(final ActionEvent e) {
        panel.clearSelection();
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
