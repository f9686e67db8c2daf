/*
 * Icon-only toolbar action that tells the paged viewer to show the page at its current size; it
 * has no enablement check of its own, and its tooltip and icon are set only when init runs.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CurrentSizeAction extends DefaultAction {

    final PagedPanel viewer;

    protected CurrentSizeAction(PagedPanel viewer) {
        super();
        this.viewer = viewer;
    }

    protected void init() {
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Tamaño Actual");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/format-justify-fill.png"));
    }

    protected void doAction(ActionEvent e) {
        viewer.currentSize();
    }
}
