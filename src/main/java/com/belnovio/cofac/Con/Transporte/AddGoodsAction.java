/*
 * Swing action that asks its owning panel to add a goods entry by hand. It starts disabled and is
 * re-evaluated on every insert, update or delete in the owner's locations table model, so it is
 * enabled only while that table has at least one row; the table must already exist when init runs.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.event.TableModelEvent;

final class AddGoodsAction extends DefaultAction {
    final CartaPorteMercanciasPanel owner;

    AddGoodsAction(CartaPorteMercanciasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Agregar Mercancía");
        putValue(Action.SHORT_DESCRIPTION, "Agregar bien o mercancía");
        putValue(Action.SMALL_ICON,
            ResourceUtils.getImage("com/famfamfam/silk/brick_add.png"));

        setEnabled(false);

        // Other model event types, such as a whole-table change, leave the enabled state as it is.
        owner.ubicacionesTable.getModel().addTableModelListener(event -> {
            if (event.getType() == TableModelEvent.INSERT ||
                event.getType() == TableModelEvent.UPDATE ||
                event.getType() == TableModelEvent.DELETE) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        return owner.ubicacionesTable.getRowCount() > 0;
    }

    protected void doAction(ActionEvent e) {
        owner.addMercanciaManual();
    }
}
