/*
 * Icon-only toolbar action that asks the paged viewer to fit the page to the available width; it
 * sets no enabled state of its own, and its tooltip and icon are applied only in init.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FitWidthAction extends DefaultAction {

    final PagedPanel viewer;

    protected FitWidthAction(PagedPanel viewer) {
        super();
        this.viewer = viewer;
    }

    protected void init() {
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Ancho del Texto");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/view-fullscreen.png"));
    }

    protected void doAction(ActionEvent e) {
        viewer.fitWidth();
    }
}
