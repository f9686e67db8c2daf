/*
 * Edit button for the address table of the AsimiladoDialog. It is enabled only when exactly one
 * row is selected, and running it calls the dialog's editarDomicilio.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class EditDomicilioAction extends DefaultAction {
    final AsimiladoDialog owner;

    protected EditDomicilioAction(AsimiladoDialog owner) {
        // Set before super(), so owner is available to any code the superclass constructor runs.
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        putValue(NAME, "Editar");

        putValue(SHORT_DESCRIPTION, "Editar Domicilio");


        putValue(SMALL_ICON,
                ResourceUtils.getImage("com/famfamfam/silk/book_edit.png"));
        this.setEnabled(this.checkEnabled());
        // Only the initial enabled state is set here; later selection changes go to the listener
        // registered on the table's selection model.
        owner.getDomiciliosTable()
                .getSelectionModel()
                .addListSelectionListener(
                        new SelectionEnabledListener2(this)
                );
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getDomiciliosTable().getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.editarDomicilio();
    }
}
