/*
 * Licensed action that calls modificarPrecios on PriceListProductPanel for the selected products.
 * initialize sets its enabled state, and a PriceListEnabler listening for the panel's
 * "TABLE_ROW_SELECTION" event recomputes it afterwards.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Unlike the Observer actions, this one implements no update(). It is not passed to
 * registerObserver, so only the selection listener re-checks it.
 */
public class EditPriceAction extends LicensedAction {
    final PriceListProductPanel owner;

    public EditPriceAction(final PriceListProductPanel owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    protected void initialize() {
        setEnabled(isEnabledAfterAction());
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar el precio de los productos seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/note_edit.png"));
        owner.addListener("TABLE_ROW_SELECTION",
                new PriceListEnabler(this));
    }

    /**
     * getTable is null-checked first, so the action stays disabled until the panel has a table.
     * For example, an active session with 3 rows selected enables it, and 0 rows disables it.
     */
    @Override
    protected boolean isEnabledAfterAction() {
        // One or more selected rows are enough, so several products can be repriced at once.
        return (owner.getSession().isActive()
                && owner.getTable() != null
                && owner.getTable().getSelectedRowCount() > 0);

    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.modificarPrecios();
    }
}
