package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Action to print the calculation for a period.
 */
final class PeriodPrintAction extends DefaultAction implements Observer {
    /**
     * Updates the enabled state when the observed calculation changes.
     */
    @Override
    public void update(Observable obs, Object o) {
        // Any notification re-evaluates the enabled state; the observable and the argument are not
        // used.
        this.setEnabled(checkEnabled());
    }

    @Override
    protected boolean checkEnabled() {
        // Printing is allowed only while the owner's calculation model reports ready.
        return  this.owner.getCalculoModel().isReady();
    }

    final IvaCalculoPanel owner;
    /**
     * This field is not final and can be reassigned after construction; doAction prints whatever
     * row it holds when the action fires.
     */
    MonthlyTaxRow printTarget;

    /**
     * Initializes the owner of the logic of this action.
     *
     * @param owner Owner.
     * @param x row to print.
     */
    PeriodPrintAction(IvaCalculoPanel owner, MonthlyTaxRow x) {
        this.owner = owner;
        this.printTarget = x;
    }

    /**
     * Initializes the action and registers it to observe changes.
     */
    public void init(){
        // The initial state comes from the current model, so a model that is already ready enables
        // the action without waiting for a change.
        this.setEnabled(checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(NAME, "Imprimir");
        this.putValue(SHORT_DESCRIPTION, "Imprimir el cálculo para el periodo");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    /**
     * Calls the print method of the owner object.
     *
     * @param evt Event.
     */
    protected void doAction(ActionEvent evt) {
        // The owner receives the row as held at the moment the action runs.
        owner.showMonthReport(printTarget);
    }
}
