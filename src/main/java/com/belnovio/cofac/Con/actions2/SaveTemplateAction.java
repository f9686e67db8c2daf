/*
 * Toolbar "Guardar" action that passes its template editor to the owning panel's saveTemplate when
 * clicked.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SaveTemplateAction extends DefaultAction {

    TemplateEditorPanel template;
    final PdfTemplatesPanel owner;

    SaveTemplateAction(PdfTemplatesPanel panel, TemplateEditorPanel template) {
        // the owner is set before the superclass constructor runs
        owner = panel;
        super();
        // Assigned after super() returns, so init cannot see it. Only doAction uses it, and by
        // then it is set.
        this.template = template;
    }

    @Override
    public void init() {
        putValue(Action.NAME, "Guardar");
        putValue(Action.SHORT_DESCRIPTION, "Guardar Plantilla");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.saveTemplate(template);
    }
}
