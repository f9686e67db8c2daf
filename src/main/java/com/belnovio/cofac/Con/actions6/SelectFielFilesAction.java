/*
 * Action labelled for choosing the FIEL's CER and KEY files; it hands the whole job to the SAT
 * access panel's importFielFiles. It is enabled only while editing is allowed, and it registers as
 * an observer so that each panel notification re-reads the permission and updates the button.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SelectFielFilesAction extends DefaultAction implements Observer {
    final SatAccessPanel owner;

    SelectFielFilesAction(SatAccessPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME, "Seleccionar");
        this.putValue(Action.SHORT_DESCRIPTION, "Buscar y seleccionar los archivos CER y KEY de la FIEL");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/text_signature.png"));
    }

    @Override
    protected void doAction(ActionEvent event) {
        owner.importFielFiles();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getAccessControl().canEdit();
    }

    @Override
    public void update(Observable observable, Object o) {
        this.setEnabled(this.checkEnabled());
    }
}
