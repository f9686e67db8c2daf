/*
 * Swing action labelled "Ajustar" with a cog icon and a tooltip about creating adjustment
 * movements. Triggering it only calls ajustarMovimiento on the AjusteSalidaDialog it was built
 * with, which does the actual work.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción para crear automáticamente los movimientos de ajuste.
 */
class AjustarInventarioAccion extends DefaultAction {

    final AjusteSalidaDialog dialog;

    AjustarInventarioAccion(AjusteSalidaDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Ajustar");
        putValue(Action.SHORT_DESCRIPTION, "Crear automáticamente los movimientos de ajuste");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cog_go.png"));
    }

    @Override
    public void doAction(ActionEvent e) {
        dialog.ajustarMovimiento();
    }

}
