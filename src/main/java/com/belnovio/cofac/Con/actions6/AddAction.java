package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Calls the owner's addClients. It is enabled exactly when the owner's context is editable,
 * and this is rechecked on each observer update.
 */
final class AddAction extends DefaultAction implements Observer{
    final BlacklistPanel owner;
    AddAction(BlacklistPanel owner){
        super();
        this.owner  =  owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar cliente a la lista negra");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/add.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getContext().isEditable();
    }

    @Override
    protected void doAction(ActionEvent actionEvent) {
        owner.addClients();
    }

    @Override
    public void update(Observable observable, Object o) {
        setEnabled(checkEnabled());
    }
}
