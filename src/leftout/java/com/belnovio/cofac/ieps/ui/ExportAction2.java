/*
 * A Swing action that exports the referenced annual determination to a spreadsheet, enabled only
 * while the determination's status reports ready. It observes the determination, so each
 * notification re-evaluates the enabled state. init() registers the observer and sets the label,
 * tooltip and icon, and triggering the action calls export().
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportAction2 extends DefaultAction implements Observer {
    ExportAction2(ResicoAnnualDetermination reference) {
        // set before super() so it is available if the superclass constructor calls init()
        this.reference = reference;
        super();
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        // Registering here keeps the enabled state in step with later status changes, since
        // update() re-runs checkEnabled().
        reference.addObserver(this);
        
        putValue(Action.NAME, "Exportar");
        putValue(Action.SHORT_DESCRIPTION, "Exportar a Excel el cálculo de impuestos");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        reference.export();
    }

    @Override
    protected boolean checkEnabled() {
        return (reference.getStatus().isReady());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
    
    final ResicoAnnualDetermination reference;    
}
