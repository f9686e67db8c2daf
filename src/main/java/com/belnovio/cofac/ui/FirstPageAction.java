/*
 * Icon-only toolbar action that jumps the paged viewer to its first page. Its enabled state is set
 * in init and recomputed whenever the viewer fires a PaginaCambiada property change.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FirstPageAction extends DefaultAction {

    final PagedPanel viewer;

    protected FirstPageAction(PagedPanel viewer) {
        super();
        this.viewer = viewer;
    }

    protected void init() {
        this.setEnabled(checkEnabled());
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Ir a la Primer Página");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_first.png"));
        this.viewer.addPropertyChangeListener("PaginaCambiada", new EnablementListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Pages are counted from zero, so the action is disabled while the viewer is already on
        // page 0.
        return this.viewer.getCurrentPage() > 0;
    }

    protected void doAction(ActionEvent e) {
        this.viewer.firstPage();
    }
}
