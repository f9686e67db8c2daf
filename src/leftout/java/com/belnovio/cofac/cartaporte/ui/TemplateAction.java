/*
 * Action labelled Layout that asks the owning IngresoEditorPanel to generate an Excel template for
 * importing lines.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class TemplateAction extends DefaultAction {
    final IngresoEditorPanel owner;

    TemplateAction(IngresoEditorPanel panel) {
        super();
        owner = panel;
    }

    /**
     * Sets only the label, tooltip and Silk layout icon; the export itself is done by the panel.
     */
    @Override
    public void init() {
        putValue(NAME, "Layout");
        putValue(SHORT_DESCRIPTION, "Genera una plantilla en excel para la importación");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.exportarPartidasExcel();
    }
}
