/*
 * Runs the panel's XML export as a licensed action whose enablement follows the panel. It is on
 * only while the controller is ready and a calculation exists, and initialize wires both observer
 * updates and the calculation event to recheck this.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Licensed export of the CFDI XML files used in the calculation.
 */
final class XmlExportAction extends LicensedAction implements Observer {
    final IsnCalculationPanel panel;

    XmlExportAction(IsnCalculationPanel panel) {
        // The license is read from the panel's app context, so that context must already be
        // available when the action is built.
        super(panel.getAppContext().getLicense());
        this.panel = panel;
    }

    /**
     * The "CALCULO_REALIZADO" listener recomputes enablement when that event fires, not only on
     * observer notifications.
     */
    @Override
    public void initialize() {
        this.setEnabled(this.isEnabledAfterAction());
        this.panel.registerObserver(this);
        this.panel.addListener("CALCULO_REALIZADO", pce -> this.setEnabled(isEnabledAfterAction()));
        this.putValue(Action.NAME, "Exportar XML's");
        this.putValue(Action.SHORT_DESCRIPTION, "Exportar a una carpeta los XML's (CFDI) utilizados en el cálculo");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        this.panel.exportXmlFiles();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Both conditions must hold, so a ready controller with no calculation still leaves the
        // action disabled.
        return this.panel.getController().isReady() && this.panel.hasCalculation();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.isEnabledAfterAction());
    }
}
