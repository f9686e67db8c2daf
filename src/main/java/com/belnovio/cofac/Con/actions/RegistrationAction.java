package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Permite el registro de un elemento en la forma.
 */
public class RegistrationAction extends DefaultAction {
    final PageableTablePanel registration;

    /**
     * Constructor para crear la acción de alta.
     *
     * @param registration panel que atiende la acción
     */
    public RegistrationAction(PageableTablePanel registration) {
        this.registration = registration;
    }

    /**
     * The enabled state is computed once here; no listener is registered, so it changes only when
     * set again elsewhere.
     */
    protected void init() {
        setEnabled(checkEnabled());
        putValue(NAME, registration.getAddText());
        putValue(SHORT_DESCRIPTION, registration.getAddTooltip());
        putValue(SMALL_ICON, registration.getAddIcon());
    }

    protected void doAction(ActionEvent e) {
        registration.onAdd();
    }
}
