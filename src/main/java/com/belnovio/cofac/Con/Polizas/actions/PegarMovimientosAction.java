/*
 * Action bound to Ctrl+Y that pastes movements from the clipboard into the poliza form through
 * pasteMovimientos(). It is disabled when the form is in Cierre mode.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

final class PegarMovimientosAction extends DefaultAction {

    final PolizaFormPanel formPanel;

    PegarMovimientosAction(PolizaFormPanel formPanel) {
        // Se asigna antes de super() porque init() usa el panel en checkEnabled()
        this.formPanel = formPanel;
        super();
    }

    @Override
    protected void init() {
        // The enabled state is taken once here from the panel's current mode. This class registers
        // no listener that re-checks it later.
        setEnabled(checkEnabled());
        // "released" makes the shortcut fire on key release, not on key press.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("ctrl released Y"));
        putValue(Action.NAME, "Pegar");
        putValue(Action.SHORT_DESCRIPTION, "Pegar movimientos a la póliza desde el portapapeles, si existen");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_link.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return formPanel.mode != TipoPoliza.Cierre;
    }

    @Override
    protected void doAction(ActionEvent e) {
        formPanel.pasteMovimientos();
    }

}
