/*
 * Read-only view-voucher action for the movements report. It is enabled only when there is an
 * active session and exactly one table row is selected. It re-checks that rule on table selection
 * changes and on each notification from the controller it registers with, and it hands the open to
 * the controller's showPoliza.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class VerPolizaAction extends DefaultAction implements Observer {
    final PolizaMovimientosReport controlador;

    VerPolizaAction(final PolizaMovimientosReport controlador) {
        // Assigned before super() because the parent constructor runs init()
        this.controlador = controlador;
        super();
    }

    @Override
    protected void init() {
        this.setEnabled(this.checkEnabled());
        // Registration happens in init, so the action receives update calls as soon as it is
        // constructed.
        this.controlador.registerObserver(this);
        this.putValue("Name", "Ver Póliza");
        this.putValue("ShortDescription", "Abre la póliza en solo lectura");
        this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table.png"));
        this.controlador.getTable().getSelectionModel().addListSelectionListener(new ListSelectionEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        return this.controlador.getSession().isActive() && this.controlador.getTable() != null
                && this.controlador.getTable().getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(final ActionEvent e) {
        this.controlador.showPoliza();
    }

    /**
     * Ignores the observable and the argument; any notification only re-evaluates checkEnabled.
     */
    @Override
    public void update(final Observable o, final Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
