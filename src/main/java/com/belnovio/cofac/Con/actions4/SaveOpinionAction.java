/*
 * Guardar action for an OpinionCumplimientoPanel that calls its saveConstancia, with a disk icon,
 * enabled only when exactly one row of the panel's table is selected and rechecked once each
 * selection change settles.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class SaveOpinionAction extends DefaultAction {
    final OpinionCumplimientoPanel owner;

    SaveOpinionAction(OpinionCumplimientoPanel opinionCumplimientoPanel) {
        owner = opinionCumplimientoPanel;
        super();
    }

    public void init() {
        putValue("Name", "Guardar");
        putValue("ShortDescription", "Guardar Opinión en el Disco Duro");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
        setEnabled(checkEnabled());
        owner.table.getSelectionModel().addListSelectionListener(listSelectionEvent -> {
            if (!listSelectionEvent.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(ActionEvent actionEvent) {
        owner.saveConstancia();
    }

    @Override
    protected boolean checkEnabled() {
        // No selected row or several selected rows leave the action disabled, so saveConstancia is
        // reached only with a single row chosen.
        return owner.table.getSelectedRowCount() == 1;
    }
}
