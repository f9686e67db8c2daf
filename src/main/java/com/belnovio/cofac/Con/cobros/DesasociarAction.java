/*
 * Unlink action for PagoConciliacionPanel that calls the owner's disassociate. It is enabled only
 * when exactly one row of pagosTable is selected and that row is already associated. An
 * AssociationSelectionListener on the table's selection rechecks this.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class DesasociarAction extends DefaultAction {
    final PagoConciliacionPanel owner;

    DesasociarAction(PagoConciliacionPanel owner) {
        // owner is assigned before super() runs, so the field is already set if the superclass
        // constructor calls init.
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Desasociar");
        putValue(Action.SHORT_DESCRIPTION, "Eliminar la asociación del pago realizado con su CFDI de pago");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
        this.setEnabled(checkEnabled());
        owner.pagosTable.getSelectionModel().addListSelectionListener(new AssociationSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows disable the action, and so does a single row that is not
        // associated.
        if (owner.pagosTable.getSelectedRowCount() == 1) {
            return ((CobroPagoConciliador) owner.pagosTable.getSelectedPojo()).isAsociado();
        }
        return false;
    }

    public void doAction(ActionEvent e) {
        owner.disassociate();
    }

}
