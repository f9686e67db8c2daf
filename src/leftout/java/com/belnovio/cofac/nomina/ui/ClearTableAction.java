/*
 * Toolbar action that empties the comparison table of a CfdiDuplicatesPanel; it is enabled only
 * while the session has write access.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.accountpicker.BaseAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ClearTableAction extends BaseAction implements Observer {

    final CfdiDuplicatesPanel owner;
    
    ClearTableAction(CfdiDuplicatesPanel panel) {
        super(panel.getContext().getResources());
        owner = panel;
    }
  
    /**
     * Registers as an observer of the panel, so that update can recompute the enabled state
     * whenever the panel notifies.
     */
    @Override
    public void configure() {
        setEnabled(checkEnabled());
        owner.addObserver(this);
        putValue("Name", "Limpiar");
        putValue("ShortDescription", "Quita los registros de la tabla");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/bin_closed.png"));
    }

    @Override
    protected void doAction(ActionEvent evt) {
        owner.clearTable();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getSession().hasWriteAccess();
    }

    /**
     * Any notification rechecks write access; both arguments are ignored.
     */
    @Override
    public void update(Observable o, Object o1) {
        setEnabled(checkEnabled());
    }
}
