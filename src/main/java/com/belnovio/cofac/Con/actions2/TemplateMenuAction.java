/*
 * Drop-down action whose label is the templateName of the RemoveTemplateAction given to its
 * constructor. That same action is passed on to the ShowDropDownMenuAction superclass.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;

import javax.swing.Action;

/**
 * Acción que muestra el menú desplegable de la plantilla asignada.
 *
 */
final class TemplateMenuAction extends ShowDropDownMenuAction {

    final PdfTemplatesPanel owner;

    TemplateMenuAction(PdfTemplatesPanel m, RemoveTemplateAction lpt) {
        owner = m;
        super(lpt);
    }

    /**
     * Left empty because the name and tooltip are set by init(Action...).
     */
    protected void init() {
    }

    /**
     * Expects actions[0] to be a RemoveTemplateAction; an empty array or any other type throws.
     */
    protected void init(Action... actions) {
        this.putValue(Action.NAME, ((RemoveTemplateAction) actions[0]).templateName);
        this.putValue(SHORT_DESCRIPTION, "Nombre de la plantilla asignada");
    }

}
