/*
 * Menu action labelled Quitar Plantilla that calls removeTemplate on its PdfTemplatesPanel,
 * passing the id and name captured at construction. TemplateMenuAction reads templateName from
 * this action to label its drop-down.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Acción que quita la plantilla asignada.
 *
 */
final class RemoveTemplateAction extends DefaultAction {

    String templateId;
    String templateName;
    final PdfTemplatesPanel owner;

    /**
     * owner is set before super(), but templateId and templateName are set only after it returns,
     * so code run from the superclass constructor sees both as null.
     */
    RemoveTemplateAction(PdfTemplatesPanel m, String id, String name) {
        owner = m;
        super();
        this.templateId = id;
        this.templateName = name;
    }

    public void init() {
        this.putValue(Action.NAME, "Quitar Plantilla");
        this.putValue(SHORT_DESCRIPTION, "Quitar la plantilla");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.removeTemplate(templateId, templateName);
    }

}
