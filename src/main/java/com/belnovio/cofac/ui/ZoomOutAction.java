/*
 * Icon-only toolbar action that asks the paged viewer to zoom out, with its tooltip and icon
 * applied in init and no enablement check of its own.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ZoomOutAction extends DefaultAction {

    final PagedPanel viewer;

    protected ZoomOutAction(PagedPanel viewer) {
        super();
        this.viewer = viewer;
    }

    protected void init() {
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Alejar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/zoom_out.png"));
    }

    protected void doAction(ActionEvent e) {
        this.viewer.zoomOut();
    }
}
