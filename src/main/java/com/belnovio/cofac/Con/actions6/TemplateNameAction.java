/*
 * Drop-down whose label is the name of the template handled by the one RemoveTemplateAction it is
 * built with.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;

import javax.swing.Action;

final class TemplateNameAction extends ShowDropDownMenuAction {

    final TemplateSettingsPanel owner;

    TemplateNameAction(final TemplateSettingsPanel owner, final RemoveTemplateAction action) {
        super(action);
        this.owner = owner;
    }

    @Override
    protected void init(final Action... actions) {
        // Assumes the first action is a RemoveTemplateAction, which the constructor guarantees by
        // passing only that one.
        final RemoveTemplateAction action = (RemoveTemplateAction) actions[0];
        putValue(NAME, action.templateName);
        putValue(SHORT_DESCRIPTION, "Nombre de la plantilla asignada");
    }

    /**
     * Left empty; the label is set in the overload that receives the actions.
     */
    @Override
    protected void init() {
    }

}
