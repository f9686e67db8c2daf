/*
 * Button action with only a name and tooltip; each time it is triggered it calls
 * ReglasContabilidadPanel.agregarReglaActivoFijo, ignores the event, and leaves all the work to
 * that panel.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class AddFixedAssetRuleAction extends DefaultAction {

    AddFixedAssetRuleAction(ReglasContabilidadPanel owner1) {
        // owner is assigned ahead of super(), so the field is already set while the base
        // constructor runs.
        owner = owner1;
        super();
    }

    @Override
    public void init() {
        putValue(NAME, "Agregar para Dep AF");
        putValue(SHORT_DESCRIPTION, "Agregar nueva regla para activos fijos");
    }

    protected void doAction(ActionEvent evt) {
        owner.agregarReglaActivoFijo();
    }

    final ReglasContabilidadPanel owner;
}
