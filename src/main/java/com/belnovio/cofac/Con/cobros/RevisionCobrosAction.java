/*
 * Licensed report action for CobroRealizadoEditor that calls generateReport. It is enabled only
 * while the editor's access control grants access, rechecked whenever the editor notifies its
 * observers.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class RevisionCobrosAction extends LicensedAction implements Observer {
    final CobroRealizadoEditor owner;

    RevisionCobrosAction(CobroRealizadoEditor owner) {
        // owner is assigned before super so that the super call can read the license from its
        // session. The field is then also set if the superclass constructor calls initialize.
        this.owner = owner;
        super(owner.getSession().getLicense());
    }

    @Override
    public void initialize() {
        this.setEnabled(this.isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Revisión Cobros");
        putValue(Action.SHORT_DESCRIPTION, "Exporta a excel un listado de todos los cobros y sus cantidades para los diferente impuestos (desglosado por CFDI)");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_find.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getAccessControl().hasAccess();
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.generateReport();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
