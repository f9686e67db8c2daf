/*
 * Drop-down action whose menu holds three add actions built for a PolizaListPanel; it takes its
 * name, tooltip and icon from the panel and is enabled only while the panel's context has a
 * company, rechecked each time the panel notifies its observers.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class ConDropDownAction extends ShowDropDownMenuAction implements Observer {
    final PolizaListPanel owner;

    public ConDropDownAction(PolizaListPanel polizaListPanel) {
        owner = polizaListPanel;

        super(new Action[] {
                new AddJournalAction(polizaListPanel),
                new AgregarIngresoAction(polizaListPanel),
                new AddEgresoAction(polizaListPanel)
        });
    }

    protected void init() {
        setEnabled(checkEnabled());

        // Registering with the panel makes update run on each notification, which re-evaluates
        // enabling.
        owner.registerObserver(this);

        putValue("Name", owner.getAddText());
        putValue("ShortDescription", owner.getAddDescription());
        putValue("SmallIcon", owner.getAddIcon());
    }

    protected boolean checkEnabled() {
        return owner.getContext().hasCompany();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
