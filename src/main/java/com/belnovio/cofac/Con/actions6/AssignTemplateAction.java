/*
 * Action bound to one template name that asks the template settings panel to assign that template;
 * the name is fixed at construction and passed unchanged on every run. Enablement tracks the
 * panel's edit permission and is refreshed whenever the panel notifies its observers.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AssignTemplateAction extends DefaultAction implements Observer {
    final TemplateSettingsPanel owner;
    String templateName;

    AssignTemplateAction(TemplateSettingsPanel owner, String templateName) {
        this.owner = owner;
        this.templateName = templateName;
    }

    public void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        // The raw keys "ShortDescription" and "SmallIcon" equal Action.SHORT_DESCRIPTION and
        // Action.SMALL_ICON, so tooltip and icon behave as in the sibling actions; no NAME is set
        // here.
        this.putValue("ShortDescription", "Asignar plantilla");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/arrow_right.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getAccessControl().canEdit();
    }

    @Override
    protected void doAction(ActionEvent event) {
        owner.assignTemplate(templateName);
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
