/*
 * Action that removes one template from one category by calling
 * TemplateSettingsPanel.removeTemplate. fillTemplateButtons creates one for each template name and
 * wraps it in a TemplateNameAction.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class RemoveTemplateAction extends DefaultAction {
    /**
     * Despite its name, this holds the category label, which removeTemplate receives as its first
     * argument.
     */
    String owner2;
    String templateName;
    final TemplateSettingsPanel owner;

    RemoveTemplateAction(TemplateSettingsPanel panel, String name, String templateName) {
        this.owner = panel;
        this.owner2 = name;
        this.templateName = templateName;
    }

    public void init() {
        this.putValue("Name", "Quitar Plantilla");
        this.putValue("ShortDescription", "Quitar la plantilla");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
    }

    protected void doAction(ActionEvent actionEvent) {
        // The category and name are fixed at construction, so a rebuilt panel must create new
        // actions to reflect renumbered templates.
        owner.removeTemplate(this.owner2, this.templateName);
    }
}
