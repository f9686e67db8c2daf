/*
 * Toolbar action that moves the single selected row of an AttributeTablePanel's table down one
 * position through SwingTableUtils.moveRowDown. init sets the tooltip and icon and ties the
 * enabled state to the table selection.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class MoveDownAction extends DefaultAction {
    
    final AttributeTablePanel owner;

    MoveDownAction(AttributeTablePanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME,"");
        putValue(SHORT_DESCRIPTION, "Mueve una posición hacia abajo los atributos seleccionados");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
        
        owner.table.getSelectionModel()
                .addListSelectionListener(e -> {
                    if (!e.getValueIsAdjusting())
                        setEnabled(checkEnabled());
                });
    }

    @Override
    protected boolean checkEnabled() {
        // For example, with 4 rows, selecting row 3 (the last, zero-based) disables the action and
        // selecting row 2 enables it; selecting several rows always disables it.
        return owner.table.getSelectedRowCount() == 1
                && owner.table.getSelectedRow() < owner.table.getRowCount()-1;
    }

    protected void doAction(ActionEvent e) {
        SwingTableUtils.moveRowDown(owner.table);
    }
}
