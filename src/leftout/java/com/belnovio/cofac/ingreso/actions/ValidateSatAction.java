/*
 * Drop-down action offering two validation entries for the invoice panel. It observes the panel,
 * and on each notification it enables itself only while the company reports a valid selection.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ValidateSatAction extends ShowDropDownMenuAction implements Observer {
    final IngresoFacturasPanel owner;

    ValidateSatAction(IngresoFacturasPanel owner) {
        super(new Action[] {new ValidarItemAction(owner), new ValidarMenuItemAction(owner)});
        this.owner = owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        // Registering as an observer is what makes update() run; without it the enabled state
        // would stay at the value set just above.
        owner.addObserver(this);
        putValue(NAME, "Validar");
        putValue(SHORT_DESCRIPTION, "Validar el CFDI ante la página del SAT");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/thumb_up.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getCompany().isValidSelection();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }


}
