/*
 * Swing action for the sold-products panel that runs the panel's createMovements when triggered.
 * Its enabled state is recomputed from edit permission and a non-empty table selection in three
 * places: at initialization, when the table selection settles, and when the panel notifies its
 * registered observers.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * "Crear Salidas" button, shown only when "Mostrar ID's" is on. Its enabled state follows edit
 * permission and the current selection.
 */
class CreateMovementsAction extends LicensedAction implements Observer {

    final SoldProductsConsultaPanel panel;

    CreateMovementsAction(SoldProductsConsultaPanel panel) {
        // Set before the super constructor, which may already call initialize()
        this.panel = panel;
        super(panel.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        // Sets the starting state before any listener is attached, so the button is correct even
        // if no later event arrives.
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue(Action.NAME, "Crear Salidas");
        putValue(Action.SHORT_DESCRIPTION, "Crear movimientos de salida para la venta del producto que no " +
                "se realizaron");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/bug_edit.png"));
        panel.getTable().getSelectionModel().addListSelectionListener(e -> {
            // Skips intermediate drag events, so the state is recomputed once per settled
            // selection.
            if (e.getValueIsAdjusting()) {
                return;
            }
            setEnabled(isEnabledAfterAction());
        });
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Both conditions must hold: a user without edit permission never gets the button enabled,
        // even with rows selected.
        return panel.getPermissions().canEdit() && panel.getTable().getSelectedRowCount() > 0;
    }

    @Override
    public void perform(ActionEvent e) {
        panel.createMovements();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Runs whenever the panel notifies the observers registered in initialize().
        setEnabled(isEnabledAfterAction());
    }
}
