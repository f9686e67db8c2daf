package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Unlike the Observer actions, this one implements no update(). It is not passed to
 * registerAction, so only the selection listener re-checks it.
 */
public class ModificarPrecioAction extends BaseAction {
    final PriceLists owner;

    public ModificarPrecioAction(final PriceLists owner) {
        this.owner = owner;
        super(owner.getSessionContext().getBaseContext());
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar el precio de los productos seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/note_edit.png"));
        owner.addRefreshListener("TABLE_ROW_SELECTION",
                new ModificarPrecioTask(this));
    }

    @Override
    protected boolean checkEnabled() {
        // One or more selected rows are enough, so several products can be repriced at once.
        return (owner.getEmpresaSesion().isActive()
                && owner.getTable() != null
                && owner.getTable().getSelectedRowCount() > 0);

    }

    @Override
    protected void doAction(final ActionEvent e) {
        owner.modificarPrecios();
    }
}
