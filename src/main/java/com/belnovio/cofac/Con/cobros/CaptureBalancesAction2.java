/*
 * Defines the "Capturar Saldos" action of the receipts editor, which calls exportReceiptsReport on
 * the editor when triggered. Its enabled state depends only on the calculation model being
 * licensed and is refreshed each time the editor notifies its observers. Table selection plays no
 * part.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para capturar los saldos mensuales de las cuentas de banco.
 * <p>
 * </p>
 *
 */
final class CaptureBalancesAction2 extends DefaultAction implements Observer {
    final CobroRealizadoEditor owner;

    CaptureBalancesAction2(CobroRealizadoEditor owner) {
        // Assigned before super() so the field is already set when superclass constructor code
        // runs.
        this.owner = owner;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.addObserver(this);
        putValue(Action.NAME, "Capturar Saldos");
        putValue(Action.SHORT_DESCRIPTION, "Capturar la informaci\363n de dep\363sitos y retiros mensuales para las cuentas de banco");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
    }

    protected void doAction(ActionEvent actionevent) {
        owner.exportReceiptsReport();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getCalculoModel().isLicensed();
    }

    public void update(Observable obs, Object obj) {
        setEnabled(checkEnabled());
    }
}
