/*
 * Licensed action that calls reopenCashCut on the CounterSalesScreen. It registers as an Observer
 * of that screen, and each update recomputes its enabled flag. The flag is true only while the
 * screen's cash cut state reports isOpen.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ReopenCashAction extends LicensedAction implements Observer {
    final CounterSalesScreen cashController;

    ReopenCashAction(CounterSalesScreen cashController) {
        super(cashController.getUpdateBase().getLicense());
        this.cashController = cashController;
    }

    @Override
    protected void initialize() {
        // The flag is set before the action registers as an observer, so the initial state is
        // right even before the screen sends its first update.
        setEnabled(isEnabledAfterAction());
        cashController.registerObserver(this);
        putValue(Action.NAME, "Reabrir Caja");
        putValue(Action.SHORT_DESCRIPTION, "Reabre el último corte de caja realizado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_rotate_clockwise.png"));
    }

    @Override
    public void perform(ActionEvent e) {
        cashController.reopenCashCut();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return cashController.getCashCutState().isOpen();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
