/*
 * Button that moves a PojoPagedPanel to the next page. Its enabled state is set in init and
 * recomputed both when the pager notifies it as an Observer and through the listener registered
 * for "RefreshInfo".
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Botón para pasar a la siguiente página.
 */
final class NextPageAction2 extends DefaultAction implements Observer {
    final PojoPagedPanel pager;

    NextPageAction2(PojoPagedPanel pager) {
        this.pager = pager;
    }

    protected void init() {
        setEnabled(checkEnabled());
        pager.registerObserver(this);
        putValue(NAME, "Siguiente");
        putValue(SHORT_DESCRIPTION, "Ir a la página siguiente");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_next.png"));
        pager.addListener("RefreshInfo", new EnabledUpdateListener(this));
    }

    protected void doAction(ActionEvent e) {
        pager.goToNextPage();
    }

    // Habilitado si el panel está listo y existe una página siguiente.
    @Override
    protected boolean checkEnabled() {
        // Example: pageIndex 1 with pageCount 3 gives 2 < 3, enabled; pageIndex 2 gives 3 < 3,
        // disabled, and a pageCount of 0 always disables it.
        return pager.getSession().isActive() && pager.pageIndex + 1 < pager.pageCount;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
