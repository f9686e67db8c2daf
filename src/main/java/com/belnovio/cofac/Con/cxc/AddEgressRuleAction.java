/*
 * Defines a Swing action with a Spanish name and tooltip and no icon; when fired, it calls
 * agregarReglaEgreso on the owning ReglasContabilidadPanel.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class AddEgressRuleAction extends DefaultAction {

    final ReglasContabilidadPanel owner;

    AddEgressRuleAction(final ReglasContabilidadPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Agregar Para Egresos");
        putValue(SHORT_DESCRIPTION, "Agregar nueva regla para egresos realizados");
    }

    protected void doAction(ActionEvent event) {
        owner.agregarReglaEgreso();
    }
}
