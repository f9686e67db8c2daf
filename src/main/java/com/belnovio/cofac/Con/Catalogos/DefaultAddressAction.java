/*
 * Marks the selected address of an AsimiladoDialog as the default one. init sets the label,
 * tooltip and icon, sets the initial enabled state, and registers a SelectionEnabledListener3 on
 * the address table. checkEnabled is true only when exactly one row is selected. Running the
 * action calls marcarPredeterminado on the owner.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class DefaultAddressAction extends DefaultAction {
    protected DefaultAddressAction(AsimiladoDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue("Name", "Predetermido");
        putValue("ShortDescription", "Marcar como predeterminado el domicilio");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
        setEnabled(checkEnabled());
        owner.getDomiciliosTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener3(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getDomiciliosTable().getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        owner.marcarPredeterminado();
    }

    final AsimiladoDialog owner;
}
