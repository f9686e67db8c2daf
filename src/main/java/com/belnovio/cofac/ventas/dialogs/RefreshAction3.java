/*
 * Action labelled "Actualizar", with a refresh icon and a "list refresh" tooltip. When triggered,
 * it asks its CargaInventarioComprasDialog owner to reload the CFDI list through loadCfdis.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class RefreshAction3 extends DefaultAction {
    final CargaInventarioComprasDialog owner;

    protected RefreshAction3(CargaInventarioComprasDialog owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        this.putValue(NAME, "Actualizar");
        this.putValue(SHORT_DESCRIPTION, "Actualizar listado");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.owner.loadCfdis();
    }
}
