/*
 * Supplies the confirm button's action for a FormDialog, labelled "Aceptar" with an accept icon.
 * When the dialog has a form validator, the enabled state follows the validator's isValid(). It is
 * set once in init() and refreshed by an EnabledUpdater each time the dialog fires a
 * "FormValidation" property change. Performing the action calls dialog.confirm().
 */
package com.belnovio.cofac.Con.base;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class AcceptAction extends DefaultAction {

    final FormDialog dialog;

    public AcceptAction(FormDialog dialog) {
        // init() reads the dialog, so it is set before the superclass constructor runs
        this.dialog = dialog;
        super();
    }

    @Override
    protected void init() {
        putValue(NAME, "Aceptar");
        putValue(SHORT_DESCRIPTION, "Aceptar");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        if (dialog.getFormValidator() != null) {
            setEnabled(checkEnabled());
            dialog.addPropertyChangeListener("FormValidation", new EnabledUpdater(this));
        }
    }

    @Override
    protected boolean checkEnabled() {
        if (dialog.getFormValidator() != null) {
            return dialog.getFormValidator().isValid();
        }
        return true;
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.confirm();
    }
}
