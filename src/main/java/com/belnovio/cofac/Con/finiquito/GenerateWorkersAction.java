/*
 * Button action on the SUA import panel that starts generation of the workers file. It sets its
 * enabled state from company selection in init, re-checks it on each observer update from the
 * panel, and delegates the work to the panel's generateWorkersFile.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class GenerateWorkersAction extends DefaultAction implements Observer {
    final SuaImportPanel panel;

    GenerateWorkersAction(SuaImportPanel panel) {
        this.panel = panel;
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.panel.registerObserver(this);
        this.putValue("Name", "Generar Trabajadores");
        this.putValue("ShortDescription", "Generar formato para carga de trabajadores en el SUA");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }

    protected void doAction(ActionEvent event) {
        this.panel.generateWorkersFile();
    }

    @Override
    protected boolean checkEnabled() {
        // Enablement ignores the dates and the employer registry. Those are checked only inside
        // generateWorkersFile, which throws when any of them is missing.
        return this.panel.getCompanyContext().isCompanySelected();
    }

    @Override
    public void update(Observable observable, Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
