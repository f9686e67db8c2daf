/*
 * Swing action on the issued-income panel that either edits or corrects the selected CFDI, enabled
 * while the session is connected and at least one row is selected. init registers it as an
 * observer of the panel and, through a ToolbarEnabledListener, on the panel's TABLE_ROW_SELECTION
 * event, so both paths re-run checkEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Edits a invoice if it has not been yet stamped.
 */
public final class EditInvoiceAction extends DefaultAction implements Observer {
    protected EditInvoiceAction(IngresosEmitidosPanel owner1) {
        super();
        this.owner = owner1;
    }

    @Override
    protected void init() {
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(NAME, "Modificar");
        this.putValue(SHORT_DESCRIPTION, "Modificar el CFDI seleccionado si no ha sido timbrado");
        this.putValue(SMALL_ICON, this.owner.getEditIcon());
        this.owner.addListener("TABLE_ROW_SELECTION",new ToolbarEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The table is checked for null before its selected row count is read.
        return this.owner.getSession().isConnected() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent event) {
        // Holding Ctrl when triggering routes to correctSelected; a plain trigger calls the
        // panel's onDoubleClick instead.
        final boolean ctrl = (event.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK;
        if (ctrl) {
            this.owner.correctSelected();
        } else {
            this.owner.onDoubleClick();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }

    final IngresosEmitidosPanel owner;
}
