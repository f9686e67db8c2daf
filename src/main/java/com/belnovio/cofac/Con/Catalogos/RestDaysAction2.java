/*
 * Button action labelled "..." whose tooltip asks for the rest day or days; running it calls the
 * owning AsimiladoDialog's editDiasDescanso.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

public class RestDaysAction2 extends DefaultAction {
    final AsimiladoDialog owner;

    protected RestDaysAction2(final AsimiladoDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        // The keys are the literal strings that match Action.NAME and Action.SHORT_DESCRIPTION.
        putValue("Name", "...");
        putValue("ShortDescription", "Seleccionar el dia/dias de descanso");
    }

    protected void doAction(final ActionEvent e) {
        owner.editDiasDescanso();
    }
}
