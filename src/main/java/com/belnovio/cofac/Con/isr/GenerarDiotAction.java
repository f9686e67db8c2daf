/*
 * Starts DIOT generation on the DiotReportPanel2 owner. Unlike the export action, it needs only a
 * license to be enabled, so it can run before any providers exist. The check is applied in
 * initialize and on each Observer update.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Generates a new DIOT report.
 *
 */
final class GenerarDiotAction extends LicensedAction implements Observer {
    
    final DiotReportPanel2 owner;

    GenerarDiotAction(DiotReportPanel2 owner) {
        // Getting the license through owner.getSession() requires the owner's session to be set
        // before construction.
        super(owner.getSession().getLicense());
        this.owner = owner;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Generar");
        putValue(Action.SHORT_DESCRIPTION, "Generar reporte de DIOT");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.generateDiot();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return(owner.getLicenseHolder().isLicensed());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
