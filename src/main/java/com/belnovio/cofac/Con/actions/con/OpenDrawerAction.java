/*
 * Restaurant-panel action that calls abrirCajon, enabled only while the panel reports an open cash
 * box. It observes the panel, and each update recomputes the flag through checkEnabled.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class OpenDrawerAction
extends DefaultAction 
implements Observer {

    final RestaurantSalesPanel owner;

    OpenDrawerAction(RestaurantSalesPanel restaurantsalespanel) {
        super();
        this.owner = restaurantsalespanel;
    }

    public void init() {
        // Sets the starting state here, because later changes arrive only through update.
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Cajón");
        putValue(SHORT_DESCRIPTION, "Abrir cajón del dinero");
        putValue(
                SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/briefcase.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.hasCajaAbierta();
    }

    protected void doAction(ActionEvent actionevent) {
        owner.abrirCajon();
    }

    @Override
    public void update(Observable observable, Object obj) {
        // The notification's source and argument are not read.
        setEnabled(checkEnabled());
    }
}
