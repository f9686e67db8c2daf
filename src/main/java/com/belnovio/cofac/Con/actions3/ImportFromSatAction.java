/*
 * Licensed action on the issued-income panel that calls importarDesdeEmitidos when triggered. It
 * is enabled purely by whether the session is active; selection is ignored. The panel's observer
 * notifications re-evaluate this through update().
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ImportFromSatAction extends LicensedAction
    implements Observer
{
    final IngresosEmitidosPanel owner;

    ImportFromSatAction(IngresosEmitidosPanel owner) {
        this.owner = owner;
        super(owner.getContext().getLicense());
    }

    @Override
    public void initialize() {
        // The starting state comes from the same session test that update() uses, so both paths
        // always agree.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);

        putValue(NAME, "Importar");
        putValue(SHORT_DESCRIPTION, "Importar masivamente CFDI's desde la p\u00e1gina del SAT");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/sat_go.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.importarDesdeEmitidos();
    }
}
