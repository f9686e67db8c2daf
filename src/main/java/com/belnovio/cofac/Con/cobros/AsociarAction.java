/*
 * Toolbar action of PagoConciliacionPanel that associates the selected cobro with the selected
 * CFDI payment. init sets its texts and icon, computes the first enabled state and registers a
 * SelectionEnabler on both tables, so a change in either re-runs checkEnabled; doAction hands the
 * work to owner.associate.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Associates the selected cobro with the selected payment in a CFDI.
 */
class AsociarAction extends DefaultAction {
    final PagoConciliacionPanel owner;

    AsociarAction(PagoConciliacionPanel owner) {
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Asociar");
        putValue(Action.SHORT_DESCRIPTION, "Realizar asociación o conciliación entre el cobro realizado y un pago emitido en un CFDI");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
        // Computed here once because the listeners react only to later selection changes.
        this.setEnabled(checkEnabled());
        // Enabling depends on the selection in both tables.
        owner.pagosTable.getSelectionModel().addListSelectionListener(new SelectionEnabler(this));
        owner.cfdiTable.getSelectionModel().addListSelectionListener(new SelectionEnabler(this));
    }

    /**
     * Enabled only with one unassociated row selected in each table, both of the same client.
     */
    @Override
    protected boolean checkEnabled() {
        if (owner.pagosTable.getSelectedRowCount() == 1 && owner.cfdiTable.getSelectedRowCount() == 1) {
            CobroPagoConciliador cobro = (CobroPagoConciliador) owner.pagosTable.getSelectedPojo();
            CobroPagoConciliador pago = (CobroPagoConciliador) owner.cfdiTable.getSelectedPojo();
            // For example, two unassociated rows of the same beneficiario enable it; if either row
            // is already associated it stays off.
            return !cobro.isAsociado() && !pago.isAsociado()
                    && cobro.getBeneficiario().equals(pago.getBeneficiario());
        }
        return false;
    }

    public void doAction(ActionEvent e) {
        owner.associate();
    }
}
