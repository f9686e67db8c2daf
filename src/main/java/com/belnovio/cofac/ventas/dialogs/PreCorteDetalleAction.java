/*
 * Builds a "Detalle" action that hands its PaymentsPanel and the list of pre-cuts taken during the
 * shift to PaymentsPanel.showPreCorteDetail. It is enabled only if the list is non-empty when init
 * runs.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.PreCorteDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

final class PreCorteDetalleAction extends DefaultAction {

    List<PreCorteDto> cortes;
    final PaymentsPanel owner;

    PreCorteDetalleAction(PaymentsPanel owner, List cortes) {
        super(false);
        this.owner = owner;

        this.cortes = cortes;
        // init comes after cortes is assigned because setEnabled reads its size; passing a null
        // list throws NullPointerException.
        init();
    }

    public void init() {
        setEnabled(cortes.size() > 0);
        putValue(NAME, "Detalle");
        putValue(SHORT_DESCRIPTION, "Muestra el detalle de precortes realizados durante el turno");
        putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
    }

    protected void doAction(ActionEvent e) {
        PaymentsPanel.showPreCorteDetail(owner, cortes);
    }
}
