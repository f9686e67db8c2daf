/*
 * Action with an empty name, a tooltip and an email icon; each time it runs it asks the viewer to
 * send the report as a PDF.
 */
package com.belnovio.cofac.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SendPdfAction extends DefaultAction {

    final PagedPanel viewer;

    protected SendPdfAction(PagedPanel viewer) {
        this.viewer = viewer;
    }

    protected void init() {
        // An empty name leaves only the icon on a button built from this action.
        putValue(Action.NAME, "");
        putValue(Action.SHORT_DESCRIPTION, "Enviar por Correo en PDF");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
    }

    protected void doAction(ActionEvent e) {
        viewer.sendPdf();
    }
}
