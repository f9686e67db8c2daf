/*
 * Action that asks the owning PdfTemplatesPanel to delete a template, always passing the same
 * TemplateEditorPanel that was given at construction. Each instance is therefore bound to one
 * editor, and deleteTemplate receives that editor rather than whichever template happens to be
 * shown.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteTemplateAction extends DefaultAction {

    final PdfTemplatesPanel owner;
    TemplateEditorPanel panel;

    DeleteTemplateAction(PdfTemplatesPanel owner, TemplateEditorPanel panel) {
        this.owner = owner;
        this.panel = panel;
    }

    @Override
    public void init() {
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar la plantilla");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_delete.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.deleteTemplate(panel);
    }
}
