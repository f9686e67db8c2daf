/*
 * Toolbar action that asks the carta porte editor panel to add a good through agregarProducto. It
 * is enabled only while the locations table has at least one row, and it re-checks this on every
 * change to that table's model.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.event.TableModelEvent;

final class AddGoodsAction extends DefaultAction {
    final CartaPorteEditorPanel panel;

    AddGoodsAction(CartaPorteEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void init() {
        putValue(NAME, "Agregar Mercanc\u00eda");
        putValue(SHORT_DESCRIPTION, "Agregar bien o mercanc\u00eda");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/brick_add.png"));
        setEnabled(false);
        // TableModelEvent defines only these three types, so every model change re-evaluates
        // enablement, including full data or structure changes, which arrive as UPDATE.
        panel.ubicacionesTable.getModel().addTableModelListener(e -> {
            if (e.getType() == TableModelEvent.INSERT
                    || e.getType() == TableModelEvent.UPDATE
                    || e.getType() == TableModelEvent.DELETE) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Counts the view's rows, so one origin or destination row is enough to allow adding
        // goods.
        return panel.ubicacionesTable.getRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.agregarProducto();
    }
}
