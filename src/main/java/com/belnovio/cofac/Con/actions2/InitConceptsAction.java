package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Toolbar action for ConceptoNominaPanel. It only calls initConcepts on its owner and holds
 * no state of its own.
 */
final class InitConceptsAction extends DefaultAction {
    final ConceptoNominaPanel owner;

    InitConceptsAction(ConceptoNominaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(Action.NAME, "Inicializar");
        putValue(Action.SHORT_DESCRIPTION, "Inicializa los conceptos de nómina para el cálculo predeterminado de CoFac");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_yellow.png"));
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.initConcepts();
    }
}
