/*
 * Builds the delete action for a remote users panel's series table. init sets its label, tooltip
 * and icon and registers a listener on the series selection model; doAction passes the removal to
 * the panel's removeSerie.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.RemotoSerieDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Removes a series through the owning panel; the enabled state is set here and then follows the
 * series table selection.
 */
final class RemoveSeriesAction extends DefaultAction {

    final RemotoUsersPanel owner;

    RemoveSeriesAction(RemotoUsersPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        // Runs before the listener is attached, so the first enabled state matches whatever
        // selection exists at init.
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar la Serie de la Categoria de la Empresa");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.series.getSelectionModel().addListSelectionListener(new EnableOnRowSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Only one selected row whose id is above zero enables removal; no selection or several
        // rows disable it.
        if (owner.series.getSelectedRowCount() == 1) {
            // Converts the view index to a model index so a sorted table still yields the matching
            // dto.
            int row = owner.series.convertRowIndexToModel(owner.series.getSelectedRow());
            return ((RemotoSerieDto) owner.series.getPojoModel().getPojo(row)).getId() > 0;
        } else {
            return owner.series.getSelectedRowCount() == 1;
        }
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.removeSerie();
    }
}
