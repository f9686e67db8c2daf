package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Builds an action that shows the selected pre-cut through the owner's showSelectedDetail. Its
 * enabled state tracks the selection in preCorteTable.
 */
final class ShowPreCorteAction extends DefaultAction {

    final PreCorteListPanel owner;

    ShowPreCorteAction(PreCorteListPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Mostrar PreCorte");
        putValue(SHORT_DESCRIPTION, "Muestra la información del precorte seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_open.png"));
        setEnabled(checkEnabled());
        // Every init call registers another PreCorteSelectionListener on the table's selection
        // model.
        owner.preCorteTable.getSelectionModel().addListSelectionListener(new PreCorteSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Exactly one selected row enables the action; zero rows or several rows disable it.
        return owner.preCorteTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        owner.showSelectedDetail();
    }
}
