/*
 * Wires a Swing action named "Agregar" to its owning price-list panel: perform hands each click to
 * the panel's agregarLista, and the action observes the panel so that every notification re-reads
 * the session state through isEnabledAfterAction.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Adds a new price list. No selection is needed, so it is enabled whenever the company session is
 * active.
 */
public class AgregarListaPrecioAction extends LicensedAction implements Observer {
    final PriceListProductPanel owner;

    public AgregarListaPrecioAction(final PriceListProductPanel owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        // The state is computed once here, before observing begins, so the button is already right
        // before the panel sends its first notification.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva lista de precio");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getSession().isActive();
    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.agregarLista();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
