/*
 * Licensed action, built with the given license, labelled for making one payment for all selected
 * CFDIs; perform calls the panel's pagarNomina with false, which does the work.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

public final class SinglePaymentAction2 extends LicensedAction {
    SinglePaymentAction2(IngresosEmitidosPanel owner1, LicenciaDto license) {
        super(license);
        this.owner = owner1;
    }

    @Override
    public void initialize() {
        this.putValue(NAME, "Realizar Pago Único de los CFDI's");
        this.putValue(SHORT_DESCRIPTION, "Realizar un solo pago de todos los CFDI's seleccionados");
    }

    @Override
    protected void perform(ActionEvent event) {
        this.owner.pagarNomina(false);
    }

    final IngresosEmitidosPanel owner;
}
