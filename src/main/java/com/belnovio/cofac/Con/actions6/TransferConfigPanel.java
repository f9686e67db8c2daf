/*
 * Action labelled "Agregar" that calls agregarTerminal on ConfiguracionVentasPanel. It is enabled
 * only while the controller can edit, and it re-checks this each time the owner notifies its
 * registered observers. It does not depend on any table selection.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class TransferConfigPanel extends DefaultAction implements Observer {

    final ConfiguracionVentasPanel owner;

    TransferConfigPanel(final ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar nueva terminal");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected boolean checkEnabled() {
        // Only the edit permission counts, so the button stays available even with nothing
        // selected.
        return owner.getController().canEdit();
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.agregarTerminal();
    }

    @Override
    public void update(Observable o, Object o1) {
        setEnabled(checkEnabled());
    }

}
