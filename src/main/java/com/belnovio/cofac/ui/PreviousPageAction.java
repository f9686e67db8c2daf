/*
 * Builds a toolbar action that moves the paged viewer back one page, enabled only while the
 * viewer's current page index is above zero.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class PreviousPageAction extends DefaultAction {
    final PagedPanel viewer;

    protected PreviousPageAction(PagedPanel viewer) {
        super();
        this.viewer = viewer;
    }

    /**
     * Enablement is set once here and refreshed whenever the viewer fires "PaginaCambiada".
     */
    protected void init() {
        // The starting state is computed here because the listener below reacts only to later page
        // changes.
        this.setEnabled(checkEnabled());
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Ir a la Página Anterior");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_previous.png"));
        this.viewer.addPropertyChangeListener("PaginaCambiada", new EnabledChangeListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Index 0, the first page, disables it; index 2 enables it.
        return this.viewer.getCurrentPage() > 0;
    }

    protected void doAction(ActionEvent e) {
        this.viewer.previousPage();
    }
}
