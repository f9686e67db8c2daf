/*
 * Icon-only toolbar action that advances the paged viewer one page; init sets its enabled state
 * and subscribes it to the viewer's PaginaCambiada property changes so the state is re-evaluated
 * after every page change.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class NextPageAction extends DefaultAction {

    final PagedPanel viewer;

    protected NextPageAction(PagedPanel viewer) {
        super();
        this.viewer = viewer;
    }

    protected void init() {
        this.setEnabled(checkEnabled());
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Ir a la Siguiente Página");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_next.png"));
        this.viewer.addPropertyChangeListener("PaginaCambiada", new ActionStateListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero-based pages: with 5 pages it is enabled on pages 0 to 3 and disabled on the last,
        // page 4.
        return viewer.getCurrentPage() < this.viewer.report.getPages().size() - 1;
    }

    protected void doAction(ActionEvent e) {
        this.viewer.nextPage();
    }
}
