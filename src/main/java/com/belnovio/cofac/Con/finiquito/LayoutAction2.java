/*
 * Licensed action on the duplicates panel that downloads the Excel layout template through
 * downloadTemplate. It is enabled while the panel's session is active, checked once in initialize
 * and again on every panel notification.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class LayoutAction2 extends LicensedAction implements Observer {
    final PayrollDuplicatesPanel owner;

    LayoutAction2(PayrollDuplicatesPanel owner) {
        this.owner = owner;
        super(owner.getApplication().getLicense());
    }

    public void initialize() {
        // No row-selection listener is added, so selection changes alone never change its state.
        setEnabled(isEnabledAfterAction());

        owner.registerObserver(this);

        putValue(Action.NAME, "Layout");
        putValue(Action.SHORT_DESCRIPTION, "Genera el layout en excel para cargar los CFDI's timbrados en otro sistema de nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.downloadTemplate();
    }

    protected boolean isEnabledAfterAction() {
        return owner.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
