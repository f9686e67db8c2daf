/*
 * Enables the Eliminar action only while the movements table has at least one selected row. When
 * run, it asks the owning dialog to delete the selected details.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Implementa la acción para eliminar los movimientos seleccionados en la tabla de movimientos.
 */
class DeleteAction extends DefaultAction {
    final AjusteSalidaDialog panel;

    DeleteAction(final AjusteSalidaDialog panel) {
        super();
        this.panel = panel;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar el movimiento seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cog_delete.png"));
        // Starts disabled and is re-evaluated on each final selection change. Events with
        // getValueIsAdjusting true are ignored, so a drag across rows gives one update.
        setEnabled(false);
        this.panel.movimientosTable.getSelectionModel().addListSelectionListener(
            (e) -> {
                if (!e.getValueIsAdjusting()) {
                    setEnabled(checkEnabled());
                }
            });
    }

    @Override
    protected boolean checkEnabled() {
        return panel.movimientosTable.getSelectedRowCount() > 0;
    }

    @Override
    public void doAction(final ActionEvent evt) {
        this.panel.eliminarDetalles();
    }
}
