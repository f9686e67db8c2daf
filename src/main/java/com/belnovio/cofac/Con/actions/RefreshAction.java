package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Permite el registro de un elemento en la forma.
 */
public class RefreshAction extends DefaultAction implements Observer {
    final PojoPagedPanel pager;

    /**
     * Constructor para crear la acción de alta.
     *
     * @param pager panel que atiende la acción
     */
    public RefreshAction(PojoPagedPanel pager) {
        this.pager = pager;
    }

    protected void init() {
        setEnabled(checkEnabled());
        // Registered as an observer; each notification re-evaluates the enabled state through
        // update.
        pager.registerObserver(this);
        putValue(NAME, pager.getAddText());
        putValue(SHORT_DESCRIPTION, pager.getAddDescription());
        putValue(SMALL_ICON, pager.getAddIcon());
    }

    /**
     * La acción se habilita siempre y cuando sea un panel ya preparado
     *
     * @return <code>true</code> si el panel está listo
     */
    @Override
    protected boolean checkEnabled() {
        // While the panel's paging state is not ready, the action stays disabled.
        return pager.getSession().isActive();
    }

    protected void doAction(ActionEvent e) {
        pager.onAdd();
    }

    /**
     * Actualizamos el estado habilitado de la acción.
     */
    @Override
    public void update(Observable o, Object args) {
        // The notification source and argument are ignored; only the current panel state matters.
        setEnabled(checkEnabled());
    }
}
