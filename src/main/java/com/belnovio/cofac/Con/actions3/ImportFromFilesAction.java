/*
 * Licensed action that starts the retention panel's import-from-files routine. Its enabled state
 * depends only on the session being active, not on any table selection, and is refreshed whenever
 * the panel notifies its observers.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ImportFromFilesAction extends  LicensedAction implements Observer {

    final RetencionPagoEmitidasPanel owner;

    ImportFromFilesAction(RetencionPagoEmitidasPanel pt) {
        this.owner = pt;
        super(pt.getContext().getLicense());
    }

    @Override
    public void initialize() {
        // The same isEnabledAfterAction test sets the starting state, so the button begins
        // disabled when there is no active session.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);

        putValue(NAME, "Importar");
        putValue(SHORT_DESCRIPTION, "Importar CFDI's desde archivos en el equipo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/folder_go.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.importFromFiles();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
