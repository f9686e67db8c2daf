package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Define la acción para aumentar en 1 la cantidad por devolver en una devolución.
 */
final class IncrementReturnAction extends SingleSelectionAction {
    final ExchangeReturnDialog salesPanel2;

    /**
     * Construye la acción para aumentar en 1 la cantidad por devolver en una devolución.
     */
    IncrementReturnAction(final ExchangeReturnDialog jsalesPanel) {
        super(jsalesPanel);
        this.salesPanel2 = jsalesPanel;
    }

    /**
     * The values are set before super.init(), which computes the enabled state and registers the
     * listeners.
     */
    @Override
    public void init() {
        putValue(Action.NAME, "F7 +Por Entregar");
        putValue(Action.SHORT_DESCRIPTION, "Aumenta en 1 la cantidad a devolver sobre la cantidad por entregar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_up.png"));
        super.init();
    }

    /**
     * Runs only while a sale is loaded and exactly one product row is selected.
     */
    protected void doAction(final ActionEvent e) {
        this.salesPanel2.addVirtualQuantity();
    }
}
