package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Adds a new price list. No selection is needed, so it is enabled whenever the company session is
 * active.
 */
public class AgregarListaPrecioAction extends BaseAction implements Observer {
    final PriceLists owner;

    public AgregarListaPrecioAction(final PriceLists owner) {
        this.owner = owner;
        super(owner.getSessionContext().getBaseContext());
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerAction(this);
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva lista de precio");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getEmpresaSesion().isActive();
    }

    @Override
    protected void doAction(final ActionEvent e) {
        owner.agregarLista();
    }

    @Override
    public void update(final Observable o, final Object arg) {
        setEnabled(checkEnabled());
    }
}
