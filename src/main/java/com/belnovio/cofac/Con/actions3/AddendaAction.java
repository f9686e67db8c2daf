/*
 * Swing action whose labels describe integrating an addenda into the selected CFDI; triggering it
 * simply calls the owning panel's asignarAddenda, which does all the work.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class AddendaAction extends DefaultAction {
    AddendaAction(IngresosEmitidosPanel owner1) {
        super();
        this.owner = owner1;
    }

    @Override
    public void init() {
        this.putValue(NAME, "Integrar Addenda");
        this.putValue(SHORT_DESCRIPTION, "Agrega una addenda al CFDI seleccionado");
    }

    @Override
    protected void doAction(ActionEvent event) {
        this.owner.asignarAddenda();
    }

    final IngresosEmitidosPanel owner;
}
