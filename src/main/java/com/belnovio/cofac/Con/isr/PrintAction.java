/*
 * Swing action that shows the coefficient report for the given month form, enabled only while the
 * panel's session is available; it observes the panel so that state follows panel changes.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class PrintAction extends DefaultAction implements Observer{
    MonthForm dialog;
    final MoralCoefficientPanel panel;

    PrintAction(MoralCoefficientPanel $panel, MonthForm dialog) {
        super();
        this.panel = $panel;
        this.dialog = dialog;
    }

    public void init() {        
        setEnabled(checkEnabled());
        // Registering here lets update keep the enabled state in step with later panel
        // notifications.
        panel.addObserver(this);
        putValue(NAME, "Imprimir");
        putValue(SHORT_DESCRIPTION, "Imprimir la configuraci\u00f3n y el c\u00e1lculo del periodo");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    protected void doAction(ActionEvent e) {
       panel.showCoefficientReport(dialog);
    }

    @Override
    protected boolean checkEnabled() {
        return panel.getSession().isAvailable();
    }
    
    @Override
    public void update(Observable o, Object arg) {
        // Every notification re-checks the session, ignoring the source and argument.
        setEnabled(checkEnabled());
    }
}
