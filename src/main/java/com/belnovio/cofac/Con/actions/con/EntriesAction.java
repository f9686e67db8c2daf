/*
 * Records a cash entry on the restaurant sales panel for money that does not come from counter
 * sales. Its enabled check reads the assigned box, whether that box is open, and whether a table
 * is being moved. initialize therefore registers one property listener for each of
 * "CAJA_ASIGNADA", "CAJA_ABIERTA" and "MOVIENDO_MESA".
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EntriesAction extends LicensedAction {

    final RestaurantSalesPanel owner;

    EntriesAction(final RestaurantSalesPanel owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        // The state is computed once up front, because property listeners only react to later
        // changes.
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "Entradas");
        putValue(SHORT_DESCRIPTION,
                "Entradas a la caja por concepto que no es de venta de mostrador");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/coins_add.png"));
        owner.addListener("CAJA_ASIGNADA", new CloseCashStateListener(this));
        owner.addListener("CAJA_ABIERTA", new ReturnEnabledListener(this));
        owner.addListener("MOVIENDO_MESA", new MovingEnablementListener(this));
    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.registrarEntrada();
    }

    /**
     * Enabled only when a cash box is assigned, that box is not pre-sale only, the box is open,
     * and isMovingMesa() is false.
     */
    @Override
    protected boolean isEnabledAfterAction() {
        // getCaja() is tested for null first. Short-circuiting means isSoloPreventa() is never
        // called on a missing box.
        return owner.getCaja() != null
                && !owner.getCaja().isSoloPreventa()
                && owner.hasCajaAbierta() && !owner.isMovingMesa();
    }

}
