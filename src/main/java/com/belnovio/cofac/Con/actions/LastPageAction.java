/*
 * Button that moves a PageableTablePanel to its last page; its enabled state is set in init and
 * rechecked on the panel's "RefreshInfo" event.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Botón para mover el cursor a la última página.
 */
final class LastPageAction extends DefaultAction {
    final PageableTablePanel owner;

    LastPageAction(PageableTablePanel owner) {
        this.owner = owner;
    }

    protected void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Última");
        putValue(SHORT_DESCRIPTION, "Ir a la última página");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_last.png"));
        owner.addListener("RefreshInfo", new SingleRowEnabler(this));
    }

    protected void doAction(ActionEvent e) {
        owner.lastPage();
    }

    @Override
    protected boolean checkEnabled() {
        // Enabled only if a later page exists: currentPage 1 with pageCount 3 gives 2 < 3,
        // enabled; currentPage 2 gives 3 < 3, disabled, as does any pageCount of 0.
        return owner.currentPage + 1 < owner.pageCount;
    }
}
