package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Action to export the tax calculation to Excel.
 */
final class ExcelExportDelegateAction extends DefaultAction implements Observer {
      /**
     * Updates the enabled state when the observed calculation changes.
     */
    @Override
    public void update(Observable obs, Object o) {
        // Each notification re-evaluates the enabled state; neither the observable nor the
        // argument is read.
        this.setEnabled(checkEnabled());
    }

    @Override
    protected boolean checkEnabled() {
        // Export is enabled only while the owner's calculation model reports ready.
        return  this.owner.getCalculoModel().isReady();
    }

    final ResicoPfAnnualPanel owner;

    /**
     * Initializes the owner of the logic of this action.
     *
     * @param owner Owner.
     */
    ExcelExportDelegateAction(ResicoPfAnnualPanel owner) {
        this.owner = owner;
    }

    /**
     * Initializes the action and registers it to observe changes.
     */
    public void init(){
        // The state is computed before registering, so an already-ready model enables the action
        // at once.
        this.setEnabled(checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(NAME, "Exportar");
        this.putValue(SHORT_DESCRIPTION, "Exportar a Excel el cálculo de impuestos");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
    }

    /**
     * Calls the export method of the owner object.
     *
     * @param evt Event passed.
     */
    protected void doAction(ActionEvent evt) {
        // The export itself is left entirely to the owner.
        owner.exportExcel();
    }
}
