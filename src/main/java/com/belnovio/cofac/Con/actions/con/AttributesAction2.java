/*
 * Offers the counter-sales command that calls the screen's assignAttributes. It is enabled only
 * while the session is active and exactly one sales-table row is selected. That state is
 * recomputed at initialize, on every observer notification from the screen, and through a listener
 * added under the "TABLE_ROW_SELECTION" key.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class AttributesAction2 extends LicensedAction implements Observer {

    final CounterSalesScreen controller;

    AttributesAction2(CounterSalesScreen controller) {
        super(controller.getUpdateBase().getLicense());
        this.controller = controller;
    }


    @Override
    public void initialize() {
        // Sets the starting state before registering, so the action is correct even if no
        // notification ever arrives.
        setEnabled(isEnabledAfterAction());
        controller.registerObserver(this);
        putValue(NAME, "<html><b>Ctrl-b</b><br/>Atributos</html>");
        putValue(SHORT_DESCRIPTION, "Asignar atributos al producto seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tag_blue.png"));
        controller.addListener("TABLE_ROW_SELECTION", new AttributesEnabledListener(this));
    }

    @Override
    protected void perform(final ActionEvent e) {
        controller.assignAttributes();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The null check must come first, because getSelectedRowCount runs only on a non-null
        // table; zero or two selected rows both give false.
        return controller.getSession().isActive()
            && controller.getSalesTable() != null && controller.getSalesTable().getSelectedRowCount() == 1;
    }

    @Override
    public void update(final Observable o, final Object obj) {
        setEnabled(isEnabledAfterAction());
    }
}
