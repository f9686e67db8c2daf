/*
 * Defines the "Comparar" action of the bank movement panel, which runs the panel's compare step
 * against the balance. It registers as an observer of the panel and adds an EnabledOnSelection3
 * listener to the table's selection model. Its enablement only tests the panel context's license,
 * so the number of selected rows does not restrict it.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para comparar los registros bancarios contra los movimientos en la balanza.
 * <p>
 * </p>
 *
 */
final class CompareAction extends DefaultAction implements Observer {
    final BankMovementPanel owner;

    CompareAction(BankMovementPanel parent) {
        // Set before super() so owner is usable by any superclass constructor code.
        this.owner = parent;
        super();
    }

    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);

        putValue(Action.NAME, "Comparar");
        putValue(Action.SHORT_DESCRIPTION, "Realizar comparación entre los registros bancarios y los movimientos en la balanza");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_link.png"));
        owner.getTable().getSelectionModel().addListSelectionListener(new EnabledOnSelection3(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getContext().isLicensed();
    }

    protected void doAction(ActionEvent actionevent) {
        owner.compare();
    }

    @Override // Implementado para actualizar el estado de habilitado de la acción.
    public void update(Observable o, Object obj) {
        setEnabled(checkEnabled());
    }
}
